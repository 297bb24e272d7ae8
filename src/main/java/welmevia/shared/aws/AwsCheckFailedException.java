package welmevia.shared.aws;

import welmevia.shared.http.HttpCodeException;

/**
 * A conditional write was refused because the stored item did not meet its expected condition
 * (SimpleDB errors ConditionalCheckFailed and AttributeDoesNotExist).
 */
public class AwsCheckFailedException extends HttpCodeException {
    public AwsCheckFailedException(int statusCode, String message) {
        super(statusCode, message);
    }
}
