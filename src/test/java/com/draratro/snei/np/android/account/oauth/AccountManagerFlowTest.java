/*
 * Tests the account-manager sign-on against AccountApp. open builds a session for a given
 * capability and records every SessionState it reports. Each test installs the app with chosen
 * version numbers, optionally adds an account with a token, then signs in or out and checks the
 * result bundle, the states and what is left in AccountManager. Results are collected with
 * SignInUser.result, which runs the main looper while the session's task works.
 */
package com.draratro.snei.np.android.account.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.draratro.snei.np.android.account.oauth.hide.SessionState;
import com.draratro.snei.np.android.account.oauth.internal.sso.SsoSession;
import com.draratro.snei.np.android.account.oauth.internal.sso.SsoSpec;
import com.draratro.snei.np.android.account.oauth.sso.accountmanager.AccountManagerSso;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The account-manager sign-on, with the account app stood in by Robolectric (AccountApp).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountManagerFlowTest {

    /**
     * STATE doubles as the token type AccountApp caches the token under, and the sign-in finds
     * that token.
     */
    static final String CLIENT = "store", SCOPE = "video", TYPE = "code", STATE = "s1";

    final Context context = RuntimeEnvironment.getApplication();
    final List<SessionState> states = new ArrayList<SessionState>();
    final String redirect = context.getPackageName() + "://signin";
    /**
     * A resumed activity for the prompt and sign-out calls to start pages from.
     */
    final Activity host = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Returns null when the SDK finds no usable account app, as the first assertions show.
     */
    SsoSession open(int capability) throws Exception {
        return new AccountManagerSso(context, new SsoSpec(SsoType.ACCOUNT_MANAGER, capability))
                .openSession(context, (state, extras) -> states.add(state));
    }

    Bundle signInWithPrompt(SsoSession session) throws Exception {
        return SignInUser.result(
                session.signInWithPrompt(false, host, CLIENT, SCOPE, TYPE, redirect, STATE, null, null, null));
    }

    @Test
    public void availabilityFollowsTheInstalledAccountApp() throws Exception {
        // No app, then an app without meta-data, then protocol 2: none of them gives a session.
        assertNull(open(1));
        AccountApp.install(context, "2.4", null, null);
        assertNull(open(1));
        AccountApp.install(context, "3.0", 2, 3);
        assertNull(open(1));

        AccountApp.install(context, "3.0", 3, 3);
        assertNotNull(open(3));
        assertThrows(OAuthException.class, () -> open(4));
        // below 3 on Android 6.0 and later, whatever the spec asks
        AccountApp.install(context, "3.1", 3, 2);
        assertThrows(OAuthException.class, () -> open(1));
        AccountApp.install(context, "3.1", 3, null);
        // A missing capability key is an ApkException rather than an OAuthException.
        assertThrows(ApkException.class, () -> open(1));
    }

    @Test
    public void signInWithPromptReturnsTheTokenBundle() throws Exception {
        AccountApp.install(context, "3.0", 3, 3);
        AccountApp.addAccount(context, "viewer@example.com", STATE, "t0k3n");

        Bundle result = signInWithPrompt(open(3));
        assertTrue(result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        assertEquals("t0k3n", result.getString(AccountManager.KEY_AUTHTOKEN));
        assertEquals("viewer@example.com", result.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals(AccountApp.TYPE, result.getString(AccountManager.KEY_ACCOUNT_TYPE));
        // A prompted sign-in that finds a cached token reports SignedIn exactly once.
        assertEquals(Collections.singletonList(SessionState.SignedIn), states);
    }

    @Test
    public void accountAppNeedingTheUserIsAnErrorBundleWhenSilent() throws Exception {
        AccountApp.install(context, "3.0", 3, 3);
        AccountApp.addAccount(context, "viewer@example.com", STATE, "t0k3n");
        SsoSession session = open(3);
        signInWithPrompt(session);
        // the account app dropped its token: it answers with the intent of its sign-in page
        AccountManager.get(context).invalidateAuthToken(AccountApp.TYPE, "t0k3n");

        Bundle result = SignInUser.result(session.signIn(CLIENT, SCOPE, TYPE, redirect, STATE, null, null, null));
        assertFalse(result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        // Alongside the false result and the fixed value under "9qz", the bundle carries the
        // intent of the account app's sign-in page.
        assertEquals(-2131755004, result.getInt("9qz"));
        assertNotNull(result.getParcelable(AccountManager.KEY_INTENT));
    }

    @Test
    public void signOutClearsTheAccount() throws Exception {
        AccountApp.install(context, "3.0", 3, 3);
        Account account = AccountApp.addAccount(context, "viewer@example.com", STATE, "t0k3n");
        SsoSession session = open(3);
        signInWithPrompt(session);
        assertTrue(session.isAccountValid("viewer@example.com"));

        // Sign-out returns true, leaves SignedOut as the last state and removes the token cached
        // for STATE.
        assertTrue(SignInUser.result(session.signOut(host, CLIENT, redirect, null, null)));
        assertEquals(SessionState.SignedOut, states.get(states.size() - 1));
        assertFalse(session.isAccountValid("viewer@example.com"));
        assertNull(AccountManager.get(context).peekAuthToken(account, STATE));
    }
}
