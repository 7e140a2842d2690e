/*
 * Hosts the app's page in a WebView that loads it from the packaged assets under an https origin,
 * and connects the page to a ZalvarioCodesBridge before the first load. Resume and pause are
 * reported to AppUpdates as inFront and leftFront, window focus is passed to the bridge, and on
 * destroy the bridge is closed before the WebView is torn down.
 */
package app.zalvario.codes;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.ComponentActivity;
import androidx.webkit.WebViewAssetLoader;

/**
 * The start: shows the app's page from its assets and answers its messages through the bridge.
 */
public final class MainActivity extends ComponentActivity {

    private static final String HOST = "appassets.androidplatform.net";

    ZalvarioCodesBridge bridge;
    private WebView web;

    /** Only the asset loader's own origin may talk to the bridge. */
    static boolean isOurs(Uri origin) {
        // Scheme, host and an unset port must all match, so the same host over http, or with an
        // explicit port, is rejected.
        return "https".equals(origin.getScheme()) && HOST.equals(origin.getHost())
                && origin.getPort() == -1;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The page is served from the assets under an https origin, never from file://.
        WebViewAssetLoader assets = new WebViewAssetLoader.Builder()
                .setDomain(HOST)
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
                .build();
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // The loader gives null for any URL outside its domain and the /assets/ path,
                // which leaves that request to the WebView itself.
                return assets.shouldInterceptRequest(request.getUrl());
            }
        });
        bridge = new ZalvarioCodesBridge(this);
        bridge.attach(web);
        setContentView(web);
        web.loadUrl("https://" + HOST + "/assets/index.html");
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUpdates.get(this).inFront(this);
    }

    @Override
    protected void onPause() {
        AppUpdates.get(this).leftFront(this);
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) bridge.onFocus();
    }

    @Override
    protected void onDestroy() {
        // The bridge is closed while the WebView it was attached to still exists.
        bridge.close();
        web.destroy();
        super.onDestroy();
    }
}
