/*
 * Holds what every session shares and gives subclasses helpers for it. verifySession is a quick
 * check at call time, submitTask queues a request on the executor, and resolveHandler picks the
 * thread that callbacks land on. It also keeps the stored account, token store, redirect URI and
 * SsoContext. Each task is handed the TaskContext built here, reads and updates the state through
 * it, and its callback hears every change. Tasks write the stored account and callers read it, so
 * the field is volatile.
 */
package com.draratro.snei.np.android.account.oauth.internal.sso;

import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.draratro.snei.np.android.account.oauth.OAuthException;
import com.draratro.snei.np.android.account.oauth.SsoType;
import com.draratro.snei.np.android.account.oauth.hide.SessionState;
import com.draratro.snei.np.android.account.oauth.internal.sso.session.TaskContext;
import com.draratro.snei.np.android.account.oauth.internal.store.TokenStore;
import com.draratro.snei.np.android.account.oauth.internal.task.OAuthRequest;
import com.draratro.snei.np.android.account.oauth.internal.task.TaskExecutor;
import com.draratro.snei.np.android.account.oauth.internal.util.ErrorBundles;
import com.draratro.snei.np.android.account.oauth.internal.util.SsoContext;

import java.util.List;

/**
 * Base of the sessions: the session's state, its task executor (tasks run one at a time), the
 * stored account id, the token store of its SSO type, its redirect URI and its activities. A
 * session starts SignedOut.
 */
public abstract class SsoTask extends SsoSession {

    private final Context context;
    private final SsoType type;
    private final SsoContext ssoContext;
    private final TaskContext taskContext;
    private final TaskExecutor executor;
    private final TokenStore tokenStore;
    private volatile String storedAccount;

    /**
     * @param handlers the session's handlers; the first opened it
     */
    protected SsoTask(Context context, List<SsoHandler> handlers, int flags, SsoCallback callback) {
        this.context = context;
        // handlers must not be empty. Element 0 gives the type and the SsoContext, which is null
        // when that handler has no activity list.
        this.type = handlers.get(0).getSpec().getType();
        this.ssoContext = handlers.get(0).getSsoContext();
        this.taskContext = new TaskContext(SessionState.SignedOut, callback);
        // The executor is built on the same TaskContext that verifySession reads.
        this.executor = new TaskExecutor(taskContext);
        this.tokenStore = new TokenStore(context, type);
    }

    protected Context getContext() {
        return context;
    }

    /**
     * Refuses calls on a disposed or invalidated session.
     */
    protected void verifySession() throws OAuthException {
        // Reads the state at call time. A task queued behind others may meet a different state
        // when it runs, so tasks check again.
        switch (taskContext.getState()) {
            case Disposed:
            case Invalidated:
                throw new OAuthException(ErrorBundles.INVALID_STATE, type);
            default:
                break;
        }
    }

    protected <V> AccountManagerFuture<V> submitTask(OAuthRequest<V> request) {
        return executor.submit(request);
    }

    /**
     * The handler callbacks are posted to; the main thread's when none is given.
     */
    protected Handler resolveHandler(Handler handler) {
        // Builds a new Handler on the main looper for each call, so callbacks land on the main
        // thread.
        return handler != null ? handler : new Handler(context.getMainLooper());
    }

    protected String getStoredAccount() {
        return storedAccount;
    }

    protected void setStoredAccount(String accountId) {
        this.storedAccount = accountId;
    }

    protected TokenStore getTokenStore() {
        return tokenStore;
    }

    /**
     * The redirect URI the sign-in server sends the code to: the app's package name as scheme,
     * host "signin" (WebLoginActivity's intent filter).
     */
    protected String getRedirectUri() {
        return context.getPackageName() + "://signin";
    }

    protected SsoContext getSsoContext() {
        return ssoContext;
    }

    /**
     * The app's id: its package name, the service id its tokens are stored under.
     */
    @Override
    public String getAppId() {
        return context.getPackageName();
    }

    /**
     * Whether the account id is the one signed in here.
     */
    @Override
    public boolean isAccountValid(String accountName) {
        // False for a null or empty name and while no account is stored. The comparison is exact
        // and case-sensitive.
        return !TextUtils.isEmpty(accountName) && accountName.equals(storedAccount);
    }
}
