/*
 * Stand-in for net.aw2.commons.amazon.Base64, which no package registry serves. Written from the
 * project's caller (aws.lambda.LambdaFnContext), with only the member it uses: standard Base64
 * (RFC 4648, padded, no line breaks) done by java.util.Base64.
 */
package net.aw2.commons.amazon;

public final class Base64 {

    private Base64() {
    }

    public static String encodeBytes(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }
}
