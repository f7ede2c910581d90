/*
 * Holds at most one process-wide BrowserResponseReceiver and hands it one result. Each send clears
 * the receiver, so later sends do nothing until a new receiver is set.
 */
package com.draratro.snei.np.android.account.oauth.response;

import android.app.Activity;
import android.os.Bundle;

import com.draratro.snei.np.android.account.oauth.hide.BrowserResponseReceiver;

public final class BrowserResponseHolder {

    private static BrowserResponseHolder sInstance = null;

    public static synchronized BrowserResponseHolder getInstance() {
        if (sInstance == null) {
            sInstance = new BrowserResponseHolder();
        }
        return sInstance;
    }
    
    private BrowserResponseReceiver receiver = null;

    public synchronized void clearReceiver() {
        if (receiver != null) {
            receiver = null;
        }
    }

    public synchronized void setReceiver(BrowserResponseReceiver newReceiver) {
        if (newReceiver != null) {
            // A new receiver first cancels any previous one with an empty Bundle, so an earlier
            // waiter still gets an answer. A null argument changes nothing.
            sendError(new Bundle());
            receiver = newReceiver;
        }
    }

    public synchronized void sendError(Bundle resultData) {
        if (receiver != null) {
            receiver.send(Activity.RESULT_CANCELED, resultData);
            receiver = null;
        }
    }

    public synchronized void sendSuccess(Bundle resultData) {
        if (receiver != null) {
            receiver.send(Activity.RESULT_OK, resultData);
            receiver = null;
        }
    }

    public synchronized boolean hasReceiver() {
        return receiver != null;
    }

}
