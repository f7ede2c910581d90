/*
 * Feeds JSON messages to the page bridge of a started StoreActivity and reads the answers that
 * come back. Each answer is a javascript:receive(...) URL recorded by the AppStart.Page shadow.
 * The setup clears that list so each test sees only answers to its own messages. The bridge also
 * owns the device ID, which it makes on the first request and keeps in default shared preferences.
 */
package com.ralverio.video.atv.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.ralverio.video.atv.AppStart;
import com.ralverio.video.atv.StoreActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppStart.Page.class)
public class JavascriptBridgeTest {
    private StoreActivity store;

    @Before
    public void startApp() throws Exception {
        store = AppStart.start(new Intent(Intent.ACTION_MAIN)).get();
        AppStart.Page.urls.clear();
    }

    @Test
    public void requestIsAnsweredWithItsIdAndPath() throws Exception {
        AppStart.send(store, "{\"type\":\"REQUEST\",\"id\":7,\"path\":\"videoplayer\",\"payload\":{}}");
        AppStart.send(store, "{\"type\":\"REQUEST\",\"id\":8,\"path\":\"nowhere\"}");
        AppStart.run(0);

        assertEquals(2, AppStart.Page.urls.size());
        String first = AppStart.Page.urls.get(0);
        assertTrue(first.startsWith("javascript:receive(") && first.endsWith(")"));
        // 19 is the length of "javascript:receive(", so this substring is the JSON argument
        // without the wrapper or the closing parenthesis.
        JSONObject response = new JSONObject(first.substring(19, first.length() - 1));
        assertEquals("RESPONSE", response.getString("type"));
        assertEquals(7, response.getInt("id"));
        assertEquals("videoplayer", response.getString("path"));
        // The unknown path still gets an answer carrying its id and path, so every well-formed
        // REQUEST is answered.
        assertTrue(AppStart.Page.urls.get(1).contains("\"id\":8,\"path\":\"nowhere\""));
    }

    @Test
    public void malformedJsonAndUnknownTypesAreDropped() throws Exception {
        AppStart.send(store, "{\"type\":\"REQUEST\",\"id\":1");
        AppStart.send(store, "{\"type\":\"RESPONSE\",\"id\":2,\"path\":\"videoplayer\"}");
        // The type match is case-sensitive: "request" is dropped just like the RESPONSE and the
        // truncated JSON.
        AppStart.send(store, "{\"type\":\"request\",\"id\":3,\"path\":\"videoplayer\"}");
        AppStart.run(0);

        assertTrue(AppStart.Page.urls.isEmpty());
    }

    @Test
    public void duidIsMadeOnceAndStored() {
        JavascriptBridge bridge = JavascriptBridge.getInstance();
        String duid = bridge.getDuid();

        assertEquals(122, duid.length());
        assertTrue(duid.startsWith("00000007005001a800000000000000" + "5a1e0c9d3b7f4e21"));
        // A second call returns the same value, and that same string is the one stored, so the ID
        // is made only once.
        assertEquals(duid, bridge.getDuid());
        assertEquals(duid, PreferenceManager.getDefaultSharedPreferences(store).getString("bluefin_duid", null));
    }
}
