package welmevia.downloader.dl

import welmevia.downloader.util.Log
import welmevia.downloader.util.head
import welmevia.downloader.util.headOrAll
import welmevia.downloader.util.tail

import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

fun dereferenceUrl(input: String) : URL {
    Log.info( "Dereferencing input URL: $input")

    val addressTrimmed = if(input.startsWith("dfsdown:")) input.tail("dfsdown:") else input
    var address = addressTrimmed.trim().trimEnd('#', '<', '"')

    if (address.head("://").isEmpty()) {
        address = "https://" + address
    }

    // A URL whose part before any query ends in "json" is used directly, with no lookup request.
    if (address.headOrAll("?").endsWith("json")) {
        return URL(address)
    }

    val jsonUrlTyped = if (address.contains("/go/im/")) {
            val separator = if (address.contains("?")) "&" else "?"
            URL(address+separator+"jsonDownloadUrl=true")
        } else if (address.contains("key=")) {
            // "key=" is four characters; the key runs to the next "&" or the end, e.g.
            // ".../pub?key=abc&x=1" gives "<route>/go/im/abc?jsonDownloadUrl=true".
            val start = address.indexOf("key=") + 4
            val _end = address.indexOf("&", address.indexOf("key="))
            val end = if (_end > 0) _end else address.length
            val key = address.substring(start, end)
            val route = address.substring(0, address.indexOf("/pub"))
            URL( "$route/go/im/${key}?jsonDownloadUrl=true")
        } else {
            URL(address)
        }

    Log.info("Requesting JSON URL from: $jsonUrlTyped")
    val inputConnection = jsonUrlTyped.openConnection() as HttpURLConnection
    inputConnection.requestMethod = "GET"
    inputConnection.readTimeout = 5000
    inputConnection.connectTimeout = 5000

    // The whole response body is taken as the manifest URL; connect and read each time out after 5
    // s.
    return inputConnection.inputStream.use { inputStream: InputStream ->
        val jsonUrlString = inputStream.bufferedReader().readText()
        URL(jsonUrlString)
    }
}
