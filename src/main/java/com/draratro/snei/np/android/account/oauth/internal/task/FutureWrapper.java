/*
 * Adapts a java.util.concurrent Future to AccountManagerFuture and turns the causes of a failed
 * task into the exceptions the AccountManager API declares. Both getResult variants block in
 * awaitResult. It refuses the main thread until allowMainThread() has been called and cancels the
 * underlying future once it returns or throws.
 */
package com.draratro.snei.np.android.account.oauth.internal.task;

import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class FutureWrapper<V> implements AccountManagerFuture<V> {

    private final Future<V> future;
    /**
     * Set by OAuthRequest when its success or failure handler starts. Until then, getResult on the
     * main looper thread is refused.
     */
    private boolean mainThreadAllowed = false;

    public FutureWrapper(Future<V> future) {
        this.future = future;
    }

    private V awaitResult(Long time, TimeUnit unit) throws AuthenticatorException,
            OperationCanceledException, IOException {
        try {
            if (!mainThreadAllowed) {
                // The IllegalStateException thrown here is caught by the multi-catch below. A
                // main-thread caller therefore gets OperationCanceledException, and the task is
                // cancelled.
                if (Looper.getMainLooper().equals(Looper.myLooper())) {
                    throw new IllegalStateException(
                            "calling this from your main thread can lead to blocking");
                }
            }
            if (time != null) {
                // A null time means waiting without limit. getResult() passes null, and
                // getResult(long, TimeUnit) autoboxes its timeout.
                return future.get(time, unit);
            } else {
                return future.get();
            }
        } catch (CancellationException e) {
            throw new OperationCanceledException();
        } catch (TimeoutException | InterruptedException | IllegalStateException e) {
            // fall through and cancel
        } catch (ExecutionException ex) {
            // Causes are mapped to mirror OAuthRequest.throwForCode. IOException is rethrown as
            // is, and UnsupportedOperationException becomes AuthenticatorException.
            // IllegalArgumentException and IllegalStateException become
            // OperationCanceledException. Other runtime causes are rethrown, and remaining checked
            // ones are wrapped in IllegalStateException.
            final Throwable cause = ex.getCause();
            if (cause instanceof CancellationException) {
                throw new OperationCanceledException();
            } else if (cause instanceof IOException) {
                throw (IOException) cause;
            } else if (cause instanceof UnsupportedOperationException) {
                throw new AuthenticatorException(cause);
            } else if (cause instanceof AuthenticatorException) {
                throw (AuthenticatorException) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            } else if (cause instanceof OperationCanceledException) {
                throw (OperationCanceledException) cause;
            } else if (cause instanceof IllegalArgumentException) {
                throw new OperationCanceledException(cause);
            } else if (cause instanceof IllegalStateException) {
                throw new OperationCanceledException(cause);
            } else if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else {
                throw new IllegalStateException(cause);
            }
        } finally {
            // Runs on every exit. On a completed future cancel has no effect, while after a
            // timeout or interrupt it stops the task with interruption.
            cancel(true);
        }
        // Reached only after a timeout, an interrupt or the main-thread refusal.
        throw new OperationCanceledException();
    }

    public void allowMainThread() {
        this.mainThreadAllowed = true;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return future.cancel(mayInterruptIfRunning);
    }

    @Override
    public V getResult() throws AuthenticatorException, OperationCanceledException, IOException {
        return awaitResult(null, null);
    }

    @Override
    public V getResult(long timeout, TimeUnit unit) throws AuthenticatorException,
            OperationCanceledException, IOException {
        return awaitResult(timeout, unit);
    }

    @Override
    public boolean isCancelled() {
        return future.isCancelled();
    }

    @Override
    public boolean isDone() {
        return future.isDone();
    }

}
