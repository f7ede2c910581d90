/*
 * Gates session creation. openSession asks the subclass whether its type is usable, checks each
 * required permission against this process, and only then has the subclass build a session with
 * this handler as its only handler. A failed check logs a warning and returns null instead of
 * throwing, though checkAvailability may still throw. The handler's activity list supplies the
 * SsoContext that sessions find their activities in.
 */
package com.draratro.snei.np.android.account.oauth.internal.sso;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import com.draratro.snei.np.android.account.oauth.ApkException;
import com.draratro.snei.np.android.account.oauth.OAuthException;
import com.draratro.snei.np.android.account.oauth.internal.util.SsoContext;
import com.draratro.snei.np.android.common.Logger;

import java.util.Collections;
import java.util.List;

/**
 * One way of signing in (an SSO type). The app creates it with its spec and opens sessions
 * through openSession.
 */
public abstract class SsoHandler {

    private static final String TAG = SsoHandler.class.getSimpleName();

    private final SsoSpec spec;
    private final ActivityListBase activities;

    /**
     * @param activities the activities this type launches, or null when it launches none
     */
    protected SsoHandler(SsoSpec spec, ActivityListBase activities) {
        this.spec = spec;
        this.activities = activities;
    }

    public SsoSpec getSpec() {
        return spec;
    }

    SsoContext getSsoContext() {
        // Null when the handler has no activity list; SsoTask keeps whatever this returns.
        return activities != null ? activities.getContext() : null;
    }

    public boolean isAccountManagerBased() {
        return false;
    }

    public boolean isSilentLoginSupported() {
        return true;
    }

    protected abstract boolean checkAvailability(Context context) throws OAuthException, ApkException;

    protected String[] getRequiredPermissions(Context context) {
        // None by default, so openSession's permission loop does nothing.
        return new String[0];
    }

    /**
     * @param handlers the handlers of the session; the first is the one that opens it
     */
    protected abstract SsoSession createSession(Context context, List<SsoHandler> handlers, int flags,
            SsoCallback callback);

    /**
     * Opens a session when this SSO type is available and its permissions are granted; else
     * returns null.
     */
    public SsoSession openSession(Context context, SsoCallback callback)
            throws OAuthException, ApkException {
        if (!checkAvailability(context)) {
            Logger.warn(TAG, "Not available. (type=%s)", spec.getType());
            return null;
        }
        for (String permission : getRequiredPermissions(context)) {
            // Checks this process's own pid and uid; the first missing permission ends the loop.
            if (context.checkPermission(permission, Process.myPid(), Process.myUid())
                    != PackageManager.PERMISSION_GRANTED) {
                Logger.warn(TAG, "Permission not granted. (type=%s, permission=%s)", spec.getType(), permission);
                return null;
            }
        }
        // Flags are 0 and the list has one element; SsoTask takes its type and SsoContext from
        // element 0.
        return createSession(context, Collections.<SsoHandler>singletonList(this), 0, callback);
    }
}
