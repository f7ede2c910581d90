/*
 * Checks how FutureWrapper turns a finished task's failure into the exceptions AccountManager
 * callers expect, and that on the main thread it gives a result only after allowMainThread().
 */
package com.draratro.snei.np.android.account.oauth.internal.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class FutureWrapperTest {

    /**
     * The task is run before it is wrapped, so getResult never waits and tests only the mapping
     * and the thread check.
     */
    private static FutureWrapper<String> done(FutureTask<String> task, boolean allowMainThread) {
        task.run();
        FutureWrapper<String> future = new FutureWrapper<String>(task);
        if (allowMainThread) {
            future.allowMainThread();
        }
        return future;
    }

    private static FutureWrapper<String> failing(Exception e) {
        return done(new FutureTask<String>(() -> {
            throw e;
        }), true);
    }

    @Test
    public void failuresAreMappedToAccountManagerExceptions() {
        assertThrows(IOException.class, () -> failing(new IOException()).getResult());
        assertThrows(AuthenticatorException.class, () -> failing(new UnsupportedOperationException()).getResult());
        assertThrows(OperationCanceledException.class, () -> failing(new IllegalArgumentException()).getResult());
        assertThrows(OperationCanceledException.class, () -> failing(new IllegalStateException()).getResult());
        // A checked exception outside the mapped kinds surfaces as IllegalStateException.
        assertThrows(IllegalStateException.class, () -> failing(new Exception()).getResult());
        RuntimeException other = new ArithmeticException();
        // Any other unchecked exception is rethrown as the very same instance.
        assertSame(other, assertThrows(RuntimeException.class, () -> failing(other).getResult()));
    }

    @Test
    public void mainThreadGetsTheResultOnlyOnceAllowed() throws Exception {
        // The test runs on the main thread, so without allowMainThread the call is refused even
        // though the task is already done.
        assertThrows(OperationCanceledException.class,
                () -> done(new FutureTask<String>(() -> "x"), false).getResult());
        assertEquals("x", done(new FutureTask<String>(() -> "x"), true).getResult());
    }
}
