/*
 * Gets the WebView CookieManager; on releases before Lollipop it first creates and syncs the
 * legacy CookieSyncManager, which is otherwise left null.
 */
package com.draratro.snei.np.android.cookie;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

/**
 * Cookie setup.
 */
public class CookieSetup {
    private final CookieSyncManager syncManager;
    private final CookieManager cookieManager;

    public CookieSetup(Context context) {
        // Below API 21 the sync manager is created from the Context and synced at once. On API 21
        // and later it is never created, so syncManager is null there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // LOLLIPOP未満の場合
            // CookieSyncManager初期化
            syncManager = CookieSyncManager.createInstance(context);

            // 初期化に伴う同期実行
            syncManager.sync();
        } else {
            // LOLLIPOP以上の場合はsyncManagerにnullを設定
            syncManager = null;
        }
        // CookieManagerインスタンス取得
        cookieManager = CookieManager.getInstance();
    }
}
