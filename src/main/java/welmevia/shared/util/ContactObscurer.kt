/*
 * Masks email addresses and phone numbers for display. The email path splits the address with one
 * regex and keeps only the first and last characters of the user and domain parts. The phone path
 * scans digits from the end of the input and places them into a fixed ten-digit xxx-xxx-xxxx mask.
 */
package welmevia.shared.util

import java.util.regex.Pattern

object ContactObscurer {

    @JvmStatic
    fun obscureEmail(email: String): String {

        return Pattern.compile("^([^@]+)@(.*[^.])\\.(.*)\$")
                .matcher(email)
                .takeIf { it.find() }
                ?.let { m ->

                    val (user, domain, tld) = (1..3).map { m.group(it) }

                    buildString {
                        append(user.substring(0, 1))
                        append("****")
                        append(user.substring(user.length - 1))
                        append('@')

                        append(domain.substring(0, 1))
                        append("***")
                        append(domain.substring(domain.length - 1))
                        append('.')
                        append(tld)
                    }
                } ?: "******@***.***"
    }

    /**
     * Formats the phone as a ten digit number (xxx-xxx-xxxx), keeping only the last
     * [visibleDigits] digits of [phone] and masking the rest.
     */
    @JvmStatic
    @JvmOverloads
    fun obscurePhone(phone: String, visibleDigits: Int = 2, outputDelimiter: Char = '-', replacementToken: Char = '*'): String {
        var shown = minOf(visibleDigits, 10)
        var found = 0
        val visible = ArrayList<Char>()
        var i = phone.length - 1
        while (found < shown) {
            if (i < 0) {
                // When there are too few digits, shown shrinks so the mask fills the rest: "7"
                // with two visible digits gives ***-***-***7.
                shown = found
                break
            }
            if (phone[i].isDigit()) {
                found++
                visible.add(phone[i])
            }
            i--
        }

        val sb = StringBuilder()
        for (i in 0 until 10 - shown) {
            sb.append(replacementToken)
            if ((i == 2) || (i == 5)) sb.append(outputDelimiter)
        }
        for (i in shown-1 downTo 0) {
            sb.append(visible[i])
            if ((i == 7) || (i == 4)) sb.append(outputDelimiter)
        }

        return sb.toString()
    }

}
