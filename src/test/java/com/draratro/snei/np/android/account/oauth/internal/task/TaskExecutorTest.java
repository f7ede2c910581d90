/*
 * Checks that TaskExecutor runs submitted OAuthRequests one after another in submit order, passes
 * a perform result through handleSuccess, and, when prepare throws, either returns handleFailure's
 * value or lets the failure reach the caller through FutureWrapper.
 */
package com.draratro.snei.np.android.account.oauth.internal.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.accounts.OperationCanceledException;

import com.draratro.snei.np.android.account.oauth.hide.SessionState;
import com.draratro.snei.np.android.account.oauth.internal.sso.session.TaskContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TaskExecutorTest {

    /**
     * Synchronized because perform appends from the executor's thread while the test reads the
     * list.
     */
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());

    /**
     * With onFailure non-null, prepare throws, so perform never runs and the task shows up only
     * through handleFailure.
     */
    private OAuthRequest<String> task(final String name, final long millis, final String onFailure) {
        return new OAuthRequest<String>() {
            @Override
            protected void prepare(TaskContext context) {
                if (onFailure != null) {
                    throw new IllegalArgumentException(name);
                }
            }

            @Override
            protected String perform(TaskContext context) {
                try {
                    Thread.sleep(millis);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                log.add(name);
                return name;
            }

            @Override
            protected String handleSuccess(TaskContext context, String result) {
                return result + " done";
            }

            @Override
            protected String handleFailure(TaskContext context, Exception ex) {
                // This is reached only after prepare has thrown, so onFailure is never null here;
                // an empty string turns into a null result.
                return onFailure.isEmpty() ? null : onFailure;
            }
        };
    }

    /**
     * Polls every 5 ms until the task is done, so getResult has nothing left to wait for.
     */
    private static String result(FutureWrapper<String> future) throws Exception {
        while (!future.isDone()) {
            Thread.sleep(5);
        }
        return future.getResult();
    }

    @Test
    public void runsTasksInOrderAndHandsOnFailures() throws Exception {
        TaskExecutor executor = new TaskExecutor(new TaskContext(SessionState.SignedOut, null));
        FutureWrapper<String> slow = executor.submit(task("a", 100, null));
        FutureWrapper<String> refused = executor.submit(task("b", 0, "b refused"));
        FutureWrapper<String> unhandled = executor.submit(task("c", 0, ""));
        FutureWrapper<String> fast = executor.submit(task("d", 0, null));

        assertEquals("d done", result(fast));
        assertEquals("a done", result(slow));
        assertEquals("b refused", result(refused));
        // handleFailure gave null: the prepare failure itself, as FutureWrapper maps it
        assertThrows(OperationCanceledException.class, () -> result(unhandled));
        // "a" sleeps 100 ms yet is logged before "d", so tasks do not overlap; "b" and "c" never
        // performed.
        assertEquals(Arrays.asList("a", "d"), log);
    }
}
