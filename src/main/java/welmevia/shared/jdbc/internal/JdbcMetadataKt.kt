/*
 * Maps each remaining result-set row through f into a list, closing the result set even if f
 * throws.
 */
package welmevia.shared.jdbc.internal

import welmevia.shared.kotlin.extensions.closeIgnoreEx
import java.sql.ResultSet

inline fun <T> ResultSet.map(f: ResultSet.() -> T): List<T> {
    try {
        val list = ArrayList<T>(1000)
        while (next()) {
            list.add(f())
        }
        return list
    } finally {
        this.closeIgnoreEx()
    }
}
