/*
 * Keeps the running Application in a static field so code without a context can reach one, and
 * reads the user's privacy choice from the default preferences.
 */
package com.ralverio.video.atv;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The application: gives the running context to the classes that have none of their own.
 */
public class PSVideoApp extends Application {
    /** The key under which the user's privacy choice is kept in the default preferences. */
    public static final String PREF_PRIVACY_OPT_IN = "privacy_opt_in";

    private static PSVideoApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Before onCreate has run, getAppContext returns null.
        instance = this;
    }

    public static Context getAppContext() {
        return instance;
    }

    public boolean isPrivacyOptedIn() {
        // A choice never saved counts as not opted in.
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PREF_PRIVACY_OPT_IN, false);
    }
}
