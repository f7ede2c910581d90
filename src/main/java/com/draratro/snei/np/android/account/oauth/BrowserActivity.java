/*
 * Launches the browser once and then waits. When the user comes back without the redirect, the
 * activity finishes, and onDestroy reports a cancel through BrowserResponseHolder.
 */
package com.draratro.snei.np.android.account.oauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.draratro.snei.np.android.account.oauth.response.BrowserResponseHolder;

/**
 * Opens the sign-in page ("GnH") in the device's browser. The redirect comes back to
 * WebLoginActivity; coming back here without it, or leaving, sends a cancel.
 */
public class BrowserActivity extends Activity {

    /**
     * Lives only as long as this instance. Any onResume after the first finishes the activity, as
     * when the user returns from the browser without signing in.
     */
    private boolean browserOpened = false;

    @Override
    protected void onResume() {
        super.onResume();
        if (!browserOpened) {
            browserOpened = true;
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent().getStringExtra("GnH"))));
                // Returning keeps the activity open under the browser, so its next resume can be
                // seen.
                return;
            } catch (ActivityNotFoundException e) {
                // no browser: a cancel
            }
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // does nothing once the redirect was sent
        BrowserResponseHolder.getInstance().sendError(new Bundle());
        super.onDestroy();
    }
}
