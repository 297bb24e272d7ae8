/*
 * Turns a Kotlin value into the JSON fragment for one CloudSearch field, with the conversion
 * chosen by the field's type. BOOLEAN, DATE, LATLON and INT first check the value's type with
 * AssertUtil. The string results come back already wrapped in quotes or brackets. INT returns the
 * Number itself, which is why the abstract method returns Any.
 */
package welmevia.shared.aws.cloudsearch

import welmevia.shared.string.extensions.trimToMaxLength
import welmevia.shared.util.AssertUtil
import welmevia.shared.util.DateUtil
import java.util.Date

enum class SearchDataType {
    BOOLEAN {
        override fun toCloudSearchJsonValue(value: Any?): String {
            AssertUtil.assertTypeIsAndNotNull(java.lang.Boolean.TYPE, value)
            // Booleans are sent as the quoted strings yes or no, not as JSON true or false.
            return if (value as Boolean) "\"yes\"" else "\"no\""
        }
    },
    DATE {
        override fun toCloudSearchJsonValue(value: Any?): String {
            AssertUtil.assertTypeIsAndNotNull(Date::class.java, value)
            return StringBuilder().append('"').append(DateUtil.toStringIETFRFC3339(value as Date)).append('"').toString()
        }
    },
    LATLON {
        override fun toCloudSearchJsonValue(value: Any?): String {
            AssertUtil.assertTypeIsAndNotNull(LatLong::class.java, value)
            return StringBuilder().append('"').append(value).append('"').toString()
        }
    },
    INT {
        override fun toCloudSearchJsonValue(value: Any?): Number {
            AssertUtil.assertTypeIsAndNotNull(Number::class.java, value)
            return value as Number
        }
    },
    LITERAL {
        override fun toCloudSearchJsonValue(value: Any?): String {

            // An Iterable becomes one space-separated string with nulls dropped, so listOf("a",
            // null, "b") gives "a b"; null gives an empty string.
            val str = when (value) {
                is Iterable<*> -> value.filterNotNull().joinToString(separator = " ")
                else -> value?.toString() ?: ""
            }
            // The length limit applies to the text before encode runs.
            val strValue = str.trimToMaxLength(AwsCloudSearchService.LITERAL_MAX_LENGTH)
            return StringBuilder().append('"').append(AwsCloudSearchService.encode(strValue)).append('"').toString()
        }
    },
    LITERALARRAY {
        override fun toCloudSearchJsonValue(value: Any?): String {
            if (value is Iterable<*>) {
                val values = value
                        .filterNotNull()
                        .map { item ->
                            if (item is Int) item.toString()
                            else StringBuilder().append('"').append(AwsCloudSearchService.encode(item)).append('"').toString()
                        }
                // An Iterable with no non-null items yields an empty quoted string rather than [].
                return if (values.isNotEmpty()) StringBuilder().append('[').append(values.joinToString(",")).append(']').toString()
                else "\"\""
            } else {
                // A null scalar, or one whose text is empty, gives an empty quoted string; any
                // other scalar is wrapped as a one-element array.
                if (value == null || value.toString().isEmpty()) {
                    return "\"\""
                }
                val theValue =
                        if (value is Int) value.toString()
                        else StringBuilder().append('"').append(AwsCloudSearchService.encode(value)).append('"').toString()
                return StringBuilder().append('[').append(theValue).append(']').toString()
            }
        }
    },
    TEXT {
        override fun toCloudSearchJsonValue(value: Any?): String {
            // A null value becomes the text "null" here, because toString is called on it.
            return StringBuilder().append('"').append(AwsCloudSearchService.encode(value.toString().tokenizeForTextField())).append('\"').toString()
        }
    };

    abstract fun toCloudSearchJsonValue(value: Any?): Any
}
