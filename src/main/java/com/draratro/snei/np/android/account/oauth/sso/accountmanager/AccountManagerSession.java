/*
 * Implements the session calls on the platform AccountManager, which asks the account app's
 * authenticator for tokens. Each call checks the session and then queues a task. When the task
 * runs, prepare checks state and arguments again, perform makes the blocking AccountManager call
 * on the task thread, and handleSuccess or handleFailure settle the session state and the value
 * the future gives. Silent signIn and signInWithPrompt share SignInTask and differ only in how
 * they ask for the token and whether an activity is given. The last token received is kept so that
 * sign-out or a forced prompt can invalidate it.
 */
package com.draratro.snei.np.android.account.oauth.sso.accountmanager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.draratro.snei.np.android.account.oauth.OAuthException;
import com.draratro.snei.np.android.account.oauth.hide.AuthResponseException;
import com.draratro.snei.np.android.account.oauth.hide.SessionState;
import com.draratro.snei.np.android.account.oauth.internal.sso.SsoCallback;
import com.draratro.snei.np.android.account.oauth.internal.sso.SsoHandler;
import com.draratro.snei.np.android.account.oauth.internal.sso.SsoTask;
import com.draratro.snei.np.android.account.oauth.internal.sso.session.TaskContext;
import com.draratro.snei.np.android.account.oauth.internal.task.CallbackTask;
import com.draratro.snei.np.android.account.oauth.internal.util.BundleUtils;
import com.draratro.snei.np.android.account.oauth.internal.util.ErrorBundles;
import com.draratro.snei.np.android.common.oauth.error.AuthException;
import com.draratro.snei.np.android.common.oauth.model.AuthRequestParams;

import java.io.IOException;
import java.util.List;

/**
 * Signs in through Android's AccountManager: the account app (NPAM) holds the account and issues
 * its tokens. As in the other sessions, state is the token type asked for.
 */
public class AccountManagerSession extends SsoTask {

    /**
     * Must equal the account type that NpamInstallCheck looks up; account lookup and token
     * invalidation both use it.
     */
    private static final String ACCOUNT_TYPE = "com.draratro.snei.np.android.account";

    /** The token this session got, invalidated on sign-out. */
    private volatile String authToken;

    public AccountManagerSession(Context context, List<SsoHandler> handlers, int flags,
                                 SsoCallback callback) {
        super(context, handlers, flags, callback);
    }

    /**
     * The request's parameters for the account app, beside the caller's options.
     */
    private static Bundle buildOptions(AuthRequestParams params, String responseType, Bundle options) {
        // A copy, so the caller's options are untouched. The four request keys overwrite any
        // caller entries with the same names.
        Bundle bundle = BundleUtils.toBundle(options);
        bundle.putString("client_id", params.getClientId());
        bundle.putString("scope", params.getScope());
        bundle.putString("response_type", responseType);
        bundle.putString("redirect_uri", String.valueOf(params.getRedirectUri()));
        return bundle;
    }

    /**
     * A sign-in task: prepare refuses a disposed or invalidated session (and a signed-out one when
     * silent) and empty arguments; perform asks the account manager for a token.
     */
    private abstract class SignInTask extends CallbackTask<Bundle> {

        private final AuthRequestParams params;
        private final String state;
        private final boolean silent;

        SignInTask(AuthRequestParams params, String state, boolean silent,
                   AccountManagerCallback<Bundle> callback, Handler handler) {
            // The handler is fixed when the task is built, so a null one means the main thread.
            super(callback, resolveHandler(handler));
            this.params = params;
            this.state = state;
            this.silent = silent;
        }

        abstract AccountManagerFuture<Bundle> getAuthToken(AccountManager manager, Account account);

        abstract Activity getActivity();

        @Override
        protected void prepare(TaskContext context) {
            // verifySession ran at call time, but tasks queued earlier can change the state, so it
            // is checked again here. handleFailure's ErrorBundles maps this IllegalStateException
            // to INVALID_STATE.
            switch (context.getState()) {
            case Disposed:
            case Invalidated:
                throw new IllegalStateException(context.getState().name());
            case SignedOut:
                // A silent sign-in needs a prompted one to have succeeded first. A new session
                // starts SignedOut, so its first signIn is refused.
                if (silent) {
                    throw new IllegalStateException(context.getState().name());
                }
                break;
            default:
                break;
            }
            // params.isValid is checked only here, after the options were already built. An empty
            // token type fails too, and both become INVALID_ARGUMENT.
            if (!params.isValid() || TextUtils.isEmpty(state)) {
                throw new IllegalArgumentException();
            }
        }

        /**
         * The account manager answers a token, an intent to show (the account app needs the
         * user) or an error. A token marks the result as a success; any other answer comes back
         * as an error bundle through buildBundle.
         */
        @Override
        protected Bundle perform(TaskContext context) throws AuthenticatorException,
                OperationCanceledException, AuthException, IOException {
            AccountManager manager = AccountManager.get(getContext());
            Account account = findAccount(manager);
            // ErrorKind.fromCode would read this code as LOCAL, since its high 16 bits are not the
            // server base.
            if (account == null) {
                // no account to sign in with, as when no token is stored
                throw new AuthException(-2146435071);
            }
            // Blocks the task thread until the account app answers. A user cancel arrives as
            // OperationCanceledException, while AuthenticatorException and IOException fall to
            // INTERNAL_ERROR in ErrorBundles.
            Bundle answer = getAuthToken(manager, account).getResult();
            Bundle result = answer != null ? BundleUtils.toBundle(answer) : null;
            // An answer without the flag gets one, true only when it holds a non-empty token. An
            // answer that asks for the user carries an intent and no token, so it reads false. A
            // flag the account app set itself is kept.
            if (result != null && !result.containsKey(AccountManager.KEY_BOOLEAN_RESULT)) {
                result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT,
                        !TextUtils.isEmpty(result.getString(AccountManager.KEY_AUTHTOKEN)));
            }
            try {
                checkResult(result);
            } catch (AuthResponseException e) {
                return buildBundle(e, getActivity());
            }
            // Only a prompted sign-in records the account name, since a silent one found its
            // account by that name already.
            if (!silent) {
                setStoredAccount(result.getString(AccountManager.KEY_ACCOUNT_NAME));
            }
            // Set after every result that passes the check, so a result without a token resets it
            // to null.
            authToken = result.getString(AccountManager.KEY_AUTHTOKEN);
            return result;
        }

        /**
         * The stored account when silent; else the stored one if the account app still holds it,
         * or its first.
         */
        private Account findAccount(AccountManager manager) {
            // Example: with accounts a and b and b stored, the answer is b. With nothing stored no
            // name matches, because equals(null) is false, so the prompted sign-in takes a and the
            // silent one gets null.
            Account[] accounts = manager.getAccountsByType(ACCOUNT_TYPE);
            for (Account account : accounts) {
                if (account.name.equals(getStoredAccount())) {
                    return account;
                }
            }
            return silent || accounts.length == 0 ? null : accounts[0];
        }

        @Override
        protected Bundle handleSuccess(TaskContext context, Bundle result) {
            // The state moves to SignedIn only when a prompted sign-in's bundle marks success.
            if (!silent && result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT)) {
                context.updateState(SessionState.SignedIn, null);
            }
            return result;
        }

        @Override
        protected Bundle handleFailure(TaskContext context, Exception ex) {
            // The state is left unchanged, and the caller gets the error bundle instead of a
            // result.
            return ErrorBundles.fromException(ex);
        }
    }

    @Override
    public AccountManagerFuture<Boolean> signOut(Activity activity, String clientId,
                                                 String redirectUri, AccountManagerCallback<Boolean> callback,
                                                 Handler handler) throws OAuthException {
        // Fails at once for a disposed or invalidated session; prepare repeats the check when the
        // task runs.
        verifySession();

        return submitTask(new CallbackTask<Boolean>(callback, resolveHandler(handler)) {

            @Override
            protected void prepare(TaskContext context) {
                switch (context.getState()) {
                case Disposed:
                case Invalidated:
                    throw new IllegalStateException(context.getState().name());
                default:
                    break;
                }
                // Both must be non-empty, though perform itself needs neither.
                if (TextUtils.isEmpty(clientId) || TextUtils.isEmpty(redirectUri)) {
                    throw new IllegalArgumentException();
                }
            }

            /**
             * The account stays in the account app; this app's token is invalidated there, so the
             * next sign-in asks the account app again. False when no account was signed in.
             */
            @Override
            protected Boolean perform(TaskContext context) {
                if (TextUtils.isEmpty(getStoredAccount())) {
                    return false;
                }
                if (authToken != null) {
                    // Skipped when the last sign-in result carried no token; the stored account
                    // still counts, so true is returned.
                    AccountManager.get(getContext()).invalidateAuthToken(ACCOUNT_TYPE, authToken);
                }
                return true;
            }

            @Override
            protected Boolean handleSuccess(TaskContext context, Boolean result) {
                // Runs whatever perform returned, so even a false result clears the stored account
                // and token and moves the session to SignedOut.
                setStoredAccount(null);
                authToken = null;
                context.updateState(SessionState.SignedOut, null);
                return result;
            }

            // Refused calls clear nothing.
            @Override
            protected Boolean handleFailure(TaskContext context, Exception ex) {
                return false;
            }
        });
    }

    /**
     * Signs in silently with the stored account: without an activity, an answer that needs the
     * user comes back as an error bundle.
     */
    @Override
    public AccountManagerFuture<Bundle> signIn(String clientId, String scope, String responseType,
                                               String redirectUri, String state, Bundle options,
                                               AccountManagerCallback<Bundle> callback, Handler handler)
            throws OAuthException {
        verifySession();
        final AuthRequestParams params = new AuthRequestParams(clientId, scope, redirectUri, responseType);
        final Bundle tokenOptions = buildOptions(params, responseType, options);

        return submitTask(new SignInTask(params, state, true, callback, handler) {

            @Override
            AccountManagerFuture<Bundle> getAuthToken(AccountManager manager, Account account) {
                // With notifyAuthFailure false, no notification is posted when the account app
                // needs the user. The answer carries its intent instead, with no token.
                return manager.getAuthToken(account, state, tokenOptions, false, null, null);
            }

            @Override
            Activity getActivity() {
                // No activity, so buildBundle gets null.
                return null;
            }
        });
    }

    /**
     * Signs in with the account app's account; the account app shows its own page from the
     * activity when it needs the user. A forced prompt first drops the token the account manager
     * has cached for this app.
     */
    @Override
    public AccountManagerFuture<Bundle> signInWithPrompt(boolean requiresPrompt, Activity activity,
                                                         String clientId, String scope, String responseType,
                                                         String redirectUri, String state, Bundle options,
                                                         AccountManagerCallback<Bundle> callback, Handler handler)
            throws OAuthException {
        verifySession();
        final AuthRequestParams params = new AuthRequestParams(clientId, scope, redirectUri, responseType);
        final Bundle tokenOptions = buildOptions(params, responseType, options);

        return submitTask(new SignInTask(params, state, false, callback, handler) {

            @Override
            AccountManagerFuture<Bundle> getAuthToken(AccountManager manager, Account account) {
                // Read when the task runs, not at the call, so it is the token of the latest
                // finished sign-in. Without one nothing is invalidated, and the account manager
                // may hand back its cached token.
                if (requiresPrompt && authToken != null) {
                    manager.invalidateAuthToken(ACCOUNT_TYPE, authToken);
                }
                // Given an activity, the account manager starts the account app's page itself, and
                // the future answers only after that page is done.
                return manager.getAuthToken(account, state, tokenOptions, activity, null, null);
            }

            @Override
            Activity getActivity() {
                // Passed to buildBundle when the answer fails the check.
                return activity;
            }
        });
    }
}
