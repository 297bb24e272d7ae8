/*
 * File-fatal error for a file reported as in cold storage.
 */
package welmevia.downloader.dl

class FileNotActive : FileFatalException("Unable to download, File in Cold Storage")
