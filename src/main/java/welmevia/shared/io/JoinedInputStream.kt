/*
 * Chains the sources into one stream, passing startWith, joinWith and endWith, each turned into a
 * stream source, to joinToList.
 */
package welmevia.shared.io

import welmevia.shared.collection.extensions.joinToList
import welmevia.shared.ioext.toInputStreamSource

class JoinedInputStream(
    sources: List<InputStreamSource>,
    startWith: String,
    joinWith: String,
    endWith: String
) :
    ChainedInputStream(
        sources.joinToList(
            startWith.toInputStreamSource(),
            joinWith.toInputStreamSource(),
            endWith.toInputStreamSource()
        )
    )
