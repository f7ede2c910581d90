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
import com.draratro.snei.np.android.account.error.ErrorPolicy;
import com.draratro.snei.np.android.account.oauth.BrowserActivity;
import com.draratro.snei.np.android.account.oauth.OAuthException;
import com.draratro.snei.np.android.account.oauth.internal.sso.SsoHandler;
import com.draratro.snei.np.android.account.oauth.internal.sso.SsoTask;
import com.draratro.snei.np.android.account.oauth.internal.sso.SsoCallback;
import com.draratro.snei.np.android.account.oauth.internal.sso.session.SessionHandle;
import com.draratro.snei.np.android.account.oauth.internal.common.ErrorBundles;
import com.draratro.snei.np.android.account.oauth.internal.common.SdkConfig;
import com.draratro.snei.np.android.account.oauth.hide.AccountState;
import com.draratro.snei.np.android.common.auth.model.AuthParams;
import com.draratro.snei.np.android.common.auth.model.AuthResponse;
import com.draratro.snei.np.android.common.auth.model.ResponseParser;
import com.draratro.snei.np.android.common.auth.model.TokenResponse;
import com.draratro.snei.np.android.common.auth.client.AccountInfo;
import com.draratro.snei.np.android.common.auth.client.AuthClient;
import com.draratro.snei.np.android.common.auth.client.RequestOptions;
import com.draratro.snei.np.android.common.auth.exception.AuthRequiredException;
import com.draratro.snei.np.android.common.auth.exception.AuthResponseException;
import com.draratro.snei.np.android.common.auth.exception.MalformedResponseException;
import com.draratro.snei.np.android.common.auth.exception.RequestFailedException;
import com.draratro.snei.np.android.common.auth.exception.ResponseException;
import com.draratro.snei.np.android.common.auth.exception.ServerErrorException;

import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * Browser-based SSO session. Each public call checks state, then runs a BrowserTask: prepare
 * validates input, perform does the network and browser work, and handleSuccess or handleFailure
 * turn the outcome into the returned value.
 */
public class BrowserAuthenticator extends SsoTask {

    private final Class<? extends Activity> browserActivity;

    public BrowserAuthenticator(
            Context context,
            List<SsoHandler> providers,
            int flags,
            SsoCallback callback) {
        super(context, providers, flags, callback);
        // Construction fails when no registered activity matches BrowserActivity, so later
        // launchBrowser calls always get a non-null component.
        browserActivity = getActivityRegistry().findActivity(BrowserActivity.class);
        if (browserActivity == null) {
            throw new IllegalStateException("BrowserActivity is not found.");
        }
    }

    private static Intent createViewIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        return intent;
    }

    /**
     * "booleanResult" is always true here; onSignInResult relies on it to move the handle to
     * SignedIn. "V4e" is present only when token.extra is non-empty, so readers must treat it as
     * optional.
     */
    private Bundle buildResultBundle(TokenResponse token, AccountInfo account) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("booleanResult", true);
        bundle.putString("authAccount", account.accountName);
        bundle.putString("accountType", "com.draratro.snei.np.android.account");
        bundle.putString("authtoken", token.accessToken);
        bundle.putLong("SRQ", token.expiresAt);
        bundle.putString("dfg", token.sessionKey);
        if (!TextUtils.isEmpty(token.extra)) {
            bundle.putString("V4e", token.extra);
        }
        bundle.putString("pl1", account.userId);
        return bundle;
    }

    /**
     * Returns the authorization code from the redirect URI stored under "MPc". A null result
     * bundle is reported as a cancel, not as an error.
     */
    protected static String extractAuthCode(Bundle result)
            throws OperationCanceledException, AuthResponseException, ServerErrorException {
        try {
            if (result == null) {
                throw new OperationCanceledException();
            }

            String redirectUri = result.getString("MPc");
            AuthResponse response = ResponseParser.parse(Uri.parse(redirectUri));
            String authCode;

            ResponseParser.validate(response, 302);
            // An empty code and a malformed response both surface as the same
            // AuthResponseException(302, 2).
            try {
                authCode = response.getAuthCode();
                if (TextUtils.isEmpty(authCode)) {
                    throw new AuthResponseException(302, 2);
                }
            } catch (MalformedResponseException e) {
                throw new AuthResponseException(302, 2, e);
            }

            return authCode;
        } catch (ServerErrorException e) {
            // Only a server error whose mapped code equals -2147282870 becomes a cancel; every
            // other server error is rethrown unchanged.
            int errorCode = e.getErrorCode();
            int mapping = ErrorMapper.map(-2147287040, errorCode);
            if (mapping == -2147282870) {
                throw new OperationCanceledException();
            }
            throw e;
        }
    }

    /**
     * Turns any failure into an error bundle. The ACTION_VIEW intent for the authorize URI is
     * attached only when the policy for the "9qz" code is recoverable, so the caller can retry in
     * a browser.
     */
    private static Bundle buildErrorBundle(SessionHandle token, Exception e, Uri uri) {

        Bundle result = ErrorBundles.fromException(e);
        ErrorPolicy policy = ErrorPolicy.forCode(result.getInt("9qz"));
        if (policy.isRecoverable()) {
            result.putParcelable("intent", createViewIntent(uri));
        }
        return result;
    }

    private static boolean isRecoverableError(ResponseException e) {
        try {
            Bundle bundle = ErrorBundles.fromException(e);
            ErrorPolicy policy = ErrorPolicy.forCode(bundle.getInt("9qz"));
            return policy.isRecoverable();
        } catch (Exception ex) {
            return false;
        }
    }

    private Class<? extends Activity> getBrowserActivity() {
        return browserActivity;
    }

    /**
     * Opens the login URI in the browser only when an account id is stored. Local account state is
     * cleared in every outcome except invalid arguments.
     */
    @Override
    public AccountManagerFuture<Boolean> signOut(
            final Activity activity,
            final String id,
            final String password,
            AccountManagerCallback<Boolean> callback,
            Handler handler) throws OAuthException {

        checkState();

        final String accountType = getAccountType();

        return startTask(new BrowserTask<Boolean>(
                getContext(),
                callback,
                wrapHandler(handler)) {

            @Override
            protected void prepare(SessionHandle handle) throws RequestFailedException {
                SdkConfig.getInstance().verify();
                // Disposed and Invalidated handles are rejected. SignedOut is allowed here, unlike
                // in authorize.
                switch (handle.getState()) {
                    case Disposed:
                    case Invalidated:
                        throw new IllegalStateException(handle.getState().name());
                }
                // Both id and password are required.
                if (TextUtils.isEmpty(id) || TextUtils.isEmpty(password)) {
                    throw new IllegalArgumentException();
                }
            }

            protected Boolean doSignOut(SessionHandle handle)
                    throws OperationCanceledException, RequestFailedException {

                final String accountId = getAccountId();

                // With no stored account id there is nothing to sign out and the result is false;
                // finishSignOut still clears local state.
                if (!TextUtils.isEmpty(accountId)) {
                    // The browser needs an activity to start from, so a null activity fails before
                    // any URI is built.
                    if (activity == null) {
                        throw new RequestFailedException(-2131755004);
                    }

                    AuthParams params = new AuthParams(id, null, password, null);
                    RequestOptions options = new RequestOptions();
                    options.setClientId(getClientId());

                    Uri uri = AuthClient.buildLoginUri(
                            accountType,
                            params,
                            options,
                            String.valueOf(hashCode()));

                    launchBrowser(activity, getBrowserActivity(), uri);

                    return true;
                } else {
                    return false;
                }
            }

            // Clears the account id and session, then marks the handle SignedOut, whatever the
            // result.
            protected Boolean finishSignOut(SessionHandle handle, Boolean result) {
                setAccountId(null);
                getSession().clear();
                handle.setState(AccountState.SignedOut, null);
                return result;
            }

            protected Boolean onSignOutFailure(
                    SessionHandle handle,
                    Exception e) {
                // An IllegalArgumentException gives false and leaves local state untouched. Any
                // other failure clears local state first; AuthRequiredException then counts as a
                // plain false, and everything else is rethrown.
                if (e instanceof IllegalArgumentException) {
                    return false;
                } else {
                    setAccountId(null);
                    getSession().clear();
                    handle.setState(AccountState.SignedOut, null);

                    if (e instanceof AuthRequiredException) {
                        return false;
                    } else {
                        throw rethrow(e);
                    }
                }
            }

            @Override
            protected Boolean perform(SessionHandle handle)
                    throws OperationCanceledException, RequestFailedException {
                return doSignOut(handle);
            }

            @Override
            protected Boolean handleSuccess(SessionHandle handle, Boolean success) {
                return finishSignOut(handle, success);
            }

            @Override
            protected Boolean handleFailure(SessionHandle handle, Exception e) {
                return onSignOutFailure(handle, e);
            }

            // Rethrows a checked exception without declaring it.
            @SuppressWarnings("unchecked")
            private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                // The unchecked cast lets a checked exception escape undeclared. The
                // RuntimeException return type lets callers write "throw rethrow(e)" so the
                // compiler sees the branch end.
                throw (T) thrown;
            }
        });
    }

    /**
     * Refreshes from a stored token only and never opens the browser. Failures are returned as an
     * error bundle, not thrown.
     */
    @Override
    public AccountManagerFuture<Bundle> authorize(
            final String id,
            final String password,
            final String locale,
            final String region,
            final String scope,
            Bundle extras,
            AccountManagerCallback<Bundle> callback,
            Handler handler) throws OAuthException {

        checkState();

        final String accountType = getAccountType();
        final AuthParams params = new AuthParams(id, password, region, locale);
        final RequestOptions options = new RequestOptions();

        options.setScope(scope);
        options.setClientId(getClientId());
        options.setExtras(extras);

        // Built once before the task runs, and used only for the recovery intent in an error
        // bundle.
        final Uri uri = AuthClient.buildAuthorizeUri(
                accountType,
                "code",
                params,
                options,
                String.valueOf(hashCode()));

        return startTask(new BrowserTask<Bundle>(
                getContext(),
                callback,
                wrapHandler(handler)) {

            @Override
            protected void prepare(SessionHandle handle) throws RequestFailedException {
                SdkConfig.getInstance().verify();
                // Unlike signIn, a SignedOut handle cannot be authorized.
                switch (handle.getState()) {
                    case Disposed:
                    case Invalidated:
                    case SignedOut:
                        throw new IllegalStateException(handle.getState().name());
                }
                if (!params.isComplete()) {
                    throw new IllegalArgumentException();
                }
                if (TextUtils.isEmpty(scope)) {
                    throw new IllegalArgumentException();
                }
            }

            protected Bundle doAuthorize(SessionHandle handle) throws RequestFailedException, ResponseException {
                final String userId = getAccountId();
                final String oldToken = getSession().fetchToken(
                        accountType,
                        userId,
                        id,
                        locale,
                        scope);
                final String clientId = getClientId();
                // Without a stored token there is nothing to restore, so the call fails instead of
                // falling back to the browser.
                if (TextUtils.isEmpty(oldToken)) {
                    throw new RequestFailedException(-2146435071);
                } else {
                    TokenResponse token = AuthClient.restoreSession(
                            accountType,
                            params,
                            options,
                            clientId,
                            oldToken);
                    AccountInfo account;
                    try {
                        account = AuthClient.fetchAccountInfo(accountType, params, token.accessToken);
                    } catch (NoSuchAlgorithmException e) {
                        throw new RequestFailedException(-2146566143, e);
                    }

                    return buildResultBundle(token, account);
                }
            }

            protected Bundle onAuthorizeFailure(SessionHandle handle, Exception e) {
                return buildErrorBundle(handle, e, uri);
            }

            @Override
            protected Bundle perform(SessionHandle handle)
                    throws RequestFailedException, ResponseException {
                return doAuthorize(handle);
            }

            @Override
            protected Bundle handleSuccess(SessionHandle handle, Bundle result) {
                return handleResult(handle, result);
            }

            protected Bundle handleResult(SessionHandle handle, Bundle result) {
                return result;
            }

            @Override
            protected Bundle handleFailure(SessionHandle handle, Exception e) {
                return onAuthorizeFailure(handle, e);
            }
        });
    }

    /**
     * Restores the session silently when allowed and possible, otherwise runs the browser code
     * flow. On success the account id and refresh token are stored.
     */
    @Override
    public AccountManagerFuture<Bundle> signIn(
            final boolean uiRequested,
            final Activity activity,
            final String id,
            final String password,
            final String locale,
            final String region,
            final String scope,
            final Bundle extras,
            AccountManagerCallback<Bundle> callback,
            Handler handler) throws OAuthException {

        checkState();

        final String accountType = getAccountType();
        final AuthParams params = new AuthParams(id, password, region, locale);
        final RequestOptions options = new RequestOptions();

        options.setScope(scope);
        options.setClientId(getClientId());
        options.setExtras(extras);

        final Uri uri = AuthClient.buildAuthorizeUri(
                accountType,
                "code",
                params,
                options,
                String.valueOf(hashCode()));

        return startTask(new BrowserTask<Bundle>(
                getContext(),
                callback,
                wrapHandler(handler)) {

            @Override
            protected void prepare(SessionHandle handle) throws RequestFailedException {
                SdkConfig.getInstance().verify();
                switch (handle.getState()) {
                    case Disposed:
                    case Invalidated:
                        throw new IllegalStateException(handle.getState().name());
                }
                if (!params.isComplete()) {
                    throw new IllegalArgumentException();
                }
                if (TextUtils.isEmpty(scope)) {
                    throw new IllegalArgumentException();
                }
            }

            protected Bundle doSignIn(
                    SessionHandle handle) throws OperationCanceledException, RequestFailedException, ResponseException {

                // The user id for the token lookup comes from readCachedToken, not from
                // getAccountId as in authorize.
                final String userId = getSession().readCachedToken(accountType);
                final String token = getSession().fetchToken(accountType, userId, id, locale, scope);
                final String clientId = getClientId();

                TokenResponse tokens = null;

                // The silent path runs only when UI is not requested and a stored token exists. A
                // recoverable ResponseException falls through to the browser; any other is
                // rethrown.
                if (!uiRequested && !TextUtils.isEmpty(token)) {
                    try {
                        tokens = AuthClient.restoreSession(
                                accountType,
                                params,
                                options,
                                clientId,
                                token);
                    } catch (ResponseException e) {
                        if (!isRecoverableError(e)) {
                            throw e;
                        }
                    }
                }
                if (tokens == null) {
                    if (activity == null) {
                        throw new RequestFailedException(-2131755004);
                    }

                    // Blocks until the browser activity reports back. A null result becomes a
                    // cancel in extractAuthCode.
                    Bundle result = launchBrowser(activity, getBrowserActivity(), uri);

                    String authCode = extractAuthCode(result);
                    tokens = AuthClient.exchangeCode(
                            accountType,
                            params,
                            options,
                            clientId,
                            authCode);
                }

                AccountInfo account;
                try {
                    account = AuthClient.fetchAccountInfo(accountType, params, tokens.accessToken);
                } catch (NoSuchAlgorithmException e) {
                    throw new RequestFailedException(-2146566143, e);
                }

                // Account id and refresh token are stored only after account info was fetched, so
                // nothing is stored if any earlier step throws.
                setAccountId(account.userId);

                getSession().storeToken(
                        accountType,
                        account.userId,
                        id,
                        locale,
                        scope,
                        tokens.refreshToken);

                return buildResultBundle(tokens, account);
            }

            protected Bundle onSignInResult(SessionHandle handle, Bundle result) {
                // Only a result with "booleanResult" true moves the handle to SignedIn; error
                // bundles leave the state unchanged.
                if (result.getBoolean("booleanResult")) {
                    handle.setState(AccountState.SignedIn, null);
                }
                return result;
            }

            protected Bundle onSignInFailure(SessionHandle handle, Exception e) {
                return buildErrorBundle(handle, e, uri);
            }

            @Override
            protected Bundle perform(SessionHandle handle)
                    throws OperationCanceledException, RequestFailedException, ResponseException {
                return doSignIn(handle);
            }

            @Override
            protected Bundle handleSuccess(SessionHandle handle, Bundle result) {
                return onSignInResult(handle, result);
            }

            @Override
            protected Bundle handleFailure(SessionHandle handle, Exception e) {
                return onSignInFailure(handle, e);
            }
        });
    }

    @Override
    public boolean accepts(String value) {
        return super.accepts(value);
    }

    @Override
    public String getAccountType() {
        return super.getAccountType();
    }
}
