/*
 * Runs one set of sign-on scenarios for whichever flow a subclass plugs in: the subclass names the
 * token store's SsoType, builds the SsoHandler and answers the page that handler starts. setUp
 * gives the device an Android ID, empties the token store, starts a fresh SignInServer, points the
 * shared AuthManager at it, builds a host activity and opens one session whose listener records
 * each SessionState. Each test drives that session and reads its Bundle or Boolean result through
 * SignInUser, so the order is always: call, answer the page, then read the result.
 */
package com.draratro.snei.np.android.account.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.draratro.snei.np.android.account.oauth.hide.SessionState;
import com.draratro.snei.np.android.account.oauth.internal.sso.SsoHandler;
import com.draratro.snei.np.android.account.oauth.internal.sso.SsoSession;
import com.draratro.snei.np.android.account.oauth.internal.store.TokenStore;
import com.draratro.snei.np.android.account.oauth.internal.util.AuthManager;
import com.draratro.snei.np.android.account.oauth.internal.util.ErrorBundles;
import com.draratro.snei.np.android.account.oauth.internal.util.SsoContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import signin.server.SignInServer;

/**
 * The jobs of a sign-on flow against the stand-in sign-in server; each flow's test class says how
 * its handler is made and how the user answers its page.
 */
public abstract class SsoFlowTest {

    /**
     * Every sign-in sends these. CLIENT, TYPE and STATE are also three of the keys the refresh
     * token is stored under, so a call with another state such as "s2" finds nothing.
     */
    static final String CLIENT = "store", SCOPE = "video", TYPE = "code", STATE = "s1";

    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the session listener in call order; tests check its last entry, or check that it
     * stayed empty when a flow ended without signing in or out.
     */
    final List<SessionState> states = new ArrayList<SessionState>();
    final String redirect = context.getPackageName() + "://signin";
    SignInServer server;
    Activity host;
    SsoSession session;

    abstract SsoType type();

    abstract SsoHandler handler(SsoContext ssoContext);

    abstract void signInOnPage(Intent started) throws Exception;

    @Before
    public void setUp() throws Exception {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "1f2e3d4c");
        // Without this, a refresh token left over from an earlier test could let a silent sign-in
        // succeed where a test expects the page or a failure.
        TokenStore.clearPreferences(context);
        startServer();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        session = handler(new SsoContext()).openSession(context, (state, extras) -> states.add(state));
    }

    /**
     * Also called in the middle of a test, to swap in a server that knows none of the tokens
     * issued before. AuthManager is one shared instance, so each new server's base URL must be set
     * on it again.
     */
    private void startServer() throws Exception {
        server = new SignInServer("viewer@example.com");
        server.start();
        AuthManager.getInstance().setBaseUrl(server.getBaseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The page intent only exists after the prompt call, and the future settles only once the page
     * has been answered, so these three steps must run in this order.
     */
    Bundle signInOnPage() throws Exception {
        AccountManagerFuture<Bundle> future =
                session.signInWithPrompt(false, host, CLIENT, SCOPE, TYPE, redirect, STATE, null, null, null);
        signInOnPage(SignInUser.nextStarted(host));
        return SignInUser.result(future);
    }

    @Test
    public void signInWithPromptReturnsTokenAndStoresRefreshToken() throws Exception {
        Bundle result = signInOnPage();

        assertTrue(result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        assertNotNull(result.getString(AccountManager.KEY_AUTHTOKEN));
        assertEquals("viewer@example.com", result.getString(AccountManager.KEY_ACCOUNT_NAME));
        String userId = result.getString("pl1");
        assertNotNull(userId);
        assertEquals(SessionState.SignedIn, states.get(states.size() - 1));
        // The refresh token is kept under the session's app id, the user id returned under "pl1"
        // and the three request constants.
        assertNotNull(new TokenStore(context, type()).loadDecrypted(session.getAppId(), userId, CLIENT, TYPE, STATE));
    }

    @Test
    public void signInRefreshesSilentlyAndFailsWithoutStoredToken() throws Exception {
        String first = signInOnPage().getString(AccountManager.KEY_AUTHTOKEN);

        // With the same keys, the silent sign-in uses the stored refresh token, so it succeeds
        // without a page and gets a new access token.
        Bundle silent = SignInUser.result(session.signIn(CLIENT, SCOPE, TYPE, redirect, STATE, null, null, null));
        assertTrue(silent.getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        assertNotEquals(first, silent.getString(AccountManager.KEY_AUTHTOKEN));

        // Only the state differs ("s2" instead of STATE), so no stored token matches and the call
        // fails with a "9qz" code instead of opening a page.
        Bundle none = SignInUser.result(session.signIn(CLIENT, SCOPE, TYPE, redirect, "s2", null, null, null));
        assertEquals(-2146435071, none.getInt("9qz"));
        assertFalse(none.getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
    }

    @Test
    public void refusedRefreshTokenFallsBackToThePage() throws Exception {
        signInOnPage();
        server.stop();
        startServer();

        // the new server did not issue the stored refresh token
        Bundle result = signInOnPage();
        assertTrue(result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
    }

    @Test
    public void unreadableTokenAnswerIsNotRecoveredThroughThePage() throws Exception {
        signInOnPage();
        // nothing is served under this base URL, so its answers are not JSON
        AuthManager.getInstance().setBaseUrl(server.getBaseUrl() + "/missing");

        Bundle result = SignInUser.result(session.signIn(CLIENT, SCOPE, TYPE, redirect, STATE, null, null, null));
        // This "9qz" code differs from the one for a missing token, because here a refresh request
        // was made but its answer could not be read.
        assertEquals(-2147287040 | 2, result.getInt("9qz"));
        assertFalse(result.containsKey("intent"));
    }

    @Test
    public void signOutClearsTheAccount() throws Exception {
        String userId = signInOnPage().getString("pl1");

        AccountManagerFuture<Boolean> future = session.signOut(host, CLIENT, redirect, null, null);
        signInOnPage(SignInUser.nextStarted(host));
        assertTrue(SignInUser.result(future));
        assertEquals(SessionState.SignedOut, states.get(states.size() - 1));
        assertNull(new TokenStore(context, type()).loadDecrypted(session.getAppId(), userId, CLIENT, TYPE, STATE));
        assertFalse(session.isAccountValid(userId));
    }

    @Test
    public void leavingThePageEndsAsCancel() throws Exception {
        AccountManagerFuture<Bundle> future =
                session.signInWithPrompt(true, host, CLIENT, SCOPE, TYPE, redirect, STATE, null, null, null);
        SignInUser.leave(SignInUser.nextStarted(host));

        Bundle result = SignInUser.result(future);
        assertEquals(-2147282870, result.getInt("9qz"));
        // Cancelling reports no SessionState at all.
        assertTrue(states.isEmpty());
    }

    @Test
    public void emptyArgumentsAreRefused() throws Exception {
        Bundle result = SignInUser.result(
                session.signInWithPrompt(false, host, "", SCOPE, TYPE, redirect, STATE, null, null, null));
        assertEquals(ErrorBundles.INVALID_ARGUMENT, result.getInt("9qz"));
        // An empty redirect makes sign-out answer false rather than returning an error Bundle.
        assertFalse(SignInUser.result(session.signOut(host, CLIENT, "", null, null)));
        assertTrue(states.isEmpty());
    }
}
