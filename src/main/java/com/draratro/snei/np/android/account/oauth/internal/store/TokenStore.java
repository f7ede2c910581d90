package com.draratro.snei.np.android.account.oauth.internal.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.draratro.snei.np.android.account.oauth.SsoType;
import com.draratro.snei.np.android.prefs.NoBackupPreferences;

/**
 * Stores an encrypted value together with the associated service ID and secret in a private
 * preference file.
 */
public class TokenStore {

    /**
     * All instances share one private, non-backed-up preference file. It holds a single service
     * ID, secret, provider and cipher version, plus the encrypted entries.
     */
    private final Context context;
    private final SsoType provider;

    private static SharedPreferences getPreferences(Context context) {
        return NoBackupPreferences.getPreferences(context, "rxc", Context.MODE_PRIVATE);
    }

    public TokenStore(Context context, SsoType provider) {
        this.context = context;
        this.provider = provider;
    }

    /**
     * Removes all entries from the preference file encrypted tokens are stored in.
     * 
     * @param context to access shared preferences
     * @return true if committed successfully, false otherwise
     */
    public static synchronized boolean clearPreferences(Context context) {
        boolean result = false;
        final SharedPreferences prefs = getPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            result = editor.commit();
        }
        return result;
    }

    private static final String providerToKey(final SsoType provider) {
        String key = null;
        // A null provider throws NullPointerException on the switch.
        switch (provider) {
            case ACCOUNT_MANAGER: {
                key = "Nua";
            }
                break;
            case WEB_BROWSER: {
                key = "LjN";
            }
                break;
            case INAPP_WEBVIEW: {
                key = "pTc";
            }
                break;
        }
        return key;
    }

    /**
     * Inverse of providerToKey; an unknown or null key gives null.
     */
    private static final SsoType keyToProvider(final String key) {
        SsoType provider = null;
        if ("Nua".equals(key)) {
            provider = SsoType.ACCOUNT_MANAGER;
        } else if ("LjN".equals(key)) {
            provider = SsoType.WEB_BROWSER;
        } else if ("pTc".equals(key)) {
            provider = SsoType.INAPP_WEBVIEW;
        }
        return provider;
    }

    /**
     * Gets the stored secret if the stored service ID matches the given one. Clears the
     * preference file if no service ID or no secret is stored.
     * 
     * @param id Service ID to check against
     * @return The secret, or null
     */
    public synchronized String getSecret(String id) {
        String secret = null;
        final SharedPreferences prefs = getPreferences(this.context);
        final String token_ssoid = prefs.getString("TUH", null);
        if (TextUtils.isEmpty(token_ssoid)) {
            clear();
        } else {
            if (token_ssoid.equals(id)) {
                secret = prefs.getString("DBy", null);
                if (TextUtils.isEmpty(secret)) {
                    clear();
                    secret = null;
                }
            }
        }
        return secret;
    }

    /**
     * Gets a string value associated with the specified keys.
     * <p>
     * If the stored provider does not correspond to this instance, or no service ID or secret is
     * stored, it clears the preference file.
     * 
     * @param ssoid Service ID the value is stored for
     * @param secret Secret stored alongside the service ID
     * @param clientId First part of the entry key
     * @param responseType Second part of the entry key
     * @param state Third part of the entry key
     * @return The value of the entry if available, null otherwise
     */
    public synchronized String loadDecrypted(String ssoid, String secret, String clientId,
            String responseType, String state) {
        String value = null;
        if (!TextUtils.isEmpty(ssoid) && !TextUtils.isEmpty(secret)) {
            final SharedPreferences prefs = getPreferences(context);
            // When no provider is stored, the default is the enum name, which never matches a
            // stored key. The result is null, so the file is cleared.
            final SsoType storedProvider = keyToProvider(prefs.getString("CuK", provider.name()));
            if (!provider.equals(storedProvider)) {
                clear();
            } else {
                final String token_ssoid = prefs.getString("TUH", null);
                final String token_secret = prefs.getString("DBy", null);
                if (TextUtils.isEmpty(token_ssoid) || TextUtils.isEmpty(token_secret)) {
                    clear();
                } else {
                    final boolean ssoid_match = ssoid.equals(token_ssoid);
                    final boolean secret_match = secret.equals(token_secret);
                    // Any mismatch of service ID or secret returns null but keeps the file.
                    if (ssoid_match && secret_match) {
                        final String encryptedValue = prefs.getString(
                                joinKey(clientId, responseType, state), null);
                        if (!TextUtils.isEmpty(encryptedValue)) {
                            // A missing version reads as -1, which CipherFactory rejects, so the
                            // file is cleared.
                            final int cipherVer = prefs.getInt("HL2", -1);
                            final TokenCipher cipher = CipherFactory.createCipher(context,
                                    cipherVer);
                            if (cipher != null) {
                                // Null on any decryption failure; the entry is kept.
                                value = cipher.decrypt(encryptedValue);
                                cipher.reset();
                            } else {
                                clear();
                            }
                        }
                    }
                }
            }
        }
        return value;
    }

    private static String joinKey(String clientId, String responseType, String state) {
        // Plain concatenation, so a null part becomes "null" and ("ab","c","d") maps to the same
        // entry as ("a","bc","d").
        return clientId + responseType + state;
    }

    /**
     * Encrypts the value and then saves it in this preference file using the specified key
     * elements.
     * 
     * @param ssoid The service ID the value is linked to
     * @param secret Secret stored alongside the service ID
     * @param clientId First part of the entry key
     * @param responseType Second part of the entry key
     * @param state Third part of the entry key
     * @param value The plain text value to encrypt and save
     * @return true if committed successfully, false otherwise
     */
    public synchronized boolean save(String ssoid, String secret, String clientId,
            String responseType, String state, String value) {
        boolean result = false;
        // The entry key parts may be null or empty; only ssoid, secret and value are checked.
        if (!TextUtils.isEmpty(ssoid) && !TextUtils.isEmpty(secret) && !TextUtils.isEmpty(value)) {
            // New values are always written with version 1, which is also recorded under the
            // version key.
            final TokenCipher cipher = CipherFactory
                    .createCipher(context, 1);
            if (cipher != null) {
                final String encryptedValue = cipher.encrypt(value);
                cipher.reset();
                final String entry = joinKey(clientId, responseType, state);
                final SharedPreferences prefs = getPreferences(context);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("TUH", ssoid);
                editor.putString("DBy", secret);
                editor.putString("CuK", providerToKey(provider));
                editor.putString(entry, encryptedValue);
                editor.putInt("HL2", cipher.getVersion());
                // commit writes synchronously and reports whether the write succeeded.
                result = editor.commit();
            }
        }
        return result;
    }

    /**
     * Removes the key-value pairs for all current entries.
     * 
     * @return true if committed successfully, false otherwise
     */
    public synchronized boolean clear() {
        return clearPreferences(context);
    }

    /**
     * Clears this preference file only if the service ID in the preference differs from the
     * specified one.
     * 
     * @param ssoid Service ID to check against
     * @return true if committed successfully, false otherwise
     */
    public synchronized boolean clearIfDifferent(String ssoid) {
        boolean result = false;
        final SharedPreferences prefs = getPreferences(context);
        if (prefs != null) {
            boolean matchingServiceId = false;
            // A null or empty ssoid never matches, so the file is cleared.
            if (!TextUtils.isEmpty(ssoid)) {
                final String packagedSsoid = prefs.getString("TUH", null);
                matchingServiceId = (!TextUtils.isEmpty(packagedSsoid) && packagedSsoid
                        .equals(ssoid));
            }
            if (!matchingServiceId) {
                result = clear();
            }
        }
        return result;
    }

}
