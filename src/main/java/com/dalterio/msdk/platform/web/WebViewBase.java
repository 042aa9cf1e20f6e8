/*
 * A WebView with JavaScript and DOM storage enabled from construction, plus a switch between
 * hardware and software layer drawing.
 */
package com.dalterio.msdk.platform.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The SDK's WebView: JavaScript and DOM storage on, for the pages it shows.
 */
public class WebViewBase extends WebView {

    @SuppressLint("SetJavaScriptEnabled")
    public WebViewBase(Context context) {
        super(context);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
    }

    /** A hardware layer when enabled, else a software one. */
    public void setEnableHardwareAccelerated(boolean enable) {
        // The null paint leaves the layer drawn without extra paint settings.
        setLayerType(enable ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);
    }
}
