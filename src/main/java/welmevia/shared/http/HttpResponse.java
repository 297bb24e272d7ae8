package welmevia.shared.http;

import welmevia.shared.io.InputStreamMessage;
import welmevia.shared.util.Closable;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * An abstraction for a http response and message.
 */
public interface HttpResponse extends Closable{
    /**
     * @return the http response code.
     */
    int getResponseCode();

    /**
     * @return true when the {@link #getResponseCode()} represents a ok state.
     */
    boolean isOk();

    /**
     * @return http status line.
     */
    String getStatusLine();

    /**
     * @return the http response message.
     */
    InputStreamMessage getMessage();

    /**
     * @return the http response message as a string.
     */
    String getMessageAsString();

    Collection<String> getHeaderNames();

    /**
     * May return null, so callers must handle a header that is absent.
     */
    @Nullable
    String getHeader(String key);

    /**
     * Use this for headers that can appear more than once.
     */
    List<String> getHeaderValues(String key);
}
