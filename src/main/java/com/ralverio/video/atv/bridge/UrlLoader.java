/*
 * Sink through which sendMessage hands each javascript: URL onward.
 */
package com.ralverio.video.atv.bridge;

public interface UrlLoader {
    void loadUrl(String url);
}
