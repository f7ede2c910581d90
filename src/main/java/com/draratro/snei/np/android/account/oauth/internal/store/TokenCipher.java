package com.draratro.snei.np.android.account.oauth.internal.store;

/**
 * A cipher for stored token strings; the version from getVersion is saved with each value so
 * decryption can pick the same cipher.
 */
abstract class TokenCipher {

    /**
     * Encrypt the string argument.
     * 
     * @param plainText The plainText string
     * @return A cipherText string Base64-encoded
     */
    public abstract String encrypt(String plainText);

    /**
     * Decrypt the string argument.
     * 
     * @param cipherText The payload string Base64-encoded
     * @return The decrypted string, or null if an error occurred
     */
    public abstract String decrypt(String cipherText);

    /**
     * Reset the internal state. The cipher is ready to be used again after the call is made.
     */
    public abstract void reset();

    /**
     * Returns the version associated with this cipher
     * 
     * @return Version number
     */
    public abstract int getVersion();

}
