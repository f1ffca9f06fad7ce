/*
 * Checks that launch loads the bundled page with the bridge attached, and that the page's
 * WebViewClient serves assets only for its own origin. request builds a minimal GET
 * WebResourceRequest with an optional Sec-Fetch-Dest header. The tests can therefore call the
 * client's intercept and override methods directly, passing null for the WebView.
 */
package com.solnera.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.solnera.tv.stubs.PageScripts;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1 and 2: the start shows the bundled page, which the app serves from its assets. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {
    static WebResourceRequest request(String url, boolean mainFrame, String dest) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            // With dest null, no headers are sent.
            public Map<String, String> getRequestHeaders() { return dest == null ? Map.of() : Map.of("Sec-Fetch-Dest", dest); }
        };
    }

    @Test
    public void startLoadsTheBundledPageWithTheBridge() throws Exception {
        PageScripts page = new App().page;
        assertEquals("https://augusta.invalid/", page.getLastLoadedUrl());
        assertNotNull(page.getJavascriptInterface("AugustaAndroid"));
        // The WebView argument is null here, so the client must answer from the request alone.
        WebResourceResponse index = page.getWebViewClient().shouldInterceptRequest(null, request("https://augusta.invalid/", true, null));
        assertEquals("text/html", index.getMimeType());
        // The served index page references app.js.
        assertTrue(new String(index.getData().readAllBytes(), "UTF-8").contains("app.js"));
    }

    @Test
    public void servesAssetsOnlyFromTheOrigin() throws Exception {
        WebViewClient client = new App().page.getWebViewClient();
        assertEquals("application/javascript", client.shouldInterceptRequest(null, request("https://augusta.invalid/app.js", false, "script")).getMimeType());
        // The MIME type follows the extension: .js and .json get their own types.
        assertEquals("application/json", client.shouldInterceptRequest(null, request("https://augusta.invalid/license-config.json", false, null)).getMimeType());
        // A missing asset gets 404 rather than null, so it never falls through to the network.
        assertEquals(404, client.shouldInterceptRequest(null, request("https://augusta.invalid/missing.css", false, null)).getStatusCode());
        // A path with .. is refused with 404, not resolved to index.html.
        assertEquals(404, client.shouldInterceptRequest(null, request("https://augusta.invalid/a/../index.html", false, null)).getStatusCode());
        // A foreign image gets null, which lets the WebView load it itself. A foreign document or
        // script gets 404.
        assertNull(client.shouldInterceptRequest(null, request("https://images.example/logo.png", false, "image")));
        assertEquals(404, client.shouldInterceptRequest(null, request("https://images.example/", true, "document")).getStatusCode());
        assertEquals(404, client.shouldInterceptRequest(null, request("https://images.example/x.js", false, "script")).getStatusCode());
        // false keeps in-origin navigation in the WebView. true takes over the load of any other
        // site.
        assertFalse(client.shouldOverrideUrlLoading(null, request("https://augusta.invalid/index.html", true, null)));
        assertTrue(client.shouldOverrideUrlLoading(null, request("https://elsewhere.example/", true, null)));
    }
}
