/*
 * Blocks the calling thread on an object's monitor until it is notified or interrupted.
 */
package com.draratro.snei.np.android.common;

/**
 * Thread helpers.
 */
public final class ThreadUtils {

    private ThreadUtils() {
    }

    /**
     * Waits on the lock until another thread notifies it. The caller holds the lock.
     */
    public static void await(Object lock) throws InterruptedException {
        // Without the lock's monitor held this throws IllegalMonitorStateException; wait can also
        // return without a notify, so callers recheck their condition after it returns.
        lock.wait();
    }
}
