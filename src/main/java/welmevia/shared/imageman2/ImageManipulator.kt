package welmevia.shared.imageman2

import welmevia.shared.util.Closable

/**
 * Registers the receiver with closables and returns it, so it can be created and registered
 * inline.
 */
infix fun <T : Closable> T.addTo(closables: Closables): T = apply { closables.add(this) }
