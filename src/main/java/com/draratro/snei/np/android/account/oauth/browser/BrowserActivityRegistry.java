/*
 * Names the two activity classes, BrowserActivity and WebLoginActivity, that the browser sign-in
 * path gives to ActivityListBase together with the SSO context.
 */
package com.draratro.snei.np.android.account.oauth.browser;

import android.app.Activity;

import com.draratro.snei.np.android.account.oauth.BrowserActivity;
import com.draratro.snei.np.android.account.oauth.WebLoginActivity;
import com.draratro.snei.np.android.account.oauth.internal.sso.ActivityListBase;
import com.draratro.snei.np.android.account.oauth.internal.util.SsoContext;

import java.util.ArrayList;
import java.util.List;

class BrowserActivityRegistry extends ActivityListBase {

    /**
     * Static and shared by every instance; the static block below fills it once when the class
     * loads.
     */
    private static final List<Class<? extends Activity>> CLASSES = new ArrayList<Class<? extends Activity>>();

    static {
        CLASSES.add(BrowserActivity.class);
        CLASSES.add(WebLoginActivity.class);
    }

    public BrowserActivityRegistry(SsoContext context) {
        super(context, CLASSES);
    }
}
