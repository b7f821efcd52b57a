package com.fi.kulswami;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/** Starts the app and calls its plugins the way cordova.exec does, through MainActivity's web view. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private PluginManager plugins;
    private int calls;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(100);
        plugins = ((CordovaWebViewEngine.EngineView) webView).getCordovaWebView().getPluginManager();
        // The page loads, and cordova.js selects the bridge mode that evaluates JavaScript in the web view.
        String url = shadowOf(webView).getLastLoadedUrl();
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, url, "", "gap_init:3", new JsPromptResult(result -> { }));
    }

    /** Calls SERVICE.ACTION with the JSON args as cordova.exec does; returns the callback id. */
    private String exec(String service, String action, String args) {
        String callbackId = service + ++calls;
        plugins.exec(service, action, callbackId, args);
        return callbackId;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** What the web view was last told for the callback, as cordova.callbackFromNative(...). */
    private String result(String callbackId) throws InterruptedException {
        waitFor(() -> javascript().contains("'" + callbackId + "'"));
        return javascript();
    }

    private String javascript() {
        String javascript = shadowOf(webView).getLastEvaluatedJavascript();
        return javascript == null ? "" : javascript;
    }

    @Test
    public void startsAndRefusesUnknownActions() throws Exception {
        String axisupi = exec("axisupi", "unknown", "[]");
        assertTrue(result(axisupi), result(axisupi).contains("cordova.callbackFromNative('axisupi1',false,7,"));
        String scanCamera = exec("ScanCamera", "unknown", "[]");
        assertTrue(result(scanCamera), result(scanCamera).contains("cordova.callbackFromNative('ScanCamera2',false,7,"));
    }
}
