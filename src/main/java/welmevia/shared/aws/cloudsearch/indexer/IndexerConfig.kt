/*
 * Holds mutable indexer timing settings; maxWaitTime defaults to one minute and is the age limit
 * IndexerBatch.isOld checks against.
 */
package welmevia.shared.aws.cloudsearch.indexer

import welmevia.shared.util.TimeDelta

class IndexerConfig(

        var messageLock: TimeDelta = TimeDelta.minutes(2),

        var maxWaitTime: TimeDelta = TimeDelta.minutes(1)
)
