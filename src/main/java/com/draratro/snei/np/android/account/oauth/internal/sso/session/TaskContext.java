/*
 * Shared between a session and its tasks. The state is volatile, so a change made on the task
 * thread is seen by callers that check it.
 */
package com.draratro.snei.np.android.account.oauth.internal.sso.session;

import android.os.Bundle;

import com.draratro.snei.np.android.account.oauth.hide.SessionState;
import com.draratro.snei.np.android.account.oauth.internal.sso.SsoCallback;

/**
 * A session's state, handed to each of its tasks; a change is told to the session's callback.
 */
public class TaskContext {

    private final SsoCallback callback;
    private volatile SessionState state;

    public TaskContext(SessionState state, SsoCallback callback) {
        this.state = state;
        this.callback = callback;
    }

    public SessionState getState() {
        return state;
    }

    public void updateState(SessionState state, Bundle extras) {
        // The state is set first, so a callback that reads getState sees the new value. A null
        // callback skips notification.
        this.state = state;
        if (callback != null) {
            callback.onStateChanged(state, extras);
        }
    }
}
