package welmevia.shared.aws;

import welmevia.shared.http.HttpCodeException;

/**
 * A record looked up in an AWS store does not exist.
 */
public class AwsNotFoundException extends HttpCodeException {
    public AwsNotFoundException(String message) {
        super(404, message);
    }
}
