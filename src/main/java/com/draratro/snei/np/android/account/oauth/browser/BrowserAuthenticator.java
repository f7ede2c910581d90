/*
 * Runs OAuth sign-in and sign-out through a browser activity. Each public call first runs
 * verifySession on the caller's thread, then wraps its work in an anonymous BrowserTask given to
 * submitTask. That task supplies prepare checks (readiness, handle state, arguments), a perform
 * step, and success and failure hooks that shape what the returned future yields. signIn only
 * trades a stored refresh token for a new token. signInWithPrompt tries that silently first and
 * otherwise opens the browser, reads the auth code from its redirect, exchanges it, and saves the
 * account and refresh token. signOut opens the browser only when an account is stored, then clears
 * the stored account, the token store and the session state.
 */
package com.draratro.snei.np.android.account.oauth.browser;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.draratro.snei.np.android.account.error.ErrorMapper;
import com.draratro.snei.np.android.account.error.ErrorKind;
import com.draratro.snei.np.android.account.oauth.BrowserActivity;
import com.draratro.snei.np.android.account.oauth.OAuthException;
import com.draratro.snei.np.android.account.oauth.internal.sso.SsoHandler;
import com.draratro.snei.np.android.account.oauth.internal.sso.SsoTask;
import com.draratro.snei.np.android.account.oauth.internal.sso.SsoCallback;
import com.draratro.snei.np.android.account.oauth.internal.sso.session.TaskContext;
import com.draratro.snei.np.android.account.oauth.internal.util.ErrorBundles;
import com.draratro.snei.np.android.account.oauth.internal.util.AuthManager;
import com.draratro.snei.np.android.account.oauth.hide.SessionState;
import com.draratro.snei.np.android.common.oauth.model.AuthRequestParams;
import com.draratro.snei.np.android.common.oauth.model.ParsedResponse;
import com.draratro.snei.np.android.common.oauth.model.ResponseParser;
import com.draratro.snei.np.android.common.oauth.model.TokenResult;
import com.draratro.snei.np.android.common.oauth.api.AccountInfo;
import com.draratro.snei.np.android.common.oauth.api.AuthApi;
import com.draratro.snei.np.android.common.oauth.api.RequestOptions;
import com.draratro.snei.np.android.common.oauth.error.CancelException;
import com.draratro.snei.np.android.common.oauth.error.ErrorCodeException;
import com.draratro.snei.np.android.common.oauth.error.ResponseParseException;
import com.draratro.snei.np.android.common.oauth.error.AuthException;
import com.draratro.snei.np.android.common.oauth.error.RecoverableAuthException;
import com.draratro.snei.np.android.common.oauth.error.ResultCodeException;

import java.net.HttpURLConnection;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class BrowserAuthenticator extends SsoTask {

    /**
     * Set once in the constructor and never null afterwards, because construction throws
     * otherwise.
     */
    private final Class<? extends Activity> browserActivity;

    public BrowserAuthenticator(
            Context context,
            List<SsoHandler> providers,
            int flags,
            SsoCallback callback) {
        super(context, providers, flags, callback);
        // findActivity looks up, in the SSO context, the class registered for BrowserActivity. A
        // null result means none is listed, and no authenticator is built.
        browserActivity = getSsoContext().findActivity(BrowserActivity.class);
        if (browserActivity == null) {
            throw new IllegalStateException("BrowserActivity is not found.");
        }
    }

    /**
     * buildErrorBundle puts this ACTION_VIEW intent under "intent" in recoverable error bundles,
     * so the sign-in URI can be opened again.
     */
    private static Intent createViewIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        return intent;
    }

    /**
     * Packs a successful result into AccountManager-style keys (booleanResult, authAccount,
     * accountType, authtoken), plus short keys for expiry, device id and user id and an optional
     * extra. accountType is a fixed string, and booleanResult is always true, which onSignInResult
     * reads to move the handle to SignedIn.
     */
    private Bundle buildResultBundle(TokenResult token, AccountInfo account) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("booleanResult", true);
        bundle.putString("authAccount", account.accountName);
        bundle.putString("accountType", "com.draratro.snei.np.android.account");
        bundle.putString("authtoken", token.token);
        bundle.putLong("SRQ", token.expiry);
        bundle.putString("dfg", token.deviceId);
        // The extra value is written only when it is non-empty, so a reader must treat a missing
        // key as having no extra.
        if (!TextUtils.isEmpty(token.extra)) {
            bundle.putString("V4e", token.extra);
        }
        bundle.putString("pl1", account.userId);
        return bundle;
    }

    /**
     * Turns the browser activity's response bundle into an auth code. A null bundle counts as a
     * cancel. Otherwise the redirect URI stored under "MPc" is parsed, validated against status
     * 302, and its code is returned.
     */
    protected static String extractAuthCode(Bundle result)
            throws OperationCanceledException, ErrorCodeException, ResultCodeException {
        try {
            if (result == null) {
                throw new OperationCanceledException();
            }

            String redirectUri = result.getString("MPc");
            ParsedResponse response = ResponseParser.parseResponse(Uri.parse(redirectUri));
            String authCode;

            // 302 is the expected status. A ResultCodeException from parsing or validation reaches
            // the outer catch, not the inner one.
            ResponseParser.validate(response, HttpURLConnection.HTTP_MOVED_TEMP);
            // An empty code and a malformed response both surface as the same
            // ErrorCodeException(302, 2).
            try {
                authCode = response.getAuthCode();
                if (TextUtils.isEmpty(authCode)) {
                    throw new ErrorCodeException(HttpURLConnection.HTTP_MOVED_TEMP, 2);
                }
            } catch (ResponseParseException e) {
                throw new ErrorCodeException(HttpURLConnection.HTTP_MOVED_TEMP, 2, e);
            }

            return authCode;
        } catch (ResultCodeException e) {
            int errorCode = e.getErrorCode();
            int mapping = ErrorMapper.mapError(-2147287040, errorCode);
            if (mapping == -2147282870) {
                throw new OperationCanceledException();
            }
            throw e;
        }
    }

    /**
     * Turns any failure into an error bundle through ErrorBundles. When the error kind read from
     * the "9qz" code is recoverable, it adds an ACTION_VIEW intent for the sign-in URI under
     * "intent".
     */
    private static Bundle buildErrorBundle(TaskContext taskContext, Exception e, Uri uri) {

        Bundle result = ErrorBundles.fromException(e);
        ErrorKind kind = ErrorKind.fromCode(result.getInt("9qz"));
        if (kind.isRecoverable()) {
            result.putParcelable("intent", createViewIntent(uri));
        }
        return result;
    }

    /**
     * signInWithPrompt uses this to decide whether to fall back to the browser. Any exception
     * while building or reading the bundle counts as not recoverable, so the caller rethrows the
     * original error.
     */
    private static boolean isRecoverableError(RecoverableAuthException e) {
        try {
            Bundle bundle = ErrorBundles.fromException(e);
            ErrorKind kind = ErrorKind.fromCode(bundle.getInt("9qz"));
            return kind.isRecoverable();
        } catch (Exception ex) {
            return false;
        }
    }

    private Class<? extends Activity> getBrowserActivity() {
        return browserActivity;
    }

    @Override
    public AccountManagerFuture<Boolean> signOut(
            final Activity activity,
            final String clientId,
            final String redirectUri,
            AccountManagerCallback<Boolean> callback,
            Handler handler) throws OAuthException {

        // Runs before any task is created, so a failure here is thrown from signOut itself rather
        // than delivered through the future.
        verifySession();

        final String appId = getAppId();

        return submitTask(new BrowserTask<Boolean>(
                getContext(),
                callback,
                resolveHandler(handler)) {

            @Override
            protected void prepare(TaskContext handle) throws AuthException {
                AuthManager.getInstance().checkReady();
                // Disposed and Invalidated handles are rejected. SignedOut is allowed here, unlike
                // in signIn.
                switch (handle.getState()) {
                    case Disposed:
                    case Invalidated:
                        throw new IllegalStateException(handle.getState().name());
                }
                // Both clientId and redirectUri are required.
                if (TextUtils.isEmpty(clientId) || TextUtils.isEmpty(redirectUri)) {
                    throw new IllegalArgumentException();
                }
            }

            // Returns true after launching the browser when an account id is stored, and false
            // when none is. Either way handleSuccess then clears local state.
            protected Boolean doSignOut(TaskContext handle)
                    throws OperationCanceledException, AuthException {

                final String accountId = getStoredAccount();

                if (!TextUtils.isEmpty(accountId)) {
                    // An activity is needed only when a browser must be opened, so a null activity
                    // is accepted when no account is stored.
                    if (activity == null) {
                        throw new AuthException(-2131755004);
                    }

                    // For sign-out, scope and response type are null; only the client id and
                    // redirect URI go into the request.
                    AuthRequestParams params = new AuthRequestParams(clientId, null, redirectUri, null);
                    RequestOptions options = new RequestOptions();
                    options.setRedirectUri(getRedirectUri());

                    // Inside the anonymous task, hashCode() is the task's own, so its string form
                    // is the last argument to buildAuthUri.
                    Uri uri = AuthApi.buildAuthUri(
                            appId,
                            params,
                            options,
                            String.valueOf(hashCode()));

                    // The response bundle is not read. A cancel or error code from the browser is
                    // thrown by launchBrowser instead of returning.
                    launchBrowser(activity, getBrowserActivity(), uri);

                    return true;
                } else {
                    return false;
                }
            }

            // Runs after success whether result is true or false, so the stored account, token
            // store and handle state are reset even when no account was stored.
            protected Boolean finishSignOut(TaskContext handle, Boolean result) {
                setStoredAccount(null);
                getTokenStore().clear();
                handle.updateState(SessionState.SignedOut, null);
                return result;
            }

            protected Boolean onSignOutFailure(
                    TaskContext handle,
                    Exception e) {
                // An IllegalArgumentException gives false and leaves local state untouched. Any
                // other failure clears local state first; CancelException then counts as a
                // plain false, and everything else is rethrown.
                if (e instanceof IllegalArgumentException) {
                    return false;
                } else {
                    setStoredAccount(null);
                    getTokenStore().clear();
                    handle.updateState(SessionState.SignedOut, null);

                    if (e instanceof CancelException) {
                        return false;
                    } else {
                        // The throw keyword is never reached, because rethrow always throws; it
                        // lets this method end without a return value.
                        throw rethrow(e);
                    }
                }
            }

            @Override
            protected Boolean perform(TaskContext handle)
                    throws OperationCanceledException, AuthException {
                return doSignOut(handle);
            }

            @Override
            protected Boolean handleSuccess(TaskContext handle, Boolean success) {
                return finishSignOut(handle, success);
            }

            @Override
            protected Boolean handleFailure(TaskContext handle, Exception e) {
                return onSignOutFailure(handle, e);
            }

            // Rethrows a checked exception without declaring it.
            @SuppressWarnings("unchecked")
            private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                // T is inferred as RuntimeException at the call site, so the unchecked cast lets
                // the original checked exception pass unchanged.
                throw (T) thrown;
            }
        });
    }

    @Override
    public AccountManagerFuture<Bundle> signIn(
            final String clientId,
            final String scope,
            final String responseType,
            final String redirectUri,
            final String state,
            Bundle extras,
            AccountManagerCallback<Bundle> callback,
            Handler handler) throws OAuthException {

        verifySession();

        final String appId = getAppId();
        // params and options are built once on the caller's thread and shared by the URI below and
        // the task. The state argument is set as the token type.
        final AuthRequestParams params = new AuthRequestParams(clientId, scope, redirectUri, responseType);
        final RequestOptions options = new RequestOptions();

        options.setTokenType(state);
        options.setRedirectUri(getRedirectUri());
        options.setExtras(extras);

        // This hashCode is the authenticator's, not the task's. In signIn the URI is used only in
        // error bundles, because this path never opens the browser.
        final Uri uri = AuthApi.buildCodeUri(
                appId,
                "code",
                params,
                options,
                String.valueOf(hashCode()));

        return submitTask(new BrowserTask<Bundle>(
                getContext(),
                callback,
                resolveHandler(handler)) {

            @Override
            protected void prepare(TaskContext handle) throws AuthException {
                AuthManager.getInstance().checkReady();
                // Unlike signInWithPrompt, a SignedOut handle cannot be signed in.
                switch (handle.getState()) {
                    case Disposed:
                    case Invalidated:
                    case SignedOut:
                        throw new IllegalStateException(handle.getState().name());
                }
                if (!params.isValid()) {
                    throw new IllegalArgumentException();
                }
                // state is also part of the token-store lookup key, so an empty state is rejected
                // before any lookup.
                if (TextUtils.isEmpty(state)) {
                    throw new IllegalArgumentException();
                }
            }

            // Refresh only. It loads the refresh token stored under app id, stored account, client
            // id, response type and state, and exchanges it for a new token. Nothing is saved back
            // and the handle state is not changed.
            protected Bundle doAuthorize(TaskContext handle) throws AuthException, RecoverableAuthException {
                final String userId = getStoredAccount();
                final String refreshToken = getTokenStore().loadDecrypted(
                        appId,
                        userId,
                        clientId,
                        responseType,
                        state);
                // This local redirectUri comes from the base class and hides the caller's
                // redirectUri parameter within this method.
                final String redirectUri = getRedirectUri();
                if (TextUtils.isEmpty(refreshToken)) {
                    // Without a stored refresh token the call fails with this fixed error code; it
                    // does not fall back to the browser.
                    throw new AuthException(-2146435071);
                } else {
                    TokenResult token = AuthApi.requestToken(
                            appId,
                            params,
                            options,
                            redirectUri,
                            refreshToken);
                    AccountInfo account;
                    try {
                        account = AuthApi.fetchAccount(appId, params, token.token);
                    } catch (NoSuchAlgorithmException e) {
                        throw new AuthException(-2146566143, e);
                    }

                    return buildResultBundle(token, account);
                }
            }

            protected Bundle onAuthorizeFailure(TaskContext handle, Exception e) {
                return buildErrorBundle(handle, e, uri);
            }

            @Override
            protected Bundle perform(TaskContext handle)
                    throws AuthException, RecoverableAuthException {
                return doAuthorize(handle);
            }

            @Override
            protected Bundle handleSuccess(TaskContext handle, Bundle result) {
                return handleResult(handle, result);
            }

            // The bundle passes through unchanged; unlike signInWithPrompt, this path does not
            // move the handle to SignedIn.
            protected Bundle handleResult(TaskContext handle, Bundle result) {
                return result;
            }

            @Override
            protected Bundle handleFailure(TaskContext handle, Exception e) {
                return onAuthorizeFailure(handle, e);
            }
        });
    }

    @Override
    public AccountManagerFuture<Bundle> signInWithPrompt(
            final boolean uiRequested,
            final Activity activity,
            final String clientId,
            final String scope,
            final String responseType,
            final String redirectUri,
            final String state,
            final Bundle extras,
            AccountManagerCallback<Bundle> callback,
            Handler handler) throws OAuthException {

        verifySession();

        final String appId = getAppId();
        final AuthRequestParams params = new AuthRequestParams(clientId, scope, redirectUri, responseType);
        final RequestOptions options = new RequestOptions();

        options.setTokenType(state);
        options.setRedirectUri(getRedirectUri());
        options.setExtras(extras);

        final Uri uri = AuthApi.buildCodeUri(
                appId,
                "code",
                params,
                options,
                String.valueOf(hashCode()));

        return submitTask(new BrowserTask<Bundle>(
                getContext(),
                callback,
                resolveHandler(handler)) {

            @Override
            protected void prepare(TaskContext handle) throws AuthException {
                AuthManager.getInstance().checkReady();
                // Only Disposed and Invalidated are rejected, so a SignedOut handle can sign in
                // again through this path.
                switch (handle.getState()) {
                    case Disposed:
                    case Invalidated:
                        throw new IllegalStateException(handle.getState().name());
                }
                if (!params.isValid()) {
                    throw new IllegalArgumentException();
                }
                if (TextUtils.isEmpty(state)) {
                    throw new IllegalArgumentException();
                }
            }

            protected Bundle doSignIn(
                    TaskContext handle) throws OperationCanceledException, AuthException, RecoverableAuthException {

                // The user id for the token lookup comes from getSecret, not from
                // getStoredAccount as in signIn.
                final String userId = getTokenStore().getSecret(appId);
                // The lookup key is app id, the id from getSecret, client id, response type and
                // state; a missing token skips the refresh attempt.
                final String refreshToken = getTokenStore().loadDecrypted(appId, userId, clientId, responseType, state);
                final String redirectUri = getRedirectUri();

                // tokens stays null unless the refresh succeeds, and null is what sends the flow
                // to the browser below.
                TokenResult tokens = null;

                // The silent path runs only when UI is not requested and a stored token exists. A
                // recoverable RecoverableAuthException falls through to the browser; any other is
                // rethrown.
                if (!uiRequested && !TextUtils.isEmpty(refreshToken)) {
                    try {
                        tokens = AuthApi.requestToken(
                                appId,
                                params,
                                options,
                                redirectUri,
                                refreshToken);
                    } catch (RecoverableAuthException e) {
                        // Only errors that isRecoverableError accepts are swallowed, leaving
                        // tokens null; any other error ends the call.
                        if (!isRecoverableError(e)) {
                            throw e;
                        }
                    }
                }
                if (tokens == null) {
                    // The activity is checked only when the browser is needed, so a refresh that
                    // succeeds works with a null activity.
                    if (activity == null) {
                        throw new AuthException(-2131755004);
                    }

                    // Blocks the calling thread until the browser activity reports back. A cancel
                    // or a non-zero error code surfaces as OperationCanceledException or
                    // AuthException.
                    Bundle result = launchBrowser(activity, getBrowserActivity(), uri);

                    // A null result becomes OperationCanceledException here, and some mapped
                    // result codes become a cancel as well.
                    String authCode = extractAuthCode(result);
                    tokens = AuthApi.exchangeCode(
                            appId,
                            params,
                            options,
                            redirectUri,
                            authCode);
                }

                AccountInfo account;
                try {
                    // Runs for both the refresh and the browser path, using the new access token.
                    account = AuthApi.fetchAccount(appId, params, tokens.token);
                } catch (NoSuchAlgorithmException e) {
                    throw new AuthException(-2146566143, e);
                }

                // The account id and the new refresh token are saved before returning, so a later
                // signIn with the same client id, response type and state can refresh without the
                // browser.
                setStoredAccount(account.userId);

                getTokenStore().save(
                        appId,
                        account.userId,
                        clientId,
                        responseType,
                        state,
                        tokens.refreshToken);

                return buildResultBundle(tokens, account);
            }

            // Moves the handle to SignedIn only when booleanResult is true, which
            // buildResultBundle always sets.
            protected Bundle onSignInResult(TaskContext handle, Bundle result) {
                if (result.getBoolean("booleanResult")) {
                    handle.updateState(SessionState.SignedIn, null);
                }
                return result;
            }

            protected Bundle onSignInFailure(TaskContext handle, Exception e) {
                return buildErrorBundle(handle, e, uri);
            }

            @Override
            protected Bundle perform(TaskContext handle)
                    throws OperationCanceledException, AuthException, RecoverableAuthException {
                return doSignIn(handle);
            }

            @Override
            protected Bundle handleSuccess(TaskContext handle, Bundle result) {
                return onSignInResult(handle, result);
            }

            @Override
            protected Bundle handleFailure(TaskContext handle, Exception e) {
                return onSignInFailure(handle, e);
            }
        });
    }

    /**
     * This override and getAppId below only defer to the base class.
     */
    @Override
    public boolean isAccountValid(String accountName) {
        return super.isAccountValid(accountName);
    }

    @Override
    public String getAppId() {
        return super.getAppId();
    }
}
