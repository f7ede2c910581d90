/*
 * Names the activity classes the in-app WebView sign-in needs, here only WebViewActivity. It hands
 * a static list, filled once in the static block and shared by every instance, to ActivityListBase
 * together with the SSO context.
 */
package com.draratro.snei.np.android.account.oauth.sso.inappwebview;

import android.app.Activity;

import com.draratro.snei.np.android.account.oauth.WebViewActivity;
import com.draratro.snei.np.android.account.oauth.internal.sso.ActivityListBase;
import com.draratro.snei.np.android.account.oauth.internal.util.SsoContext;

import java.util.ArrayList;
import java.util.List;

final class ActivityRegistry extends ActivityListBase {

    private static final List<Class<? extends Activity>> ACTIVITY_CLASSES =
                                                            new ArrayList<Class<? extends Activity>>();
    static {
        ACTIVITY_CLASSES.add(WebViewActivity.class);
    }

    public ActivityRegistry(SsoContext context) {
        super(context, ACTIVITY_CLASSES);
    }
}
