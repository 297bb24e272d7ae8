/*
 * Sorted String-keyed map in which "Id" and "ID" are the same key.
 */
package welmevia.shared.collection

import java.util.TreeMap

class CaseInsensitiveTreeMap<E : Any> : TreeMap<String,E>(String.CASE_INSENSITIVE_ORDER)
