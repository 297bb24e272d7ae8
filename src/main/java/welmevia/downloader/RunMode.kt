/*
 * Run modes pairing a display name with the status endpoint passed to StatusLoader.
 */
package welmevia.downloader

enum class RunMode(val displayName: String, val apiEndpoint: String) {

    DEV_TEST("Developer", "https://downloader-dev.example/status"),
    PROD_TEST("QA Test", "https://downloader-test.example/test/status"),
    PROD_PROD("Production", "https://downloader.example/status")
}
