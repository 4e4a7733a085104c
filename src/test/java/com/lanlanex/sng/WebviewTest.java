/*
 * Drives MainActivity's webview calls (add, move, hide, show, remove, proxy and cookies) against
 * Robolectric's WebView shadow and checks both the view in the layout and the calls reported to
 * the game. The shadow fetches nothing, so the tests call the WebViewClient callbacks themselves
 * and read the last loaded URL. Each test starts a fresh activity, and the proxy system properties
 * are cleared afterwards.
 */
package com.lanlanex.sng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.widget.RelativeLayout;

import com.lanlanex.sng.util.PWSWebview;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

public class WebviewTest extends AppTest {
    /**
     * The shadow only records this URL, so nothing needs to listen at this address.
     */
    private static final String PAGE = "http://127.0.0.1:8080/news";
    private MainActivity activity;

    @Before
    public void startApp() {
        activity = start(launcherIntent());
    }

    /**
     * System properties are JVM-wide, and the default ProxySelector reads them, so a proxy set in
     * one test would route every later test through it.
     */
    @After
    public void clearProxy() {
        for (String property : new String[] {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"}) {
            System.clearProperty(property);
        }
    }

    /**
     * The webviews are children of the layout with id 1000. Each test expects at most one child
     * there.
     */
    private RelativeLayout layout() {
        return activity.findViewById(1000);
    }

    // addWebview goes through the UI and the non-UI thread before the page loads
    private PWSWebview addWebview() {
        activity.addWebview(PAGE, 10, 20, 300, 200);
        // Both conditions must hold, so the returned webview is already in the layout and has been
        // asked to load PAGE.
        waitFor(() -> layout().getChildCount() == 1 && PAGE.equals(shadowOf((PWSWebview) layout().getChildAt(0)).getLastLoadedUrl()));
        return (PWSWebview) layout().getChildAt(0);
    }

    @Test
    public void addWebviewLoadsThePageAndPassesItsJsonToTheGame() throws Exception {
        PWSWebview webview = addWebview();
        ShadowWebView shadow = shadowOf(webview);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) webview.getLayoutParams();
        // Traced from the call above: the arguments 10, 20, 300, 200 become leftMargin 10,
        // bottomMargin 20, width 300 and height 200. The view is aligned to the parent's bottom,
        // so the second coordinate counts up from the bottom edge.
        assertEquals(List.of(300, 200, 10, 20, RelativeLayout.TRUE),
                List.of(lp.width, lp.height, lp.leftMargin, lp.bottomMargin, lp.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]));
        assertTrue(webview.getSettings().getJavaScriptEnabled());

        // The page finishing makes the client load a javascript: URL that hands the json element's
        // inner HTML to the PageViewer interface.
        shadow.getWebViewClient().onPageFinished(webview, PAGE);
        assertEquals("javascript:window.PageViewer.print(document.getElementById('json').innerHTML);", shadow.getLastLoadedUrl());
        MainActivity.JFace pageViewer = (MainActivity.JFace) shadow.getJavascriptInterface("PageViewer");
        // Since API 17, JavaScript can reach only methods that carry this annotation, and the
        // shadow does not enforce that, so the test checks for it by reflection.
        assertTrue(MainActivity.JFace.class.getMethod("print", String.class).isAnnotationPresent(JavascriptInterface.class));
        pageViewer.print("{\"puzzles\":3}");
        assertTrue(calls.contains("PassHTMLDataToJNI({\"puzzles\":3})"));

        // A load error must blank the page, hide the view and pass the error description on to the
        // game.
        shadow.getWebViewClient().onReceivedError(webview, -2, "net::ERR_NAME_NOT_RESOLVED", PAGE);
        assertEquals("about:blank", shadow.getLastLoadedUrl());
        assertEquals(View.INVISIBLE, webview.getVisibility());
        assertTrue(calls.contains("WebviewFailed(net::ERR_NAME_NOT_RESOLVED)"));
    }

    @Test
    public void moveHideShowAndRemoveChangeTheWebviewOnScreen() {
        PWSWebview webview = addWebview();
        activity.moveWebView(0, 0, 5, 6, 100, 50);
        activity.setWebViewTransparent(0, 0);
        // Move and visibility changes are posted to the main looper, so it must be idled before
        // the view is read. The last four arguments of moveWebView become left 5, bottom 6, width
        // 100 and height 50.
        shadowOf(Looper.getMainLooper()).idle();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) webview.getLayoutParams();
        assertEquals(List.of(100, 50, 5, 6), List.of(lp.width, lp.height, lp.leftMargin, lp.bottomMargin));
        assertEquals(List.of(View.GONE, Color.TRANSPARENT, 0f),
                List.of(webview.getVisibility(), shadowOf(webview).getBackgroundColor(), webview.getAlpha()));

        // Unlike the transparent call, the opaque call restores visibility, a white background and
        // full alpha.
        activity.setWebViewOpaque(1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(View.VISIBLE, Color.WHITE, 1f),
                List.of(webview.getVisibility(), shadowOf(webview).getBackgroundColor(), webview.getAlpha()));

        activity.removeWebview();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, layout().getChildCount());
    }

    @Test
    public void httpProxySettingRoutesTheNewWebviewThroughIt() {
        // The proxy is set before addWebview, so it must be applied when the webview is created.
        // The test reads it back through the default ProxySelector.
        activity.HTTP_PROXY = "127.0.0.1:3128";
        addWebview();
        InetSocketAddress proxy = (InetSocketAddress) ProxySelector.getDefault().select(URI.create("http://example.com/")).get(0).address();
        assertEquals("127.0.0.1:3128", proxy.getHostString() + ":" + proxy.getPort());
    }

    @Test
    public void clearCookiesEmptiesTheJarBeforeTheNextPageLoads() {
        // The cookie is stored before clearCookies, so an empty jar after the page loads shows
        // that clearing worked.
        CookieManager.getInstance().setCookie(PAGE, "session=abc");
        activity.clearCookies();
        addWebview();
        assertFalse(CookieManager.getInstance().hasCookies());
    }
}
