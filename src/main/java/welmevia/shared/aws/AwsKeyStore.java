package welmevia.shared.aws;

import com.amazonaws.auth.AWSCredentialsProvider;

/**
 * Looks up the AWS credentials for a named account (an alias such as "prod"; blank or "*" for the
 * default one).
 */
public interface AwsKeyStore {
    /**
     * Answers every name with the empty credentials of {@link DfsAwsCredentialsProvider#NULL}.
     */
    AwsKeyStore NULL = name -> DfsAwsCredentialsProvider.NULL;

    AWSCredentialsProvider getProviderForKey(String name);
}
