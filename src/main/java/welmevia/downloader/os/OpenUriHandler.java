/*
 * A callback that receives a URI string the operating system asked the application to open.
 */
package welmevia.downloader.os;

public interface OpenUriHandler {
  void onOpenUri(String uri);
}
