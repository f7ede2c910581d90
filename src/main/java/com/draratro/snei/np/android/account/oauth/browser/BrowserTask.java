package com.draratro.snei.np.android.account.oauth.browser;

import android.accounts.AccountManagerCallback;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.draratro.snei.np.android.account.oauth.internal.task.CallbackTask;
import com.draratro.snei.np.android.account.oauth.hide.BrowserResponseReceiver;
import com.draratro.snei.np.android.account.oauth.response.BrowserResponseHolder;
import com.draratro.snei.np.android.common.Logger;
import com.draratro.snei.np.android.common.ThreadUtils;
import com.draratro.snei.np.android.common.oauth.error.AuthException;

/**
 * Base for tasks that hand off to a browser activity. launchBrowser blocks the calling thread on
 * lock until the receiver responds. The receiver is given a handler on the main looper.
 */
public abstract class BrowserTask<V> extends CallbackTask<V> {

    private final Object lock = new Object();
    private final Handler mainHandler;

    public BrowserTask(Context context, AccountManagerCallback<V> callback, Handler handler) {
        super(callback, handler);
        mainHandler = new Handler(context.getMainLooper());
    }

    /**
     * Launches the browser activity and waits for its response.
     * @param activity The {@link Activity} that starts the browser activity.
     * @param component The browser activity class.
     * @param uri The {@link Uri} to open in the browser activity.
     * @return the response bundle.
     * @throws OperationCanceledException if the request was canceled or interrupted
     * @throws AuthException if the response carries an error code
     */
    public Bundle launchBrowser(
            Activity activity,
            Class<? extends Activity> component,
            Uri uri)
            throws OperationCanceledException, AuthException {

        final BrowserResponseReceiver receiver = new BrowserResponseReceiver(mainHandler, lock);
        final BrowserResponseHolder holder = BrowserResponseHolder.getInstance();

        try {
            // The receiver is registered and the activity started while lock is held, and the wait
            // happens under the same lock, so a reply cannot signal before the wait begins.
            synchronized (lock) {
                Intent intent = new Intent(activity, component);
                intent.putExtra("EGH", true);
                intent.putExtra("GnH", uri.toString());
                try {
                    holder.setReceiver(receiver);
                    activity.startActivity(intent);
                } catch (RuntimeException e) {
                    Logger.error(
                            BrowserTask.class.getSimpleName(),
                            "Caught the exception. %s: %s",
                            e.getClass().getSimpleName(), e.getMessage());
                    // A failure to start the activity is reported as a cancel.
                    throw new OperationCanceledException(e);
                }
                ThreadUtils.await(lock);
            }
        } catch (InterruptedException e) {
            throw new OperationCanceledException();
        } finally {
            // Cleared on every path, so a later launch never reaches this receiver.
            holder.clearReceiver();
        }

        // Status 0 means failure. A non-zero "pD3" code becomes AuthException; a missing
        // or zero code is treated as a cancel.
        if (receiver.getResultCode() == Activity.RESULT_CANCELED) {
            int npError = receiver.getResultData().getInt("pD3", 0);
            if (npError == 0) {
                throw new OperationCanceledException();
            }
            throw new AuthException(npError);
        }
        return receiver.getResultData();
    }
}
