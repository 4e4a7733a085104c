package com.lanlanex.sng.util;

import android.util.Log;
import android.webkit.WebView;

/*
 * Routes the app's webviews through an HTTP proxy. The WebView takes its proxy from the
 * http(s).proxyHost and http(s).proxyPort system properties, so they are set before it loads.
 */
public class WebviewProxy {

    public static void setProxy(WebView webview, String host, int port) {
        Log.d("WebviewProxy", "Proxy for " + webview + ": " + host + ":" + port);
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", host);
            System.setProperty(scheme + ".proxyPort", String.valueOf(port));
        }
    }
}
