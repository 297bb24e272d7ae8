/*
 * Alert severity levels; Alert.has checks an alert against one of them.
 */
package welmevia.downloader.status

enum class Severity {
    INFO,
    WARN,
    HALT;
}
