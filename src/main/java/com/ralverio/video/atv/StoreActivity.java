/*
 * Starts the TV app: it adds the player fragment, lays the store page in a WebView on top of it
 * and opens the page named by the start intent or the store page. The same JavascriptBridge object
 * is exposed to the page and given a UrlLoader that loads into this WebView, so the bridge can
 * change the page. A static field holds the running activity for the bridge to reach. Each
 * creation also starts the service that refreshes the recommendation cards.
 */
package com.ralverio.video.atv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;

import com.ralverio.video.atv.bridge.JavascriptBridge;
import com.ralverio.video.atv.bridge.UrlLoader;
import com.ralverio.video.atv.psv.recommendations.UpdateRecommendationsService;
import com.ralverio.video.atv.videoplayer.PlayerFragment;

/**
 * The launcher: shows the store page in a WebView over the player screen and joins the page to
 * native code through the JavascriptBridge.
 */
public class StoreActivity extends Activity {
    /** The store page. */
    static final String STORE_URL = "https://store.video-store.example/";
    /** The action a recommendation card starts this activity with; its data is the URL to show. */
    static final String ACTION_VIEW = "com.ralverio.video.atv.VIEW";

    /**
     * Set on every onCreate, so it holds the most recently created activity.
     */
    private static StoreActivity instance;

    private WebView webView;

    /**
     * Gives the running instance; JavascriptBridge takes its base context from it.
     */
    public static StoreActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the bridge is first made, since its constructor asks for this instance.
        instance = this;
        setContentView(R.layout.activity_store);
        // After a restart the fragment manager brings back the player itself, so adding it again
        // would give two players.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.player_container, new PlayerFragment()).commit();
        }

        // The page lies over the player, so the video shows where the page is transparent.
        webView = (WebView) findViewById(R.id.store_web_view);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // JavaScript must be on for the page to call the bridge at all.
        webView.getSettings().setJavaScriptEnabled(true);

        JavascriptBridge bridge = JavascriptBridge.getInstance();
        // The page reaches the bridge under this global name.
        webView.addJavascriptInterface(bridge, "JavascriptBridge");
        // Lets the bridge send the WebView to a new URL without holding the view.
        bridge.setUrlLoader(new UrlLoader() {
            @Override
            public void loadUrl(String url) {
                webView.loadUrl(url);
            }
        });

        // A recommendation card opens its own page; any other start opens the store.
        Intent intent = getIntent();
        if (ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            webView.loadUrl(intent.getDataString());
        } else {
            webView.loadUrl(STORE_URL);
        }
        // Runs on every creation, so the recommendation cards are refreshed each time the app
        // opens.
        startService(new Intent(this, UpdateRecommendationsService.class));
    }
}
