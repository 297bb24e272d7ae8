/*
 * Encrypts and decrypts strings with a password-based cipher. Each encrypt draws a fresh random
 * salt, derives the key from the password and that salt, and returns Base64 of the salt followed
 * by the ciphertext. decrypt splits the salt back off to derive the same key. The password is
 * fixed per instance, so text decrypts only with an instance built from the same password.
 */
package welmevia.shared.crypto;

import welmevia.shared.util.FatalException;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.apache.commons.codec.binary.Base64;
import org.jetbrains.annotations.NotNull;

public class JCEPasswordEncyptor implements BidirectionalEncryptor {
    /**
     * These three constants drive both key derivation and the cipher, with the same salt and
     * iteration count on both sides. Changing any of them makes earlier output undecryptable.
     */
    private static final String ALGO = "PBEWithMD5AndDES";
    private static final int ITERATIONS = 1024;
    private static final int SALT_LEN = 8;
    private final String password;

    public JCEPasswordEncyptor(@NotNull String password) {
        this.password = password;
    }

    @Override
    public String encrypt(String input) {
        // Null in gives null out, and no salt is drawn.
        if (input == null) { return null; }

        try {
            byte[] salt = new byte[SALT_LEN];

            SecureRandom saltGenerator = SecureRandom.getInstance("SHA1PRNG");
            // Because each call gets a new salt, encrypting the same text twice gives different
            // output.
            saltGenerator.nextBytes(salt);

            PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(ALGO);
            SecretKey key = keyFactory.generateSecret(keySpec);

            AlgorithmParameterSpec spec = new PBEParameterSpec(salt, ITERATIONS);
            Cipher cipher = Cipher.getInstance(ALGO);
            cipher.init(Cipher.ENCRYPT_MODE, key, spec);
            // Bytes come from the platform default charset, as does the String built in decrypt,
            // so both sides must run with the same default.
            byte[] result = cipher.doFinal(input.getBytes());

            // prepend the salt to the result.
            byte[] fullResult = new byte[result.length + salt.length];
            System.arraycopy(salt, 0, fullResult, 0, salt.length);
            System.arraycopy(result, 0, fullResult, salt.length, result.length);
            // The layout is 8 salt bytes followed by the ciphertext. For example, 16 cipher bytes
            // give 24 bytes in total and a 32-character Base64 string. decrypt reads the salt from
            // the same fixed offset.
            return new String(Base64.encodeBase64(fullResult));
        } catch (BadPaddingException ex) {
            // Any crypto failure here is wrapped in FatalException, unlike decrypt, which wraps
            // failures in EncryptionException.
            throw new FatalException(ex);
        } catch (NoSuchAlgorithmException ex) {
            throw new FatalException(ex);
        } catch (InvalidAlgorithmParameterException ex) {
            throw new FatalException(ex);
        } catch (IllegalBlockSizeException ex) {
            throw new FatalException(ex);
        } catch (InvalidKeyException ex) {
            throw new FatalException(ex);
        } catch (NoSuchPaddingException ex) {
            throw new FatalException(ex);
        } catch (InvalidKeySpecException ex) {
            throw new FatalException(ex);
        }
    }

    @Override
    public String decrypt(String input) {
        if (input == null) { return null; }
        // Surrounding whitespace is ignored, and blank input yields the empty string rather than
        // an exception.
        input = input.trim();
        if (input.length() == 0) { return ""; }
        try {
            // decode the combined salt and encrypted message
            byte[] saltAndEncrypted = Base64.decodeBase64(input.getBytes());

            // split off the salt value
            byte[] salt = new byte[SALT_LEN];
            // If the decoded input is shorter than the salt, say 5 bytes, this length is 5 - 8 =
            // -3. The resulting NegativeArraySizeException becomes an EncryptionException below.
            byte[] encrypted = new byte[saltAndEncrypted.length - salt.length];
            System.arraycopy(saltAndEncrypted, 0, salt, 0, salt.length);
            System.arraycopy(saltAndEncrypted, salt.length, encrypted, 0, encrypted.length);

            PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(ALGO);
            SecretKey key = keyFactory.generateSecret(keySpec);

            AlgorithmParameterSpec spec = new PBEParameterSpec(salt, ITERATIONS);
            Cipher cipher = Cipher.getInstance(ALGO);
            cipher.init(Cipher.DECRYPT_MODE, key, spec);

            return new String(cipher.doFinal(encrypted));
        } catch (NegativeArraySizeException ex) {
            // The message carries the trimmed input but no cause.
            throw new EncryptionException(String.format("NegativeArrayIndex, input:\"%s\"", input));
        } catch (BadPaddingException ex) {
            // A wrong password or altered text can surface here as a padding failure.
            throw new EncryptionException(ex);
        } catch (NoSuchAlgorithmException ex) {
            throw new EncryptionException(ex);
        } catch (InvalidAlgorithmParameterException ex) {
            throw new EncryptionException(ex);
        } catch (IllegalBlockSizeException ex) {
            throw new EncryptionException(ex);
        } catch (InvalidKeyException ex) {
            throw new EncryptionException(ex);
        } catch (NoSuchPaddingException ex) {
            throw new EncryptionException(ex);
        } catch (InvalidKeySpecException ex) {
            throw new EncryptionException(ex);
        }
    }

}
