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
    private boolean mainThreadAllowed = false;

    public FutureWrapper(Future<V> future) {
        this.future = future;
    }

    /**
     * A null time waits with no limit.
     */
    private V awaitResult(Long time, TimeUnit unit) throws AuthenticatorException,
            OperationCanceledException, IOException {
        try {
            if (!mainThreadAllowed) {
                // On the main thread, before allowMainThread, the IllegalStateException is caught
                // below. The task is then cancelled and OperationCanceledException is thrown.
                if (Looper.getMainLooper().equals(Looper.myLooper())) {
                    throw new IllegalStateException(
                            "calling this from your main thread can lead to blocking");
                }
            }
            if (time != null) {
                return future.get(time, unit);
            } else {
                return future.get();
            }
        } catch (CancellationException e) {
            final OperationCanceledException op = new OperationCanceledException();
            throw op;
        } catch (TimeoutException | InterruptedException | IllegalStateException e) {
            // fall through and cancel
        } catch (ExecutionException ex) {
            final Throwable cause = ex.getCause();
            if (cause instanceof CancellationException) {
                final OperationCanceledException op = new OperationCanceledException();
                throw op;
            } else if (cause instanceof IOException) {
                final IOException io = (IOException) cause;
                throw io;
            } else if (cause instanceof UnsupportedOperationException) {
                final AuthenticatorException ae = new AuthenticatorException(cause);
                throw ae;
            } else if (cause instanceof AuthenticatorException) {
                final AuthenticatorException ae = (AuthenticatorException) cause;
                throw ae;
            } else if (cause instanceof Error) {
                final Error error = (Error) cause;
                throw error;
            } else if (cause instanceof OperationCanceledException) {
                final OperationCanceledException oce = (OperationCanceledException) cause;
                throw oce;
            } else if (cause instanceof IllegalArgumentException) {
                final OperationCanceledException op = new OperationCanceledException(cause);
                throw op;
            } else if (cause instanceof IllegalStateException) {
                final OperationCanceledException op = new OperationCanceledException(cause);
                throw op;
            } else if (cause instanceof RuntimeException) {
                final RuntimeException re = (RuntimeException) cause;
                throw re;
            } else {
                // Other checked causes, including the ExecutionException TaskExecutor uses to wrap
                // an Error, reach callers as IllegalStateException.
                final IllegalStateException stateException = new IllegalStateException(cause);
                throw stateException;
            }
        } finally {
            // Always runs; cancelling an already completed future has no effect.
            cancel(true);
        }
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
