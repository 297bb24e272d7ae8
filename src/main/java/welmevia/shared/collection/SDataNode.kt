package welmevia.shared.collection

/**
 * File-private, so other files cannot share or replace this converter.
 */
private val defaultConverter = TypeConverter.SIMPLE
