/*
 * Disposed and Invalidated make SsoTask refuse calls, and a session starts SignedOut.
 */
package com.draratro.snei.np.android.account.oauth.hide;

/**
 * The state of an SSO session.
 */
public enum SessionState {
    Disposed,
    Invalidated,
    SignedOut,
    SignedIn
}
