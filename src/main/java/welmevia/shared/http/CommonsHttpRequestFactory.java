/*
 * Creates a new CommonsHttpRequest for each URL it is given and holds no state of its own.
 */
package welmevia.shared.http;

import java.io.Serializable;

import org.apache.log4j.Logger;

public class CommonsHttpRequestFactory implements HttpRequestFactory, Serializable {
    protected final static Logger log = Logger.getLogger(CommonsHttpRequestFactory.class);

    public CommonsHttpRequestFactory() {
    }


    @Override
    public HttpRequest newRequest(String url) {
        return new CommonsHttpRequest(url);
    }
}
