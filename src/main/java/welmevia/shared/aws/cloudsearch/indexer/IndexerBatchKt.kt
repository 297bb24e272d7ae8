/*
 * Maps a zero-based position in id-sorted order to that document's id, matching the serialized
 * batch order.
 */
@file:JvmName("IndexerBatchKt")

package welmevia.shared.aws.cloudsearch.indexer

/**
 * An index outside the map's size throws IndexOutOfBoundsException.
 */
fun Map<String, IndexerDocument>.getDocumentIdForIndex(index: Int): String = this.toSortedMap().values.toList()[index].indexerDocumentId
