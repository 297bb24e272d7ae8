package welmevia.downloader.dl

/** Exception thrown when the URL of a download has expired. */
open class URLExpired : SessionFatalException("Download has expired, please resume download in browser")
