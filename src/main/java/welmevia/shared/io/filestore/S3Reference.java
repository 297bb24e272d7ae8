/*
 * Immutable value naming an S3 location: an alias, a bucket, a key prefix, an optional
 * access/secret key pair and an optional region. deserialize parses the text form documented
 * below, serialize writes that form back, and toString is serialize. The new* methods copy every
 * field except the one they replace. equals compares all six fields, while hashCode mixes five of
 * them and leaves out region, so objects that are equal still hash alike.
 */
package welmevia.shared.io.filestore;

import welmevia.shared.util.SString;
import welmevia.shared.util.StringParser;
import welmevia.shared.util.StringUtil;

import java.io.Serializable;

public class S3Reference implements Serializable
{
    public static final String PREFIX = "s3";

    private final String alias;
    private final String bucketName;
    /**
     * Key path inside the bucket, which may be null or empty when the reference names the whole
     * bucket.
     */
    private final String prefix;
    /**
     * Null unless the reference carried a parenthesized credential pair; hasAccessKey tests only
     * this field.
     */
    private final String accessKey;
    private final String secretKey;
    private final String region;

    //s3:<alias>(<accessKey>;<secretKey>)@[<region>]<bucket>/<path>
    //Credentials and region are optional. "s3://<bucket>/<path>" is read with alias "dfs".

    public static S3Reference deserialize(String s)
    {
        // The "s3:" tag is removed without regard to case.
        s = StringUtil.chopFrontIgnorecase(s, PREFIX + ":");
        if (s.startsWith("//"))
        {
            s = "dfs@" + StringUtil.chopFront(s, "//");
        }
        StringParser parser = new StringParser(s);
        // The alias ends at whichever comes first, '(' when credentials follow or '@' when they do
        // not.
        String alias = parser.takeTo('(' , '@');

        String accessKey = null;
        String secretKey = null;
        String region = null;

        if (parser.isNext('('))
        {
            // For "s3:a(K;S)@b/p" the credential text is "K;S", which splits at ';' into access
            // key "K" and secret key "S".
            String creds = parser.takeInDelimited('(', ')');
            accessKey = StringUtil.head(creds, ";", 1);
            secretKey = StringUtil.tail(creds, ";", 1);
            // Skips the closing ')' only if the parser is still on it.
            parser.ifNextSkip(')');
        }
        // '@' is optional here, and a region in brackets or the bucket name follows it.
        parser.ifNextSkip('@');

        if (parser.isNext('['))
        {
            region = parser.takeInDelimited('[', ']');
            parser.ifNextSkip(']');
        }

        // The bucket runs up to the first '/', and everything after that slash becomes the prefix,
        // which may be empty.
        String bucketName = parser.takeTo('/');
        parser.skip('/');
        String prefix = parser.getRest();
        return new S3Reference(alias,bucketName,prefix,accessKey,secretKey,region);
    }

    public static String serialize(S3Reference ref)
    {
        // '@' is always written, even without credentials, so the output always has the
        // alias@bucket form that deserialize reads.
        StringBuilder builder = new StringBuilder(PREFIX).append(':');
        builder.append(ref.getAlias());
        if (ref.hasAccessKey())
        {
            builder.append('(').append(ref.getAccessKey()).append(';');
            builder.append(ref.getSecretKey()).append(')');
        }
        builder.append('@');
        if (ref.getRegion() != null)
        {
            builder.append('[').append(ref.getRegion()).append(']');
        }
        builder.append(ref.getBucketName());

        // A null, empty or blank prefix is left out, so alias "dfs" with bucket "b" and prefix "p"
        // gives "s3:dfs@b/p", and with no prefix gives "s3:dfs@b".
        if (!StringUtil.isEmptyTrim(ref.prefix))
        {
            builder.append("/").append(ref.prefix);
        }
        return builder.toString();
    }

    public static S3Reference fromS3URL(final String s3Url, final String alias)
    {
        final String header = "s3://";
        if (!s3Url.startsWith(header))
        {
            throw new IllegalArgumentException("Not a valid S3 URL: " + s3Url);
        }
        return deserialize(PREFIX + ":" + alias + "@" + s3Url.substring(header.length()));
    }


    public S3Reference(String alias, String bucketName)
    {
        this(alias,bucketName,null, null, null, null);
    }

    public S3Reference(String alias, String bucketName, String prefix)
    {
        this(alias, bucketName, prefix, null, null, null);
    }

    public S3Reference(String alias,
                       String bucketName,
                       String prefix,
                       String accessKey,
                       String secretKey,
                       String region)
    {
        this.alias = alias;
        this.bucketName = bucketName;
        this.prefix = prefix;
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.region = region;
    }

    public S3Reference newBucket(String bucketName)
    {
        return new S3Reference(alias, bucketName, prefix, accessKey, secretKey, region);
    }

    /**
     * The second argument becomes the secret key written after ';' when the reference is
     * serialized.
     */
    public S3Reference newWithKeys(String accessKey, String privateKey)
    {
        return new S3Reference(alias, bucketName, prefix, accessKey, privateKey, region);
    }

    /**
     * With the access key null, serialize drops the credential section entirely.
     */
    public S3Reference newNoKeys()
    {
        return new S3Reference(alias, bucketName,prefix,null,null, region);
    }

    public S3Reference newPath(String path)
    {
        return new S3Reference(alias, bucketName, path, accessKey, secretKey, region);
    }


    public S3Reference newSubPath(String subPath)
    {
        // The sub-path is joined to the current prefix with '/', and the result is forced to end
        // with '/', so it reads as a directory-like prefix.
        String path = SString.wrap(getPrefix()).append("/", subPath).ensureEndsWith("/").toString();
        return newPath(path);
    }

    public S3Reference newAlias(String alias)
    {
        return new S3Reference(alias, bucketName, prefix, accessKey, secretKey, region);
    }

    public String getAlias()
    {
        return alias;
    }

    public String getBucketName()
    {
        return bucketName;
    }

    public String getPrefix()
    {
        return prefix;
    }

    /**
     * Only the access key is checked, so a secret key without an access key is never serialized.
     */
    public boolean hasAccessKey()
    {
        return accessKey != null;
    }

    public String getAccessKey()
    {
        return accessKey;
    }

    public String getSecretKey()
    {
        return secretKey;
    }


    public String getRegion() {
        return region;
    }

    @Override
    public String toString()
    {
        return serialize(this);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        S3Reference that = (S3Reference) o;

        // Each field is compared in a null-safe way, where two nulls count as equal and a null
        // never equals a value.
        if (accessKey != null ? !accessKey.equals(that.accessKey) : that.accessKey != null)
        {
            return false;
        }
        if (alias != null ? !alias.equals(that.alias) : that.alias != null)
        {
            return false;
        }
        if (bucketName != null ? !bucketName.equals(that.bucketName) : that.bucketName != null)
        {
            return false;
        }
        if (prefix != null ? !prefix.equals(that.prefix) : that.prefix != null)
        {
            return false;
        }
        if (secretKey != null ? !secretKey.equals(that.secretKey) : that.secretKey != null)
        {
            return false;
        }
        if (region != null ? !region.equals(that.region) : that.region != null)
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        // Uses the usual 31-multiplier scheme over alias, prefix, bucket and both keys.
        int result = alias != null ? alias.hashCode() : 0;
        result = 31 * result + (prefix != null ? prefix.hashCode() : 0);
        result = 31 * result + (bucketName != null ? bucketName.hashCode() : 0);
        result = 31 * result + (accessKey != null ? accessKey.hashCode() : 0);
        result = 31 * result + (secretKey != null ? secretKey.hashCode() : 0);
        return result;
    }
}
