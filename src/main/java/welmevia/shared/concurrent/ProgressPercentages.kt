/*
 * Fixed snapshot of counts and their whole-number percentages; incompletePercent takes what
 * truncation leaves, e.g. 1 success and 1 failure of 3 give 33, 33 and 34.
 */
package welmevia.shared.concurrent

class ProgressPercentages(
    val successCount: Int,
    val failureCount: Int,
    val totalCount: Int
) {
    val incompleteCount = totalCount - (successCount + failureCount)
    val successPercent = (100 * successCount / (totalCount * 1.0)).toInt()
    val failurePercent = (100 * failureCount / (totalCount * 1.0)).toInt()
    val incompletePercent = Math.max(100 - (successPercent + failurePercent), 0)
}
