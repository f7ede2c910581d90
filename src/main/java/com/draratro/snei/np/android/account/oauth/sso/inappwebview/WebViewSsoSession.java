/*
 * Runs sign-in and sign-out through the in-app WebView activity, each as a BrowserLoginTask given
 * to submitTask and built from the base task's prepare, perform, handleSuccess and handleFailure
 * hooks. signOut opens the logout page only when an account is stored, then clears the stored
 * account, the token store and the session state. signIn only refreshes silently from a stored
 * refresh token. signInWithPrompt tries the same refresh unless a prompt is required; otherwise it
 * opens the authorization page, exchanges the returned code and saves the new account and refresh
 * token. Failures become error bundles that, for recoverable kinds, carry an intent to open the
 * authorization URI.
 */
package com.draratro.snei.np.android.account.oauth.sso.inappwebview;

import android.accounts.AccountManager;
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

import com.draratro.snei.np.android.account.error.ErrorKind;
import com.draratro.snei.np.android.account.error.ErrorMapper;
import com.draratro.snei.np.android.account.oauth.OAuthException;
import com.draratro.snei.np.android.account.oauth.WebViewActivity;
import com.draratro.snei.np.android.account.oauth.hide.SessionState;
import com.draratro.snei.np.android.account.oauth.internal.sso.SsoCallback;
import com.draratro.snei.np.android.account.oauth.internal.sso.SsoHandler;
import com.draratro.snei.np.android.account.oauth.internal.sso.SsoTask;
import com.draratro.snei.np.android.account.oauth.internal.sso.session.TaskContext;
import com.draratro.snei.np.android.account.oauth.internal.util.AuthManager;
import com.draratro.snei.np.android.account.oauth.internal.util.ErrorBundles;
import com.draratro.snei.np.android.cookie.CookieSetup;
import com.draratro.snei.np.android.common.oauth.api.AccountInfo;
import com.draratro.snei.np.android.common.oauth.api.AuthApi;
import com.draratro.snei.np.android.common.oauth.api.RequestOptions;
import com.draratro.snei.np.android.common.oauth.error.AuthException;
import com.draratro.snei.np.android.common.oauth.error.CancelException;
import com.draratro.snei.np.android.common.oauth.error.ErrorCodeException;
import com.draratro.snei.np.android.common.oauth.error.RecoverableAuthException;
import com.draratro.snei.np.android.common.oauth.error.ResponseParseException;
import com.draratro.snei.np.android.common.oauth.error.ResultCodeException;
import com.draratro.snei.np.android.common.oauth.model.AuthRequestParams;
import com.draratro.snei.np.android.common.oauth.model.ParsedResponse;
import com.draratro.snei.np.android.common.oauth.model.ResponseParser;
import com.draratro.snei.np.android.common.oauth.model.TokenResult;

import java.net.HttpURLConnection;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * Handles the sign-in/out process via the in-app WebView activity.
 */
public class WebViewSsoSession extends SsoTask {

    private final CookieSetup cookieSetup;
    private final Class<? extends Activity> activityClass;

    public WebViewSsoSession(Context context, List<SsoHandler> handlers, int flags,
                             SsoCallback callback) {
        super(context, handlers, flags, callback);
        // Resolved once per session, so a registry without WebViewActivity fails at construction
        // rather than at the first browser launch.
        activityClass =
            getSsoContext().findActivity(WebViewActivity.class);
        if (activityClass == null) {
            throw new IllegalStateException("WebViewActivity is not found.");
        }
        cookieSetup = new CookieSetup(context);
    }

    /**
     * Builds the recovery intent placed in error bundles: an ACTION_VIEW on the authorization URI.
     */
    private static Intent createViewIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        return intent;
    }

    /**
     * Maps a token result and account to the AccountManager-style success bundle.
     * KEY_BOOLEAN_RESULT is always true here, which the completeSignIn of signInWithPrompt checks
     * before marking the session signed in. The extra value is added only when non-empty, so its
     * key is optional for readers.
     */
    private Bundle buildResultBundle(TokenResult result, AccountInfo info) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
        bundle.putString(AccountManager.KEY_ACCOUNT_NAME, info.accountName);
        bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.draratro.snei.np.android.account");
        bundle.putString(AccountManager.KEY_AUTHTOKEN, result.token);
        bundle.putLong("SRQ", result.expiry);
        bundle.putString("dfg", result.deviceId);
        if (!TextUtils.isEmpty(result.extra)) {
            bundle.putString("V4e", result.extra);
        }
        bundle.putString("pl1", info.userId);
        return bundle;
    }

    /**
     * Reads the response URI string stored by the activity, validates it as a 302 redirect
     * response and returns its authorization code. A null bundle means cancellation. A missing or
     * empty code, or one that fails to parse, becomes ErrorCodeException(302, 2).
     */
    protected static String extractAuthCode(Bundle result)
                                                          throws OperationCanceledException,
                                                          ErrorCodeException,
                                                          ResultCodeException {
        try {
            if (result == null) {
                throw new OperationCanceledException();
            }
            String responseString = result.getString("MPc");
            Uri responseUri = Uri.parse(responseString);
            ParsedResponse response = ResponseParser.parseResponse(responseUri);
            ResponseParser.validate(response, HttpURLConnection.HTTP_MOVED_TEMP);
            try {
                String code = response.getAuthCode();
                if (TextUtils.isEmpty(code)) {
                    throw new ErrorCodeException(HttpURLConnection.HTTP_MOVED_TEMP, 2);
                }
                return code;
            } catch (ResponseParseException e) {
                throw new ErrorCodeException(HttpURLConnection.HTTP_MOVED_TEMP, 2, e);
            }
        } catch (ResultCodeException e) {
            // A result-code error that ErrorMapper maps to the one constant compared here is
            // reported as cancellation; every other one propagates unchanged.
            if (ErrorMapper.mapError(-2147287040, e.getErrorCode()) == -2147282870) {
                throw new OperationCanceledException();
            }
            throw e;
        }
    }

    /**
     * The error code is read back from the bundle ErrorBundles produced, and only codes whose
     * ErrorKind is recoverable get the view intent under the intent key. The task context is not
     * consulted.
     */
    private static Bundle buildErrorBundle(TaskContext context, Exception ex, Uri authUri) {
        Bundle resultData = ErrorBundles.fromException(ex);
        int errorCode = resultData.getInt("9qz");
        if (ErrorKind.fromCode(errorCode).isRecoverable()) {
            resultData.putParcelable("intent", createViewIntent(authUri));
        }
        return resultData;
    }

    /**
     * Any exception while classifying is swallowed and yields false, so signInWithPrompt rethrows
     * an unclassifiable error instead of falling back to the browser.
     */
    private static boolean isRecoverableError(RecoverableAuthException ex) {
        boolean recoverable = false;
        try {
            Bundle data = ErrorBundles.fromException(ex);
            recoverable = ErrorKind.fromCode(data.getInt("9qz")).isRecoverable();
        } catch (Exception e) {
            // treated as not recoverable
        }
        return recoverable;
    }

    private Class<? extends Activity> getActivityClass() {
        return activityClass;
    }

    @Override
    public AccountManagerFuture<Boolean> signOut(Activity activity, String clientId,
                                                 String redirectUri, AccountManagerCallback<Boolean> callback,
                                                 Handler handler) throws OAuthException {
        // verifySession and getAppId run before the task is submitted, so their failures surface
        // from signOut itself rather than through the future.
        verifySession();
        final String appId = getAppId();

        return submitTask(new BrowserLoginTask<Boolean>(getContext(), callback, resolveHandler(handler)) {

            @Override
            protected void prepare(TaskContext context) throws AuthException {
                AuthManager.getInstance().checkReady();
                // Disposed and Invalidated sessions are refused, but SignedOut is allowed, unlike
                // in signIn, so a repeated sign-out reaches doSignOut.
                switch (context.getState()) {
                case Disposed:
                case Invalidated:
                    throw new IllegalStateException(context.getState().name());
                default:
                    break;
                }

                if (TextUtils.isEmpty(clientId) || TextUtils.isEmpty(redirectUri)) {
                    throw new IllegalArgumentException();
                }
            }

            @Override
            protected Boolean handleSuccess(TaskContext context, Boolean result) {
                return completeSignOut(context, result);
            }

            @Override
            protected Boolean handleFailure(TaskContext context, Exception ex) {
                return failSignOut(context, ex);
            }

            @Override
            protected Boolean perform(TaskContext context) throws OperationCanceledException,
                                                           AuthException {
                return doSignOut(context);
            }

            // An IllegalArgumentException returns false and leaves the stored account and tokens
            // untouched. Every other failure first clears local sign-in state; cancellation then
            // returns false, and anything else is rethrown unchecked through sneakyThrow.
            protected Boolean failSignOut(TaskContext context, Exception ex) {
                if (ex instanceof IllegalArgumentException) {
                    return false;
                } else {
                    /* clear up */
                    setStoredAccount(null);
                    getTokenStore().clear();
                    context.updateState(SessionState.SignedOut, null);

                    if (ex instanceof CancelException) {
                        return false;
                    }
                    throw sneakyThrow(ex);
                }
            }

            // State is cleared even when doSignOut returned false because no account was stored,
            // so every successful sign-out ends in SignedOut.
            protected Boolean completeSignOut(TaskContext context, Boolean result) {
                /* clear up */
                setStoredAccount(null);
                getTokenStore().clear();
                context.updateState(SessionState.SignedOut, null);
                return result;
            }

            protected Boolean doSignOut(TaskContext context) throws OperationCanceledException,
                                                            AuthException {
                String userId = getStoredAccount();
                // Without a stored account no page is shown and the result is false.
                if (TextUtils.isEmpty(userId)) {
                    // not signed in
                    return false;
                }
                // The activity is checked only after a stored account was found, so signing out
                // with nothing stored works without one.
                if (activity == null) {
                    throw new AuthException(-2131755004);
                }
                // The nonce is the hash code of this task object, not of the session as in the
                // sign-in methods.
                int nonce = hashCode();
                AuthRequestParams params = new AuthRequestParams(clientId, null, redirectUri, null);
                RequestOptions options = new RequestOptions();
                // The options carry the session's redirect URI, while the activity is told to
                // watch for the caller's redirect URI from params.
                options.setRedirectUri(getRedirectUri());
                Uri authUri = AuthApi.buildAuthUri(appId, params, options, String.valueOf(nonce));
                // The returned bundle is ignored: reaching the next line means the activity did
                // not cancel, because a cancel or error code arrives as an exception instead.
                launchBrowserAndWait(activity, getActivityClass(), authUri, params.getRedirectUri());

                return true;
            }

            // rethrows a checked exception without declaring it
            @SuppressWarnings("unchecked")
            private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                // T is inferred as RuntimeException at the call site, so the unchecked cast lets a
                // checked exception propagate without a throws clause. The RuntimeException return
                // type lets callers write throw, so the compiler sees that path end.
                throw (T) thrown;
            }
        });
    }

    @Override
    public AccountManagerFuture<Bundle> signIn(String clientId, String scope, String responseType, String redirectUri,
                                               String state, Bundle options, AccountManagerCallback<Bundle> callback,
                                               Handler handler) throws OAuthException {
        // The authorization URI and request options are built once on the calling thread, using
        // the session's hash code as nonce. Here authUri serves only the recovery intent in error
        // bundles, since this flow never opens the browser.
        verifySession();
        final String appId = getAppId();
        final AuthRequestParams params = new AuthRequestParams(clientId, scope, redirectUri, responseType);
        final RequestOptions requestOptions = new RequestOptions();
        requestOptions.setTokenType(state);
        requestOptions.setRedirectUri(getRedirectUri());
        requestOptions.setExtras(options);
        int nonce = hashCode();
        final Uri authUri = AuthApi.buildCodeUri(appId, "code", params, requestOptions, String.valueOf(nonce));

        return submitTask(new BrowserLoginTask<Bundle>(getContext(), callback, resolveHandler(handler)) {

            @Override
            protected void prepare(TaskContext context) throws AuthException {
                AuthManager.getInstance().checkReady();
                switch (context.getState()) {
                case Disposed:
                case Invalidated:
                // Unlike signInWithPrompt, a SignedOut session is refused, so after a sign-out
                // only the prompted path can sign in again.
                case SignedOut:
                    throw new IllegalStateException(context.getState().name());
                default:
                    break;
                }

                if (!params.isValid()) {
                    throw new IllegalArgumentException();
                }
                // state is both the token type in the request options and one of the values used
                // to look up the stored refresh token, so it must be non-empty.
                if (TextUtils.isEmpty(state)) {
                    throw new IllegalArgumentException();
                }
            }

            @Override
            protected Bundle handleSuccess(TaskContext context, Bundle result) {
                return completeSignIn(context, result);
            }

            @Override
            protected Bundle handleFailure(TaskContext context, Exception ex) {
                return handleAuthError(context, ex);
            }

            @Override
            protected Bundle perform(TaskContext context) throws AuthException, RecoverableAuthException {
                return requestToken(context);
            }

            protected Bundle requestToken(TaskContext context) throws AuthException,
                                                               RecoverableAuthException {
                // The refresh token is looked up for the account id the session keeps. If none is
                // stored, the call fails with AuthException instead of prompting.
                String refreshToken = getTokenStore().loadDecrypted(appId, getStoredAccount(), clientId, responseType, state);
                String redirectUri = getRedirectUri();
                if (TextUtils.isEmpty(refreshToken)) {
                    throw new AuthException(-2146435071);
                }
                // Neither the new refresh token nor the account id is saved here.
                TokenResult authTokenResult = AuthApi.requestToken(appId, params, requestOptions, redirectUri, refreshToken);
                AccountInfo info;
                try {
                    info = AuthApi.fetchAccount(appId, params, authTokenResult.token);
                } catch (NoSuchAlgorithmException e) {
                    throw new AuthException(-2146566143, e);
                }
                return buildResultBundle(authTokenResult, info);
            }

            protected Bundle handleAuthError(TaskContext context, Exception ex) {
                return buildErrorBundle(context, ex, authUri);
            }

            // Returns the bundle as is and leaves the session state unchanged.
            protected Bundle completeSignIn(TaskContext context, Bundle result) {
                return result;
            }
        });
    }

    @Override
    public AccountManagerFuture<Bundle> signInWithPrompt(boolean requiresPrompt, Activity activity,
                                                         String clientId, String scope, String responseType,
                                                         String redirectUri, String state, Bundle options,
                                                         AccountManagerCallback<Bundle> callback, Handler handler)
                                                                                                                  throws OAuthException {
        verifySession();
        final String appId = getAppId();
        final AuthRequestParams params = new AuthRequestParams(clientId, scope, redirectUri, responseType);
        final RequestOptions requestOptions = new RequestOptions();
        requestOptions.setTokenType(state);
        requestOptions.setRedirectUri(getRedirectUri());
        requestOptions.setExtras(options);
        int nonce = hashCode();
        final Uri authUri = AuthApi.buildCodeUri(appId, "code", params, requestOptions, String.valueOf(nonce));

        return submitTask(new BrowserLoginTask<Bundle>(getContext(), callback, resolveHandler(handler)) {

            @Override
            protected void prepare(TaskContext context) throws AuthException {
                AuthManager.getInstance().checkReady();
                // SignedOut is accepted because this is the path that signs a user back in.
                switch (context.getState()) {
                case Disposed:
                case Invalidated:
                    throw new IllegalStateException(context.getState().name());
                default:
                    break;
                }

                if (!params.isValid()) {
                    throw new IllegalArgumentException();
                }
                if (TextUtils.isEmpty(state)) {
                    throw new IllegalArgumentException();
                }
            }

            @Override
            protected Bundle handleSuccess(TaskContext context, Bundle result) {
                return completeSignIn(context, result);
            }

            @Override
            protected Bundle handleFailure(TaskContext context, Exception ex) {
                return handleAuthError(context, ex);
            }

            @Override
            protected Bundle perform(TaskContext context) throws OperationCanceledException, AuthException,
                                                         RecoverableAuthException {
                return requestToken(context);
            }

            protected Bundle requestToken(TaskContext context) throws OperationCanceledException, AuthException,
                                                               RecoverableAuthException {
                TokenResult authTokenResult = null;
                // The user id comes from the token store's secret for this app, not from
                // getStoredAccount as in signIn.
                String userId = getTokenStore().getSecret(appId);
                String refreshToken = getTokenStore().loadDecrypted(appId, userId, clientId, responseType, state);
                String redirectUri = getRedirectUri();

                // Trace: with requiresPrompt false and a stored token, a silent refresh is tried.
                // A recoverable failure leaves authTokenResult null and falls through to the
                // browser, while a non-recoverable one is rethrown. With requiresPrompt true, or
                // with no token, the code goes straight to the browser.
                if (!requiresPrompt && !TextUtils.isEmpty(refreshToken)) {
                    try {
                        authTokenResult = AuthApi.requestToken(appId, params, requestOptions, redirectUri, refreshToken);
                    } catch (RecoverableAuthException ex) {
                        if (!isRecoverableError(ex)) {
                            throw ex;
                        }
                        /*
                         * when fails, falls back to fetching an authorization code
                         */
                    }
                }

                if (authTokenResult == null) {
                    // The activity is needed only when the browser is actually used, so a silent
                    // success works with a null activity.
                    if (activity == null) {
                        throw new AuthException(-2131755004);
                    }
                    Bundle authResult =
                                        launchBrowserAndWait(activity, getActivityClass(), authUri,
                                                params.getRedirectUri());
                    // A cancelled or failed browser step throws here, before any token exchange or
                    // change to stored state.
                    String code = extractAuthCode(authResult);
                    authTokenResult = AuthApi.exchangeCode(appId, params, requestOptions, redirectUri, code);
                }

                AccountInfo info;
                try {
                    info = AuthApi.fetchAccount(appId, params, authTokenResult.token);
                } catch (NoSuchAlgorithmException e) {
                    throw new AuthException(-2146566143, e);
                }
                // The stored account and refresh token change only after the account fetch
                // succeeds, so a failed fetch keeps the previous sign-in state.
                setStoredAccount(info.userId);
                getTokenStore().save(appId, info.userId, clientId, responseType, state,
                        authTokenResult.refreshToken);

                return buildResultBundle(authTokenResult, info);
            }

            protected Bundle handleAuthError(TaskContext context, Exception ex) {
                return buildErrorBundle(context, ex, authUri);
            }

            protected Bundle completeSignIn(TaskContext context, Bundle result) {
                // Only a bundle with KEY_BOOLEAN_RESULT true moves the session to SignedIn; a
                // bundle without it leaves the state as it was.
                if (result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT)) {
                    context.updateState(SessionState.SignedIn, null);
                }
                return result;
            }
        });
    }

    @Override
    public boolean isAccountValid(String accountName) {
        // Both overrides only delegate to SsoTask without change.
        return super.isAccountValid(accountName);
    }

    @Override
    public String getAppId() {
        return super.getAppId();
    }
}
