/*
 * Converts SModel trees to and from a compact text form: maps are written as (…), lists as […],
 * named maps as name(…), and leaf values as escaped text. Writing recurses through serialize,
 * which picks a writer by model type. Reading passes one StringParser2 through map, list and value
 * readers that call each other, and each one consumes input up to the separator that ends its
 * part. Map entries without a key are positional and use the keys made by toKey, so the writer and
 * the reader agree on #0, #1 and so on.
 */
package welmevia.shared.serialization

import welmevia.shared.io.MimeType
import welmevia.shared.node.SModel
import welmevia.shared.node.SModelList
import welmevia.shared.node.SModelMap
import welmevia.shared.node.SModelString
import welmevia.shared.node.SModelValue
import welmevia.shared.string.extensions.escape
import welmevia.shared.string.extensions.isNotMissing
import welmevia.shared.transform.TransformException
import welmevia.shared.util.StringParser2

object DataCallSyntax : SerializerSyntax {
    override fun getShortName(): String = "datacall"

    override fun getMimeType(): MimeType = MimeType.TEXT_DATA_CALL

    override fun serialize(model: SModel?): String {
        val builder = StringBuilder()
        serialize(builder, model)
        return builder.toString()
    }

    /**
     * Builds the key for a positional map entry; for example, 2 gives "#2".
     */
    fun toKey(num: Int) = "#$num"

    private const val ESCAPED = "=,()[]'\"\\"

    fun serialize(builder: StringBuilder, model: SModel?) {
        when {
            model is SModelMap -> {
                if (model.name.isNotMissing()) {
                    serializeCmd(builder, model)
                } else {
                    serializeMap(builder, model)
                }
            }
            model is SModelList -> serializeList(builder, model)
            // Maps and lists are matched first, so empty text comes only from a null reference or
            // from another model that reports isNull.
            model == null || model.isNull -> builder.append("")
            model is SModelValue -> serializeValue(builder, model)
            else -> throw TransformException("Unsupported")
        }
    }

    fun serializeMap(builder: StringBuilder, map: SModelMap) {
        builder.append("(")

        var isFirst = true
        var numKey = map.keysNoName
        var i = 0

        // Positional entries (#0, #1, ...) come first, in order, without a key
        while (true) {
            val key = toKey(i++)
            // Scanning stops at the first missing index: with #0 and #2 present, only #0 is
            // written bare, and #2 stays in numKey to be written later with its key.
            if (numKey.remove(key)) {
                if (!isFirst) {
                    builder.append(",")
                } else {
                    isFirst = false
                }
                serialize(builder, map[key])
            } else {
                break
            }
        }

        for (key in numKey) {
            if (!isFirst) {
                builder.append(",")
            } else {
                isFirst = false
            }
            // Keys, names and values escape the syntax characters, and the reader's escape and
            // quote characters, so they read back as plain text.
            builder.append(key.escape(ESCAPED)).append("=")
            serialize(builder, map[key])
        }

        builder.append(")")
    }

    fun serializeList(builder: StringBuilder, list: SModelList) {
        builder.append("[")
        var isFirst = true
        for (value in list) {
            if (!isFirst) {
                builder.append(",")
            } else {
                isFirst = false
            }
            serialize(builder, value)
        }
        builder.append("]")
    }

    fun serializeValue(builder: StringBuilder, value: SModelValue) {
        builder.append(value.stringValue?.escape(ESCAPED))
    }

    fun serializeCmd(builder: StringBuilder, map: SModelMap) {
        // A named map is its escaped name followed directly by the map, for example f(a,b); on
        // reading, text that ends in '(' becomes that name.
        builder.append(map.name?.escape(ESCAPED))
        serializeMap(builder, map)
    }

    override fun deserialize(input: String?): SModel {
        if (input == null) return SModel.NULL
        var parser = StringParser2(input)
        parser.braceMap.clear()
        return deserialize(parser)
    }

    /**
     * Starts after the '(', which the caller has read, so a first entry that is itself a map keeps
     * its own '('.
     */
    fun deserializeMap(parser: StringParser2): SModelMap {
        var r = SModelMap()
        // pos counts only positional entries, so (a,k=v,b) gives #0=a, k=v and #1=b.
        var pos = 0
        // Set after an entry whose value ended on its own bracket or was read by deserialize, so
        // the ',' or ')' that follows ends that entry and does not become a new empty positional
        // value.
        var nested = false

        while (true) {
            var (str, sep) = parser.parseToChars("=,()[")

            when (sep) {
                null -> throw TransformException("Missing ')'")
                '=' -> {
                    // The text before '=' is the key, and deserialize reads the value, which may
                    // be a list, a map or plain text.
                    val key = str
                    val value = deserialize(parser)
                    r.put(key, value)
                    nested = true
                }
                '[' -> {
                    // Any text before '[' is not kept; the list takes the next positional key.
                    val value = deserializeList(parser)
                    r.put(toKey(pos++), value)
                    nested = true
                }
                '(' -> {
                    val value = deserializeCmd(str, parser)
                    r.put(toKey(pos++), value)
                    nested = true
                }
                ')', ',' -> {
                    // Its a value
                    if (nested) {
                        // Resetting here means only the one separator right after a nested value
                        // is swallowed.
                        nested = false
                    } else if (!(r.isEmpty() && sep == ')' && str.isEmpty())) {
                        // An empty slot still counts, so (,) yields two empty strings, while ()
                        // is an empty map, as [] is an empty list.
                        r.put(toKey(pos++), SModelString(str))
                    }

                    if (sep == ')') {
                        break
                    }
                }
                else -> {
                }
            }
        }

        return r
    }

    /**
     * Starts after the '[', which the caller has read.
     */
    fun deserializeList(parser: StringParser2): SModelList {
        var r = SModelList()
        var nested = false
        var first = true

        while (true) {
            // '=' is not a separator here, so a=b inside a list reads as the plain string a=b.
            var (str, sep) = parser.parseToChars(",([]")
            // atStart holds only for the first separator, so [] gives an empty list, while [,]
            // gives two empty strings and [a] gives one.
            val atStart = first
            first = false

            when (sep) {
                null -> throw TransformException("Missing ']'")
                '(' -> {
                    // The text before '(' names the map, so [f(x)] gives a list holding a map
                    // named f with #0=x.
                    val value = deserializeCmd(str, parser)
                    r.add(value)
                    nested = true
                }
                '[' -> {
                    val value = deserializeList(parser)
                    r.add(value)
                    nested = true
                }
                ']', ',' -> {
                    // Its a value
                    if (nested) {
                        nested = false
                    } else if (!(atStart && sep == ']' && str.isEmpty())) {
                        r.add(SModelString(str))
                    }

                    if (sep == ']') {
                        break
                    }
                }
            }
        }

        return r
    }

    fun deserialize(parser: StringParser2): SModel {
        parser.trim()
        var ch = parser.peak()

        return when (ch) {
            '[' -> {
                parser.next()
                deserializeList(parser)
            }
            '(' -> {
                parser.next()
                deserializeMap(parser)
            }
            else -> {
                // Plain text stops at ',', '(', ')' or ']'; when it stops at '(', the text is the
                // name of a map, as in f(x).
                var (str, sep) = parser.parseToChars(",()]")
                when (sep) {
                    '(' -> deserializeCmd(str, parser)
                    else -> {
                        // Rewinding leaves the separator that ended the value for the enclosing
                        // map or list loop, which needs it to close or move on.
                        parser.rewind()
                        SModelString(str)
                    }
                }
            }
        }
    }

    fun deserializeCmd(name: String, parser: StringParser2): SModelMap {
        var map = deserializeMap(parser)
        // When isNotMissing() is false the map stays unnamed, so (x) and f(x) differ only by the
        // name.
        if (name.isNotMissing()) {
            map.name = name
        }
        return map
    }
}
