/*
 * Runs once per redirect. It passes the intent's data URI, or a cancel when there is none, to
 * BrowserResponseHolder and finishes at once without showing anything.
 */
package com.draratro.snei.np.android.account.oauth;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.draratro.snei.np.android.account.oauth.response.BrowserResponseHolder;

/**
 * Receives the sign-in server's redirect (its intent filter is on the redirect URI) and sends the
 * URI to the waiting task under "MPc"; started without one, it sends a cancel.
 */
public class WebLoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        Bundle result = new Bundle();
        if (uri != null) {
            // The whole URI is passed on, query included, and is not parsed here.
            result.putString("MPc", uri.toString());
            BrowserResponseHolder.getInstance().sendSuccess(result);
        } else {
            BrowserResponseHolder.getInstance().sendError(result);
        }
        finish();
    }
}
