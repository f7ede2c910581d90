/*
 * Encrypts and decrypts token strings with AES/CBC under a 256-bit key derived by PBE from the
 * Android ID, the app UID and the package name. encrypt draws a fresh 16-byte IV and 20-byte salt
 * and gets a cipher through getCipher. It emits Base64 of IV, salt and ciphertext in that order.
 * decrypt splits the same layout back out and builds a cipher from the stored IV and salt. Built
 * ciphers are cached per mode until reset() drops them, and TokenStore calls reset() after each
 * operation. Crypto and encoding exceptions inside the try blocks are caught and give a null
 * result.
 */
package com.draratro.snei.np.android.account.oauth.internal.store;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

class AesTokenCipher extends TokenCipher {

    private final Context context;

    public AesTokenCipher(Context context) {
        this.context = context;
    }

    /**
     * Cached per mode by getCipher; they stay null until first use and after reset().
     */
    private Cipher encryptCipher = null;
    private Cipher decryptCipher = null;

    /**
     * Returns the cached cipher for the mode and builds one only when that slot is empty. The iv
     * and salt are used only by that build, so a cached cipher keeps the parameters it was first
     * built with. Any mode other than DECRYPT_MODE is treated as encryption. A null from
     * buildCipher is stored, so the next call tries to build again.
     */
    private Cipher getCipher(int mode, byte[] iv, byte[] salt) {
        Cipher cipher = null;
        if (mode == Cipher.DECRYPT_MODE) {
            if (decryptCipher == null) {
                cipher = decryptCipher = buildCipher(salt, iv, mode);
            } else {
                cipher = decryptCipher;
            }
        } else {
            if (encryptCipher == null) {
                cipher = encryptCipher = buildCipher(salt, iv, Cipher.ENCRYPT_MODE);
            } else {
                cipher = encryptCipher;
            }
        }
        return cipher;
    }

    /**
     * Builds an AES cipher whose key is derived from the Android ID, the application UID and the
     * package name.
     * 
     * @param salt 20-Bytes, salt of the key derivation
     * @param iv 16-Bytes
     * @param mode Cipher mode
     * @return The initialized cipher, or null if it could not be built
     */
    private Cipher buildCipher(byte[] salt, byte[] iv, int mode) {
        Cipher cipher = null;
        try {
            final String androidId = getAndroidId();
            // Without an Android ID no key is derived and null is returned, which makes encrypt
            // and decrypt return null too.
            if (!TextUtils.isEmpty(androidId)) {
                final Context context = getContext();
                final String packageName = context.getPackageName();
                final String appUid = String.valueOf(getAppUid());
                final SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWITHSHAAND256BITAES-CBC-BC");
                // The password is the three strings joined. A change in any of them derives a
                // different key, so values encrypted before cannot be decrypted afterwards.
                final char[] password = (androidId + appUid + packageName).toCharArray();
                // Strength hard coded to 256 bits
                final PBEKeySpec keySpec = new PBEKeySpec(password, salt, 16, 256);
                // PBEKeySpec keeps its own copy of the password, so the array can be wiped right
                // after the spec is built; 16 is the PBE iteration count.
                Arrays.fill(password, '\0');
                // Generate
                final SecretKey secretKey = factory.generateSecret(keySpec);
                // The derived key bytes are reused as a plain AES key for the separate AES/CBC
                // cipher below.
                final SecretKeySpec aesKeySpec = new SecretKeySpec(secretKey.getEncoded(), "AES");
                final Cipher instance = Cipher.getInstance("AES/CBC/PKCS5Padding");
                final IvParameterSpec ivSpec = new IvParameterSpec(iv);
                instance.init(mode, aesKeySpec, ivSpec);
                cipher = instance;
            }
        } catch (NoSuchAlgorithmException e) {
        } catch (NoSuchPaddingException e) {
        } catch (InvalidAlgorithmParameterException e) {
        } catch (InvalidKeyException e) {
        } catch (InvalidKeySpecException e) {
        }
        // Null when the Android ID is empty or one of the caught crypto exceptions was thrown.
        return cipher;
    }

    /**
     * Creates a new random array of 16 bytes; it becomes the IV of the cipher.
     * 
     * @return New random bytes
     */
    private byte[] newIv() {
        byte[] iv = new byte[16];
        final SecureRandom random = new SecureRandom();
        random.nextBytes(iv);
        return iv;
    }

    /**
     * Creates a new random array of 20 bytes; it becomes the salt of the key derivation.
     * 
     * @return New random bytes
     */
    private byte[] newSalt() {
        byte[] salt = new byte[20];
        final SecureRandom random = new SecureRandom();
        random.nextBytes(salt);
        return salt;
    }

    private Context getContext() {
        return context;
    }

    /**
     * Gets the application UID in the device.
     * 
     * @return UID of the application package.
     */
    private int getAppUid() {
        return getContext().getApplicationInfo().uid;
    }

    /**
     * Gets the Android ID from {@link Settings.Secure}.
     * 
     * @return Android ID
     */
    private String getAndroidId() {
        final Context context = getContext();
        final ContentResolver resolver = context.getContentResolver();
        return Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
    }

    @Override
    public int getVersion() {
        // Stored with each saved value and mapped back to this class by CipherFactory for version
        // 1. Returning another number would make loadDecrypted find no cipher and clear the store.
        return 1;
    }

    @Override
    public String encrypt(String plainText) {
        byte[] finalArray = null;
        String base64 = null;
        // Null or empty input yields null rather than an encrypted empty string.
        if (!TextUtils.isEmpty(plainText)) {
            final byte[] iv = newIv();
            final byte[] salt = newSalt();
            try {
                final byte[] plainArray = plainText.getBytes("UTF-8");
                final Cipher encrypter = getCipher(Cipher.ENCRYPT_MODE, iv, salt);
                if (encrypter != null) {
                    byte[] cipherArray = encrypter.doFinal(plainArray);
                    // The layout is IV in bytes 0-15, salt in 16-35 and ciphertext from 36. For
                    // example, "abc" is 3 UTF-8 bytes, which PKCS5 pads to one 16-byte block. That
                    // gives 52 bytes and 72 Base64 characters.
                    finalArray = new byte[cipherArray.length + 16 + 20];
                    System.arraycopy(iv, 0, finalArray, 0, 16);
                    System.arraycopy(salt, 0, finalArray, 16, 20);
                    System.arraycopy(cipherArray, 0, finalArray, 16 + 20, cipherArray.length);
                    // NO_WRAP keeps the string on one line and matches the flag used when
                    // decoding.
                    base64 = Base64.encodeToString(finalArray, Base64.NO_WRAP);
                }
            } catch (UnsupportedEncodingException e) {
                /* Should never happen */
            } catch (BadPaddingException e) {
            } catch (IllegalBlockSizeException e) {
            } catch (Throwable e) {
            }
        }
        return base64;
    }

    @Override
    public String decrypt(String base64) {
        String result = null;
        if (!TextUtils.isEmpty(base64)) {
            byte[] finalArray = Base64.decode(base64, Base64.NO_WRAP);
            final byte[] iv = new byte[16];
            final byte[] salt = new byte[20];
            // A payload of 36 bytes or fewer holds no ciphertext and yields null. A payload from
            // encrypt is at least 52 bytes, since CBC with PKCS5 emits at least one block.
            final int cipherLength = finalArray.length - (16 + 20);
            if (cipherLength > 0) {
                final byte[] cipherArray = new byte[cipherLength];
                System.arraycopy(finalArray, 0, iv, 0, 16);
                System.arraycopy(finalArray, 16, salt, 0, 20);
                System.arraycopy(finalArray, 16 + 20, cipherArray, 0, cipherArray.length);
                if (iv.length != 16) {
                    return null;
                }
                if (salt.length != 20) {
                    return null;
                }
                try {
                    final Cipher decrypter = getCipher(Cipher.DECRYPT_MODE, iv, salt);
                    if (decrypter != null) {
                        // A wrong key, IV or salt typically surfaces here as BadPaddingException,
                        // caught below, which leaves result null.
                        byte[] plainArray = decrypter.doFinal(cipherArray);
                        result = new String(plainArray, "UTF-8");
                    }
                } catch (UnsupportedEncodingException e) {
                    /* Should never happen */
                } catch (BadPaddingException e) {
                } catch (IllegalBlockSizeException e) {
                } catch (Throwable e) {
                }
            }
        }
        return result;
    }

    @Override
    public void reset() {
        // Drops both cached ciphers so the next encrypt or decrypt builds a cipher from its own
        // salt and IV.
        decryptCipher = null;
        encryptCipher = null;
    }

}
