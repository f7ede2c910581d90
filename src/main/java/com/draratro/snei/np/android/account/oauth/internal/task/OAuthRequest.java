/*
 * Base of an OAuth task run by TaskExecutor. On a worker thread, start() calls prepare and
 * execute() calls perform, then onSuccess or onFailure hands the result or exception to the
 * subclass handler. checkResult turns an AccountManager-style result Bundle into either a normal
 * return or an exception chosen by error code. FutureWrapper later maps those exceptions back to
 * AccountManager ones. The future is set by TaskExecutor.submit and must be present before
 * onSuccess or onFailure run.
 */
package com.draratro.snei.np.android.account.oauth.internal.task;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.os.Bundle;

import com.draratro.snei.np.android.account.oauth.hide.AuthResponseException;
import com.draratro.snei.np.android.account.oauth.internal.sso.session.TaskContext;
import com.draratro.snei.np.android.account.oauth.internal.util.BundleUtils;
import com.draratro.snei.np.android.common.net.exception.RequestException;
import com.draratro.snei.np.android.common.net.exception.ResponseException;

import java.io.IOException;

public abstract class OAuthRequest<V> {
    
    /**
     * Always throws. For example, ERROR_CODE_NETWORK_ERROR gives IOException, which FutureWrapper
     * rethrows as is. BAD_ARGUMENTS gives IllegalArgumentException, which FutureWrapper reports as
     * OperationCanceledException. Unknown codes become AuthenticatorException.
     */
    private static void throwForCode(final int code, final String message)
            throws AuthenticatorException, IOException {
        if (code == AccountManager.ERROR_CODE_NETWORK_ERROR) {
            throw new IOException(message);
        } else if (code == AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION) {
            throw new UnsupportedOperationException(message);
        } else if (code == AccountManager.ERROR_CODE_INVALID_RESPONSE) {
            throw new AuthenticatorException(message);
        } else if (code == AccountManager.ERROR_CODE_BAD_ARGUMENTS) {
            throw new IllegalArgumentException(message);
        } else {
            throw new AuthenticatorException(message);
        }
    }

    /**
     * Copies the error's response into a Bundle. When no activity is available to launch a
     * returned KEY_INTENT, it adds an int under "9qz", but it never overwrites a value already
     * there.
     */
    protected Bundle buildBundle(final AuthResponseException error, final Activity activity) {
        final Bundle result = BundleUtils.toBundle(error.getResponse());
        final boolean noActivity = (activity == null);
        final boolean hasIntent = result.containsKey(AccountManager.KEY_INTENT);
        final boolean alreadySet = result.containsKey("9qz");
        if (noActivity && hasIntent && !alreadySet) {
            result.putInt("9qz", -2131755004);
        }
        return result;
    }

    protected abstract V handleSuccess(TaskContext taskContext, V result);

    protected void checkResult(Bundle result) throws AuthenticatorException, OperationCanceledException,
            AuthResponseException, IOException {
        if (result == null) {
            throw new OperationCanceledException("No bundle");
        }
        final boolean success = result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT);
        if (!success) {
            final int errorCode = result.getInt(AccountManager.KEY_ERROR_CODE, -1);
            // A missing code defaults to -1. Like 0 or any negative code, it is reported as
            // AuthResponseException carrying the whole bundle instead of a mapped exception.
            if (errorCode > 0) {
                String message = result.getString(AccountManager.KEY_ERROR_MESSAGE);
                throwForCode(errorCode, message);
            } else {
                throw new AuthResponseException(result);
            }
        }
    }

    protected abstract void prepare(final TaskContext taskContext) throws RequestException;

    protected void setFuture(FutureWrapper<V> future) {
        this.future = future;
    }

    protected abstract V handleFailure(TaskContext taskContext, Exception ex);

    protected FutureWrapper<V> getFuture() {
        return future;
    }

    private FutureWrapper<V> future = null;

    protected abstract V perform(TaskContext taskContext) throws AuthenticatorException,
            OperationCanceledException, RequestException, ResponseException, IOException;

    protected void start(TaskContext taskContext) throws RequestException {
        prepare(taskContext);
    }

    public V execute(TaskContext taskContext) throws AuthenticatorException,
            OperationCanceledException, RequestException, ResponseException,
            IOException {
        return perform(taskContext);
    }

    public V onFailure(TaskContext taskContext, Exception ex) {
        // Throws NullPointerException if no future was set, so requests must go through
        // TaskExecutor.submit. Allowing the main thread lets a posted callback read the result
        // there.
        future.allowMainThread();
        return handleFailure(taskContext, ex);
    }

    public V onSuccess(TaskContext taskContext, V result) {
        future.allowMainThread();
        return handleSuccess(taskContext, result);
    }

}
