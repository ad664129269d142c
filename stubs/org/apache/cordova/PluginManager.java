/*
 * Stand-in for Apache Cordova's PluginManager (Cordova's Android framework is not served as a Java
 * package): finds the plug-in class for a service in res/xml/config.xml
 * (<feature name="..."><param name="android-package" value="..."/></feature>), creates and
 * initializes it on its first call, runs its actions and passes the activity's lifecycle on.
 */
package org.apache.cordova;

import android.content.res.XmlResourceParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class PluginManager {

    private final CordovaWebView webView;

    private final CordovaInterface cordova;

    private final Map<String, String> pluginClasses = new HashMap<String, String>();

    private final Map<String, CordovaPlugin> plugins = new HashMap<String, CordovaPlugin>();

    public PluginManager(CordovaWebView webView, CordovaInterface cordova) {
        this.webView = webView;
        this.cordova = cordova;
        loadConfig();
    }

    private void loadConfig() {
        int id = cordova.getActivity().getResources().getIdentifier("config", "xml", cordova.getActivity().getPackageName());
        if (id == 0) {
            return;
        }
        XmlResourceParser xml = cordova.getActivity().getResources().getXml(id);
        try {
            String service = null;
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if (xml.getName().equals("feature")) {
                    service = xml.getAttributeValue(null, "name");
                } else if (xml.getName().equals("param") && "android-package".equals(xml.getAttributeValue(null, "name"))) {
                    pluginClasses.put(service, xml.getAttributeValue(null, "value"));
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalStateException("res/xml/config.xml can't be read", e);
        }
    }

    public synchronized CordovaPlugin getPlugin(String service) {
        CordovaPlugin plugin = plugins.get(service);
        if (plugin == null && pluginClasses.containsKey(service)) {
            try {
                plugin = (CordovaPlugin) Class.forName(pluginClasses.get(service)).newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Plug-in " + service + " can't be created", e);
            }
            plugin.initialize(cordova, webView);
            plugins.put(service, plugin);
        }
        return plugin;
    }

    /**
     * Runs the action of the service's plug-in; an unknown service or action, or arguments that
     * aren't JSON, are answered to the page as such.
     */
    public void exec(String service, String action, String callbackId, String argsJson) {
        CallbackContext callbackContext = new CallbackContext(callbackId, webView);
        CordovaPlugin plugin = getPlugin(service);
        if (plugin == null) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION));
            return;
        }
        try {
            if (!plugin.execute(action, new JSONArray(argsJson), callbackContext)) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            }
        } catch (JSONException e) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, e.getMessage()));
        }
    }

    public void onPause(boolean multitasking) {
        for (CordovaPlugin plugin : plugins.values()) {
            plugin.onPause(multitasking);
        }
    }

    public void onResume(boolean multitasking) {
        for (CordovaPlugin plugin : plugins.values()) {
            plugin.onResume(multitasking);
        }
    }

    public void onDestroy() {
        for (CordovaPlugin plugin : plugins.values()) {
            plugin.onDestroy();
        }
    }
}
