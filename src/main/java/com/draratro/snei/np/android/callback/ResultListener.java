/*
 * Callback contract for the lifecycle of an asynchronous operation: start, progress, success,
 * error, cancellation and completion, with a cookie identifying the call on most events.
 */
package com.draratro.snei.np.android.callback;

/**
 * Result notifier
 */
public interface ResultListener {
    // 通信開始
    void onStart(Object cookie);
    // 成功時
    void onSuccess(Object result);
    // 例外発生
    void onError(Object cookie, Throwable t);
    // 通信キャンセル
    void onCancel(Object cookie);
    void onProgress(Object progress);
    // 通信完了
    void onComplete(Object progress);
}
