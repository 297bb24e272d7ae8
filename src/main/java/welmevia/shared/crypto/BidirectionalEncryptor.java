/*
 * Encrypts and decrypts strings reversibly; either method may take and return null.
 */
package welmevia.shared.crypto;

import org.jetbrains.annotations.Nullable;

public interface BidirectionalEncryptor {

    @Nullable
    String encrypt(@Nullable String input);

    @Nullable
    String decrypt(@Nullable String input);
}
