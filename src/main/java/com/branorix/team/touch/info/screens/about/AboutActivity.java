/*
 * Hosts a Cordova web view that loads a bundled HTML page. When each page finishes loading, it
 * injects values into the page's JavaScript window object: the version code, the stored email, the
 * owner's phone number and the auth token. The owner contact is looked up once in onCreate, before
 * the page loads, so the page-finished callback can read it. The activity is its own
 * CordovaInterface, forwarding pause, resume and destroy to the plugin manager and routing
 * activity results to the registered plugin.
 */
package com.branorix.team.touch.info.screens.about;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.branorix.android.team.touch.R;
import com.branorix.team.touch.analytics.google.GoogleAnalyticsUtils;
import com.branorix.team.touch.application.AuthenticationController;
import com.branorix.team.touch.preferences.Preferences;
import com.branorix.team.touch.shared.managers.database.contact.Contact;
import com.branorix.team.touch.shared.managers.database.contact.ContactDao;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;

public class AboutActivity extends FragmentActivity implements CordovaInterface {

    protected static final String SCREEN_NAME = "About";

    /**
     * Single slot, so a later plugin that registers replaces the earlier one and only the most
     * recent one receives results.
     */
    private CordovaPlugin activityResultCallback;

    /**
     * One worker thread handed to Cordova plugins through getThreadPool, so their tasks run one at
     * a time in submission order.
     */
    private ExecutorService threadPool = Executors.newSingleThreadExecutor();

    private CordovaWebView webview;
    private ProgressBar progressBar;

    private Contact ownerContact;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String email = Preferences.getEmail();

        // Without a stored email no contact is loaded, ownerContact stays null and the page never
        // gets a phone number.
        if (email != null) {
            ContactDao contactDao = new ContactDao(getApplicationContext());
            ownerContact = contactDao.getByEmail(email);
        }

        setContentView(R.layout.activity_about);

        initProgressBar();
        webview = (CordovaWebView) this.findViewById(R.id.webview);
        webview.loadUrl("file:///android_asset/www/index.html");

        initWebView();

        GoogleAnalyticsUtils.sendScreenView(SCREEN_NAME);
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.webview.pluginManager.onPause(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.webview.pluginManager.onResume(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.webview.pluginManager != null) {
            this.webview.pluginManager.onDestroy();
        }
        this.webview.handleDestroy();
    }

    private void initProgressBar() {
        progressBar = (ProgressBar) findViewById(R.id.progressbar);

    }

    public void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        progressBar.setVisibility(View.GONE);

    }

    @SuppressLint("NewApi")
    private void initWebView() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {

            // Disable hardware acceleration
            webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Hidden before the values are injected; onPageStarted shows it again for the next
                // load.
                progressBar.setVisibility(View.GONE);

                // adding info to page
                String versionCode = getVersionCode();
                addWindowParam(webview, "applicationVersion", versionCode);

                // The email is read again on each page load, so it can differ from the one used
                // for the contact lookup in onCreate. The phone number is added only when an email
                // is present, the contact was found and its number is non-empty.
                String email = Preferences.getEmail();

                if (email != null) {
                    addWindowParam(view, "userMail", email);
                    if (ownerContact != null) {
                        String phoneNumber = ownerContact.getPhoneNumber();
                        if (!TextUtils.isEmpty(phoneNumber)) {
                            addWindowParam(view, "userPhoneNumber", phoneNumber);
                        }
                    }
                }

                AuthenticationController authenticationController = AuthenticationController
                        .getInstance();
                // The token is injected only while the controller reports an authenticated
                // session.
                if (authenticationController.isAuthenticated()) {
                    addWindowParam(view, "connectionToken",
                            authenticationController.getToken());
                }
            }

            private void addWindowParam(WebView webView, String paramName, String paramValue) {
                // escape the value so it cannot break out of the JavaScript string literal
                if (paramValue != null) {
                    paramValue = paramValue.replace("\\", "\\\\").replace("'", "\\'")
                            .replace("\n", "\\n").replace("\r", "\\r");
                }
                // Example: name applicationVersion with value 42 gives javascript:(function() {
                // window.applicationVersion = '42';})(). A null value is formatted as the text
                // null.
                webView.loadUrl(String.format(
                        "javascript:(function() { window.%1s = '%2s';})()",
                        paramName, paramValue));
            }

            // Returns the integer versionCode as text, such as "42", not the version name; "1.0"
            // is returned only if the package lookup fails.
            private String getVersionCode() {
                String applicationVersion;
                try {
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    applicationVersion = String.valueOf(pInfo.versionCode);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    applicationVersion = "1.0";
                }
                return applicationVersion;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

        });
    }

    @Override
    public void setActivityResultCallback(CordovaPlugin plugin) {
        this.activityResultCallback = plugin;

    }

    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        // The plugin is recorded before the activity starts, so onActivityResult can hand the
        // result to it.
        this.activityResultCallback = command;
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The callback is not cleared after use, so later results also reach the same plugin until
        // another one registers.
        CordovaPlugin callback = this.activityResultCallback;
        if (callback != null) {
            callback.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public Object onMessage(String id, Object data) {
        // Cordova messages are not handled here and always get null.
        return null;
    }

    @Override
    public ExecutorService getThreadPool() {
        return threadPool;
    }

}
