/*
 * Compares arrays of strings position by position, treating null as empty and applying only the
 * receiving object's options.
 */
package welmevia.shared.collection

import java.io.Serializable
import java.util.Locale

class MultiValueSort(elements: Array<String?>, val ignoreCase: Boolean = false, val trim: Boolean = false, val sortEmptyLast: Boolean = false): Serializable, Comparable<MultiValueSort> {

    private val list = elements

    override fun compareTo(other: MultiValueSort): Int{

        for (i in 0 until list.size){

            // When other runs out first, the longer array sorts earlier, so [a, b] comes before
            // [a]. The final return gives 1 for the mirror case.
            if (i == other.list.size){
                return -1;
            }

            var a = list[i] ?: ""
            var b = other.list[i] ?: ""
            if (trim) {
                a = a.trim()
                b = b.trim()
            }
            if (ignoreCase){
                a = a.lowercase(Locale.getDefault())
                b = b.lowercase(Locale.getDefault())
            }
            if (sortEmptyLast){
                // Tilde is the highest printable ASCII character, so empty values sort after most
                // ASCII text.
                if (a.isEmpty()) a = "~~~"
                if (b.isEmpty()) b = "~~~"
            }
            val order = a.compareTo(b)
            if (order != 0){
                return order;
            }
        }
        return if (list.size < other.list.size) 1 else 0;
    }


}
