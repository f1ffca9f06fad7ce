package com.solnera.tv.stubs;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the page's side of the WebView, which runs no JavaScript under Robolectric: keeps
 * every script the app evaluates in the page, in order, and echoes each one when echo is set.
 */
@Implements(WebView.class)
public class PageScripts extends ShadowWebView {
    public static volatile PrintStream echo;
    public final List<String> scripts = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        if (echo != null) echo.println(script);
        // The script is only recorded and echoed, never run: ShadowWebView keeps it and the
        // callback gets no result, unlike a device WebView, which runs it in the page.
        super.evaluateJavascript(script, callback);
    }
}
