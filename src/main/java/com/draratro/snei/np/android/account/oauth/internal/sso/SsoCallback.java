/*
 * TaskContext.updateState calls it after setting the new state, so getState already returns that
 * state.
 */
package com.draratro.snei.np.android.account.oauth.internal.sso;

import android.os.Bundle;

import com.draratro.snei.np.android.account.oauth.hide.SessionState;

/**
 * Told of a session's state changes; called on the session's task thread.
 */
public interface SsoCallback {
    void onStateChanged(SessionState state, Bundle extras);
}
