/*
 * Runs OAuthRequests one at a time on a single background thread and stores a FutureWrapper around
 * each Future on its request. A pending map, keyed by each callable's hash code, tracks submitted
 * work so cancelAll can cancel it. A callable removes itself when it finishes, then routes the
 * outcome to the request's onSuccess or onFailure.
 */
package com.draratro.snei.np.android.account.oauth.internal.task;

import android.annotation.SuppressLint;

import com.draratro.snei.np.android.account.oauth.internal.sso.session.TaskContext;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class TaskExecutor {

    private final class TaskCallable<V> implements Callable<V> {

        private final OAuthRequest<V> request;

        public TaskCallable(final OAuthRequest<V> request) {
            this.request = request;
        }

        public OAuthRequest<V> getRequest() {
            return request;
        }

        @Override
        public V call() throws Exception {
            V result = null;
            Throwable ex = null;
            try {
                request.start(taskContext);
                result = request.execute(taskContext);
            } catch (Throwable t) {
                ex = t;
            } finally {
                synchronized (TaskExecutor.this.pending) {
                    // hashCode() here is the TaskCallable's own, the same key that submit stored.
                    // Taking the pending lock also waits until submit has finished setFuture, so
                    // onSuccess and onFailure never see a null future.
                    TaskExecutor.this.pending.remove(hashCode());
                }
                if (ex != null) {
                    if (ex instanceof Exception) {
                        result = request.onFailure(taskContext, (Exception) ex);
                        // A null from the failure handler rethrows the original exception, so the
                        // future fails with it as cause. A non-null value becomes the future's
                        // normal result.
                        if (result == null) {
                            throw (Exception) ex;
                        }
                    } else {
                        // Errors skip onFailure and fail the future wrapped in an
                        // ExecutionException.
                        throw new ExecutionException(ex);
                    }
                } else {
                    result = request.onSuccess(taskContext, result);
                }
            }
            return result;
        }

    }

    private final TaskContext taskContext;

    @SuppressLint("UseSparseArrays")
    private final HashMap<Integer, TaskCallable<?>> pending = new HashMap<Integer, TaskCallable<?>>();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public TaskExecutor(final TaskContext taskContext) {
        this.taskContext = taskContext;
    }

    public <V> FutureWrapper<V> submit(OAuthRequest<V> request) {
        synchronized (pending) {
            final TaskCallable<V> callable = new TaskCallable<V>(request);
            Future<V> future = executor.submit(callable);
            request.setFuture(new FutureWrapper<V>(future));
            pending.put(callable.hashCode(), callable);
        }
        return request.getFuture();
    }

    public void cancelAll(final boolean mayInterruptIfRunning) {
        synchronized (pending) {
            // Running tasks are interrupted only if mayInterruptIfRunning is true. They still
            // remove themselves when done, which does nothing on the emptied map.
            for (Map.Entry<Integer, TaskCallable<?>> entry : pending.entrySet()) {
                TaskCallable<?> callable = entry.getValue();
                FutureWrapper<?> future = callable.getRequest().getFuture();
                if (future != null) {
                    future.cancel(mayInterruptIfRunning);
                }
            }
            pending.clear();
        }
    }

}
