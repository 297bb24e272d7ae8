/*
 * Builds zip archives from file references over two HTTP round trips and serves each archive once.
 * ZipHandlerRequest posts one "filename:reference" line per file. The handler resolves each
 * reference through a ResourceLocator, builds a ZipArchive, stores it in a concurrent map under a
 * fresh random id and answers with that id. The client turns the id into a download URL, and a GET
 * on that URL removes the archive from the map and streams it, so a second GET for the same id
 * gets 404.
 */
package welmevia.shared.jetty;

import welmevia.shared.collection.CollectionUtil;
import welmevia.shared.http.HttpRequest;
import welmevia.shared.http.HttpRequestFactory;
import welmevia.shared.http.HttpResponse;
import welmevia.shared.io.InputStreamMessages;
import welmevia.shared.io.IoUtil;
import welmevia.shared.io.MimeType;
import welmevia.shared.io.ZipArchive;
import welmevia.shared.io.filestore.FileRef;
import welmevia.shared.io.filestore.ResourceLocator;
import welmevia.shared.util.ClosableSet;
import welmevia.shared.util.FactorySource;
import welmevia.shared.util.SString;
import welmevia.shared.util.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.Request;
import org.mortbay.jetty.Response;

/***
 * This hander listens for:
 * <PRE>
 * POST http://[host]/[path]/[name]
 *      text lines with FileRefs to add to a ZipArchive. Each line is:
 *          filename1:reftransferable
 *
 * </PRE>
 *  then creates an archive, returns its id, and the archive can be retrieved once using:
 *  <pre>
 *  GET [host]/[path]/[id]
 *  </pre>
 */
public class ZipJettyHandler implements JettyTargetedHandler {

  /**
   * Client side of the POST: addFile calls build up the request body, then generateUrl sends it
   * and returns the URL from which the archive can be fetched.
   */
  public static class ZipHandlerRequest {

    private final HttpRequestFactory requestFactory;
    private final String baseUrl;
    private final StringBuilder data = new StringBuilder();

    public ZipHandlerRequest(final HttpRequestFactory requestFactory, final String baseUrl) {
      this.requestFactory = requestFactory;
      this.baseUrl = baseUrl;
    }

    /**
     * A null FileRef is dropped silently. The filename goes through StringUtil.toFilename before
     * being joined to the reference with a colon, and %n ends the line with the platform
     * separator, which the handler's readLine accepts.
     */
    public void addFile(String filename, final FileRef fileRef) {
      if (fileRef == null) {
        return;
      }
      filename = StringUtil.toFilename(filename);
      final String line = String.format("%s:%s%n", filename, fileRef.getReferenceTransferable());
      data.append(line);
    }

    public String generateUrl(String zipFilename, final boolean computeSizes)
        throws IOException {
      final String url = SString.wrap(baseUrl)
          .ensureEndsWith("/")
          .append(zipFilename).toString();

      final HttpRequest request = requestFactory
          .newRequest(url);
      HttpResponse response = null;

      try {
        response = request.doPost(InputStreamMessages
            .fromString(data.toString(), MimeType.TEXT_PLAIN
                .getType()));
        if (!response.isOk()) {
          throw new IOException("Request Failed: "
              + response.getStatusLine());
        }
        String zipUrl = SString.wrap(baseUrl)
                  .ensureEndsWith("/")
                  .append(response.getMessageAsString())
                      .toString();
        if (computeSizes) {
          zipUrl += "?computeSizes=true";
        }
        return zipUrl;
      } finally {
        if (response != null) {
          response.close();
        }
        request.close();
      }
    }

  }

  //files with unique keys
  private final ConcurrentMap<String, ZipArchive> fileSetMap =
      new ConcurrentHashMap<String, ZipArchive>();
  /**
   * Query parameter read on GET; generateUrl appends it with the value true.
   */
  private final static String COMPUTE_SIZE = "computeSizes";
  private final String resourceName;
  private final FactorySource<ResourceLocator> locatorFactorySource;

  public ZipJettyHandler(final String resourceName,
      final FactorySource<ResourceLocator> locatorFactorySource) {
    // Normalised to a leading slash and no trailing slash, so "zip/" becomes "/zip". The prefix
    // test and the id extraction rely on this form.
    this.resourceName = SString.wrap(resourceName)
        .ensureStartsWith("/")
        .trimTail("/").toString();
    this.locatorFactorySource = locatorFactorySource;
  }

  @Override
  public String getTarget() {
    return resourceName;
  }

  @Override
  public void handleJettyRequest(final String target,
      final Request request,
      final Response response)
      throws Exception {
    // Requests outside this resource are left unhandled so other handlers can take them.
    if (!request.getPathInfo().startsWith(resourceName)) {
      return;
    }
    // Holds the archive name on POST and the archive id on GET.
    final String resourceId = new SString(request.getPathInfo())
        .trimHead(resourceName + "/").toStringOrEmpty();

    if ("POST".equalsIgnoreCase(request.getMethod())) {
      request.setHandled(true);

      // The locator comes from closableSet and is released in the finally block, even when reading
      // or resolving fails.
      final ClosableSet closableSet = new ClosableSet(getClass(), "resourceLocator");
      try {
        final ResourceLocator locator = closableSet.getInstance(locatorFactorySource);

        //create archive with reference lines
        final ZipArchive zip = new ZipArchive(resourceId);
        //reference lines
        final BufferedReader reader = new BufferedReader(new InputStreamReader(request
            .getInputStream()));

        //read all files and add to archive
        String line;
        while ((line = reader.readLine()) != null) {
          line = line.trim();
          if (line.length() == 0) {
            continue;
          }
          // The head of the line gives the filename and the tail gives the transferable reference.
          // When no filename comes out, the FileRef's last name token is used.
          String filename = SString.wrap(line).head(":", 1, false).toStringIfEmptyNull();
          final FileRef fileRef = locator.getFileRef(SString.wrap(line).tail(":", 1, true)
              .toString());
          if (filename == null) {
            filename = fileRef.getNameLastToken();
          }
          zip.addFile(filename, fileRef);

        }
        reader.close();

        //choose a unique file id
        String id;
        boolean isNew;
        // Draws random 8-character ids until one is absent from the map, so a collision never
        // replaces a pending archive.
        do {
          id = StringUtil.random(8);
          isNew = CollectionUtil.putWasAbsent(fileSetMap, id, zip);
        } while (!isNew);

        //return the id to user
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType(MimeType.TEXT_PLAIN.getType());
        final OutputStream outputStream = response.getOutputStream();
        IoUtil.writeString(outputStream, id);
        outputStream.close();
      } finally {
        closableSet.close();
      }
    } else if ("GET".equalsIgnoreCase(request.getMethod())) {
      request.setHandled(true);

      //attempt to find file
      final ZipArchive zip = fileSetMap.remove(resourceId);
      // Unknown ids and ids already fetched both end here, because a successful GET removes the
      // entry.
      if (zip == null) {
        response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        return;
      }
      response.setStatus(HttpServletResponse.SC_OK);
      final boolean computeSizes = StringUtil.isTrue(request.getParameter(COMPUTE_SIZE));
      zip.streamTo(response, computeSizes);

    }
  }
}
