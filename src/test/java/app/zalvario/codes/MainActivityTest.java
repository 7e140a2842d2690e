/*
 * Starts MainActivity under Robolectric and checks the URL it loads, that its WebViewClient serves
 * index.html from the packaged assets, and which origins isOurs accepts.
 */
package app.zalvario.codes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsLoadsThePageAndServesItFromTheAssets() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.bridge);
        // The activity's content view is the WebView itself, the first child of
        // android.R.id.content.
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView shadow = shadowOf(web);
        assertEquals("https://appassets.androidplatform.net/assets/index.html", shadow.getLastLoadedUrl());

        // Robolectric's WebView records the loaded URL without fetching it, so the client is
        // called directly with a hand-built request.
        WebResourceResponse page = shadow.getWebViewClient().shouldInterceptRequest(web, get(
                Uri.parse(shadow.getLastLoadedUrl())));
        assertEquals("text/html", page.getMimeType());
        String html = new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
        // The HTML must mention the bridge's postMessage call, which shows that the page came from
        // the app's own assets.
        assertTrue(html.contains("ZalvarioCodesAndroid.postMessage"));

        assertTrue(MainActivity.isOurs(Uri.parse("https://appassets.androidplatform.net")));
        assertFalse(MainActivity.isOurs(Uri.parse("https://example.com")));
        // The same host over http fails because isOurs also requires the https scheme.
        assertFalse(MainActivity.isOurs(Uri.parse("http://appassets.androidplatform.net")));
    }

    /**
     * Only getUrl matters, because the client passes just the request's URL to the asset loader;
     * the other methods only satisfy the interface.
     */
    private static WebResourceRequest get(Uri url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return url; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
