package com.solnera.tv.stubs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the WebView provider's file-chooser answer, which Robolectric lacks: the chosen
 * document's URI for RESULT_OK with data, else null.
 */
@Implements(WebChromeClient.FileChooserParams.class)
public class FileChooserResult {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null;
    }
}
