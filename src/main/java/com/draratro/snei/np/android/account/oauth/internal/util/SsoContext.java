/*
 * One shared, synchronized list of activity classes: activity lists append to it and sessions
 * search it.
 */
package com.draratro.snei.np.android.account.oauth.internal.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The activities the app's SSO handlers may launch, registered by their activity lists and found
 * by type.
 */
public class SsoContext {

    private final List<Class<? extends Activity>> activities = new ArrayList<Class<? extends Activity>>();

    public synchronized void addActivities(List<Class<? extends Activity>> classes) {
        // Duplicates are kept, and findActivity returns the earliest match.
        activities.addAll(classes);
    }

    /**
     * The first registered activity that is the given type or a subclass of it, or null.
     */
    public synchronized Class<? extends Activity> findActivity(Class<? extends Activity> type) {
        for (Class<? extends Activity> x : activities) {
            // Subclasses match: if a MyWebViewActivity that extends WebViewActivity was
            // registered, asking for WebViewActivity returns it.
            if (type.isAssignableFrom(x)) {
                return x;
            }
        }
        return null;
    }
}
