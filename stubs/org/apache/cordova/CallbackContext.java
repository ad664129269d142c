/*
 * Stand-in for Apache Cordova's CallbackContext (Cordova's Android framework is not served as a
 * Java package): delivers a plug-in's result to the page's callback of one call.
 */
package org.apache.cordova;

public class CallbackContext {

    private final String callbackId;

    private final CordovaWebView webView;

    public CallbackContext(String callbackId, CordovaWebView webView) {
        this.callbackId = callbackId;
        this.webView = webView;
    }

    public void sendPluginResult(PluginResult pluginResult) {
        webView.sendPluginResult(callbackId, pluginResult);
    }
}
