/*
 * Stand-in for Apache Cordova's CordovaWebView (Cordova's Android framework is not served as a
 * Java package): a WebView whose page reaches the plug-ins through the JavaScript interface
 * "cordovaBridge" (exec(service, action, callbackId, argsJson)), and gets their results back in
 * cordova.callbackFromNative(callbackId, status, message). The bridge doesn't depend on the
 * WebViewClient, which the host activity sets itself.
 */
package org.apache.cordova;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class CordovaWebView extends WebView {

    public static final String BRIDGE_NAME = "cordovaBridge";

    public PluginManager pluginManager;

    @SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
    public CordovaWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        pluginManager = new PluginManager(this, (CordovaInterface) context);
        addJavascriptInterface(new Bridge(), BRIDGE_NAME);
    }

    void sendPluginResult(final String callbackId, final PluginResult result) {
        post(new Runnable() {
            @Override
            public void run() {
                loadUrl("javascript:cordova.callbackFromNative(" + org.json.JSONObject.quote(callbackId) + ","
                        + result.getStatus().ordinal() + "," + result.getMessage() + ")");
            }
        });
    }

    public void handleDestroy() {
        removeJavascriptInterface(BRIDGE_NAME);
        destroy();
    }

    /**
     * What the page calls.
     */
    public class Bridge {

        @JavascriptInterface
        public void exec(String service, String action, String callbackId, String argsJson) {
            pluginManager.exec(service, action, callbackId, argsJson);
        }
    }
}
