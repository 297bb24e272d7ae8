/*
 * Checked IOException subtype for an S3 restore that is already in progress; its four constructors
 * mirror IOException's, taking a message, a cause, both or neither.
 */
package welmevia.shared.io.filestore;

import java.io.IOException;

public class S3RestoreAlreadyInProgressException extends IOException
{
    public S3RestoreAlreadyInProgressException()
    {
    }

    public S3RestoreAlreadyInProgressException(Throwable cause)
    {
        super(cause);
    }

    public S3RestoreAlreadyInProgressException(String message)
    {
        super(message);
    }

    public S3RestoreAlreadyInProgressException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
