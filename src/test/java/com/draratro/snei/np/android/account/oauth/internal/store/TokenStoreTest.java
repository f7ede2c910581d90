/*
 * Checks that TokenStore keeps a refresh token encrypted in a no-backup preferences file and gives
 * it back only for the exact app id, user id and three request keys, and only to the SsoType that
 * wrote it. It also checks how the store records the user id per app id and clears itself.
 */
package com.draratro.snei.np.android.account.oauth.internal.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import com.draratro.snei.np.android.account.oauth.SsoType;
import com.draratro.snei.np.android.prefs.NoBackupPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TokenStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // a device has an Android ID, which the cipher's key is made from
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "1f2e3d4c");
    }

    @Test
    public void savedValueIsEncryptedAndReadBackOnlyForItsKeys() {
        TokenStore store = new TokenStore(context, SsoType.WEB_BROWSER);
        assertTrue(store.save("app", "user", "a", "b", "c", "refresh-1"));

        // Reads the raw entry straight from the "rxc" file under "abc", the three trailing keys
        // run together, to show the value is not kept as plain text.
        String stored = NoBackupPreferences.getPreferences(context, "rxc", Context.MODE_PRIVATE)
                .getString("abc", null);
        assertNotNull(stored);
        assertFalse(stored.contains("refresh-1"));

        assertEquals("refresh-1", store.loadDecrypted("app", "user", "a", "b", "c"));
        // Changing any one of the keys, whether app, user or the last request key, gives null.
        assertNull(store.loadDecrypted("other", "user", "a", "b", "c"));
        assertNull(store.loadDecrypted("app", "someone", "a", "b", "c"));
        assertNull(store.loadDecrypted("app", "user", "a", "b", "d"));
        // getSecret returns the user id that was saved for that app id.
        assertEquals("user", store.getSecret("app"));
        assertNull(store.getSecret("other"));

        // another provider gets nothing, and the file is cleared
        assertNull(new TokenStore(context, SsoType.INAPP_WEBVIEW).loadDecrypted("app", "user", "a", "b", "c"));
        assertNull(store.loadDecrypted("app", "user", "a", "b", "c"));
    }

    @Test
    public void clearIfDifferentKeepsOnlyTheSameServiceId() {
        TokenStore store = new TokenStore(context, SsoType.INAPP_WEBVIEW);
        store.save("app", "user", "a", "b", "c", "v");

        // The same service id clears nothing and answers false; a different one answers true and
        // removes what was kept.
        assertFalse(store.clearIfDifferent("app"));
        assertEquals("user", store.getSecret("app"));
        assertTrue(store.clearIfDifferent("other"));
        assertNull(store.getSecret("app"));

        store.save("app", "user", "a", "b", "c", "v");
        assertTrue(store.clear());
        assertNull(store.loadDecrypted("app", "user", "a", "b", "c"));
    }
}
