/*
 * Holds one process-wide CookieManager that only accepts cookies from the original server, and
 * installs it as the JVM default cookie handler.
 */
package com.ralverio.video.atv.videoplayer.player;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

public class CookieSetup {
    private static final CookieManager cookieManager = new CookieManager();
    static {
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    public static void installCookieManager() {
        // The identity check makes repeated calls no-ops. Any other default handler gets replaced.
        if (CookieHandler.getDefault() != cookieManager) {
            CookieHandler.setDefault(cookieManager);
        }
    }
}
