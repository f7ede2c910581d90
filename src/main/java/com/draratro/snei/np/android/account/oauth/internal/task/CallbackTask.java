/*
 * Extends OAuthRequest so that the optional AccountManagerCallback is posted to the given Handler
 * with this request's future once the success or failure handler finishes, even if it throws. The
 * callback can then call getResult, which onSuccess and onFailure permit by allowing the main
 * thread first.
 */
package com.draratro.snei.np.android.account.oauth.internal.task;

import android.accounts.AccountManagerCallback;
import android.os.Handler;

import com.draratro.snei.np.android.account.oauth.internal.sso.session.TaskContext;

public abstract class CallbackTask<V> extends OAuthRequest<V> {
	
	private final AccountManagerCallback<V> callback;
	private final Handler handler;
	
	public CallbackTask(final AccountManagerCallback<V> callback, final Handler handler) {
		this.callback = callback;
		this.handler = handler;
	}
	
	@Override
	public V onSuccess(TaskContext taskContext, V result) {
		try {
			return super.onSuccess(taskContext, result);
		} finally {
			notifyCallback();
		}
	}
	
	public void notifyCallback() {
		if (callback != null) {
			// The handler must be non-null whenever a callback is given.
			handler.post(new Runnable() {
				@Override
				public void run() {
					callback.run(getFuture());
				}
			});
		}
	}

	@Override
	public V onFailure(TaskContext taskContext, Exception ex) {
		try {
			return super.onFailure(taskContext, ex);
		} finally {
			notifyCallback();
		}
	}

}
