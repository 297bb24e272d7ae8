/*
 * Wraps another BidirectionalEncryptor and passes its output through StringUtil.translate from the
 * characters "=+/" to "_-.". decrypt applies the reverse translation before delegating, so the two
 * steps run in opposite order.
 */
package welmevia.shared.crypto;

import welmevia.shared.util.StringUtil;

import org.jetbrains.annotations.NotNull;

public class WebBidirectionalEncryptor implements BidirectionalEncryptor {
    private static final String SOURCE = "=+/";
    private static final String DEST = "_-.";

    private final BidirectionalEncryptor encryptor;

    public WebBidirectionalEncryptor(@NotNull String password) {
        // The default inner encryptor is a JCEPasswordEncyptor built from the given password.
        this(new JCEPasswordEncyptor(password));
    }
    public WebBidirectionalEncryptor(BidirectionalEncryptor encryptor) {
        this.encryptor = encryptor;
    }

    @Override
    public String encrypt(String input) {
        String result = encryptor.encrypt(input);
        result = StringUtil.translate(result, SOURCE, DEST);
        return result;
    }

    @Override
    public String decrypt(String input) {
        input = StringUtil.translate(input, DEST, SOURCE);
        return encryptor.decrypt(input);
    }
}
