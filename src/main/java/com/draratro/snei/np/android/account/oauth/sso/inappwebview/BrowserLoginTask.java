/*
 * Base for sign-in and sign-out tasks that must show an activity and block the worker thread until
 * that activity reports back. launchBrowserAndWait registers a fresh BrowserResponseReceiver with
 * the shared BrowserResponseHolder instance and starts the given activity with the auth and
 * redirect URIs as extras. It then waits on a lock also handed to the receiver and turns the
 * receiver's result into a bundle or an exception. Subclasses supply the task steps inherited from
 * CallbackTask.
 */
package com.draratro.snei.np.android.account.oauth.sso.inappwebview;

import android.accounts.AccountManagerCallback;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.draratro.snei.np.android.account.oauth.hide.BrowserResponseReceiver;
import com.draratro.snei.np.android.account.oauth.response.BrowserResponseHolder;
import com.draratro.snei.np.android.account.oauth.internal.task.CallbackTask;
import com.draratro.snei.np.android.common.Logger;
import com.draratro.snei.np.android.common.ThreadUtils;
import com.draratro.snei.np.android.common.oauth.error.AuthException;

public abstract class BrowserLoginTask<V> extends CallbackTask<V> {

    private final Handler mainHandler;
    private final Object lock = new Object();

    public BrowserLoginTask(Context context, AccountManagerCallback<V> callback, Handler handler) {
        super(callback, handler);
        // The receiver gets a handler on the main looper, independent of the callback handler
        // passed to super.
        mainHandler = new Handler(context.getMainLooper());
    }

    public Bundle launchBrowserAndWait(Activity activity, Class<? extends Activity> cls, Uri authUri,
                                       Uri redirectUri) throws OperationCanceledException, AuthException {
        BrowserResponseReceiver receiver = new BrowserResponseReceiver(mainHandler, lock);
        BrowserResponseHolder holder = BrowserResponseHolder.getInstance();

        try {
            // The monitor is held from before startActivity until the wait begins, so a receiver
            // synchronizing on the same lock cannot report in between.
            synchronized (lock) {
                Intent intent = new Intent(activity, cls);
                intent.putExtra("EGH", true);
                intent.putExtra("GnH", authUri.toString());
                intent.putExtra("jYf", redirectUri.toString());

                try {
                    holder.setReceiver(receiver);
                    activity.startActivity(intent);
                } catch (RuntimeException e) {
                    Logger.warn(BrowserLoginTask.class.getSimpleName(),
                                "Caught the exception. %s: %s", e.getClass().getSimpleName(),
                                e.getMessage());
                    throw new OperationCanceledException(e);
                }
                // waits until the activity reports its result
                ThreadUtils.await(lock);
            }
        } catch (InterruptedException e) {
            // An interrupted wait is reported as cancellation.
            throw new OperationCanceledException();
        } finally {
            // Runs on every exit path, so the holder never keeps this receiver after the call
            // returns or throws.
            holder.clearReceiver();
        }
        // Example: RESULT_CANCELED with no error code in the data reads the default 0 and means
        // user cancellation; a nonzero code becomes AuthException with that code.
        if (receiver.getResultCode() == Activity.RESULT_CANCELED) {
            int errorCode = receiver.getResultData().getInt("pD3", 0);
            if (errorCode == 0) {
                throw new OperationCanceledException();
            }
            throw new AuthException(errorCode);
        }
        return receiver.getResultData();
    }
}
