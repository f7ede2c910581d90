/*
 * Links the activity side to a waiting task. onReceiveResult stores the result under the shared
 * lock and calls notifyAll, and the task, waiting on that same lock, reads the code and bundle
 * after it wakes.
 */
package com.draratro.snei.np.android.account.oauth.hide;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Receives the result of a browser or WebView activity from BrowserResponseHolder, keeps its code
 * and bundle, and wakes the task waiting on the lock. Until a result arrives it reads as a cancel.
 */
public class BrowserResponseReceiver extends ResultReceiver {

    private final Object lock;
    /**
     * These defaults make a task that stops waiting before any result arrives see a cancel with an
     * empty bundle.
     */
    private int resultCode = Activity.RESULT_CANCELED;
    private Bundle resultData = new Bundle();

    public BrowserResponseReceiver(Handler handler, Object lock) {
        super(handler);
        this.lock = lock;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        synchronized (lock) {
            this.resultCode = resultCode;
            // A null bundle becomes an empty one, so getResultData never returns null.
            this.resultData = resultData != null ? resultData : new Bundle();
            lock.notifyAll();
        }
    }

    public int getResultCode() {
        synchronized (lock) {
            return resultCode;
        }
    }

    public Bundle getResultData() {
        synchronized (lock) {
            return resultData;
        }
    }
}
