package com.draratro.snei.np.android.account.oauth.internal.store;

import android.content.Context;

/**
 * Creates encrypters and decrypters for strings
 */
final class CipherFactory {

    /**
     * Creates a cipher for the corresponding version number {@link TokenCipher#getVersion()}
     * 
     * @param context Any context
     * @param version Version number
     * @return null if version does not match any known cipher
     */
    public static TokenCipher createCipher(Context context, int version) {
        TokenCipher cipher = null;
        // Only version 1 is known. Any other value, such as the -1 default when no version is
        // stored, yields null.
        switch (version) {
            case 1:
                cipher = new AesTokenCipher(context);
                break;
        }
        return cipher;
    }

}
