/*
 * SsoSpec and OAuthException carry it, and each session opens a TokenStore for it.
 */
package com.draratro.snei.np.android.account.oauth;

/**
 * The ways a user signs in: the account manager, the device's browser, or a WebView in the app.
 */
public enum SsoType {
    ACCOUNT_MANAGER,
    WEB_BROWSER,
    INAPP_WEBVIEW
}
