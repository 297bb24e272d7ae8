/*
 * Chains message sources into one message of the given content type, with startWith, joinWith and
 * endWith turned into messages of that type and passed to joinToList.
 */
package welmevia.shared.io

import welmevia.shared.collection.extensions.joinToList
import welmevia.shared.ioext.toInputStreamMessage

class JoinedInputStreamMessage(
    contentType: String,
    sources: List<InputStreamMessage>,
    startWith: String,
    joinWith: String,
    endWith: String
) :
    ChainedInputStreamMessage(
        contentType, sources.joinToList(
            startWith.toInputStreamMessage(contentType),
            joinWith.toInputStreamMessage(contentType),
            endWith.toInputStreamMessage(contentType)
        )
    )
