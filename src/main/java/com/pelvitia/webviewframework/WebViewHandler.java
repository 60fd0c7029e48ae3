/*
 * Drives one Android WebView for a site given by host, path and query string. Construction wires
 * the web and chrome clients, a touch listener, the JavaScript bridge and the settings, then
 * `start` chooses between a restored state, the live site and the no-network page. Callbacks from
 * the clients (link overriding, errors, finished loads), network changes and websocket events all
 * come back here. The handler answers them by loading URLs or by calling named page functions on
 * the UI thread. The web view state and the last page path are kept in the activity's
 * LocalStorage, so a later start can resume there. `setHost` should come before `start`, because
 * `loadLive`, `isMainHost` and the cookie setup all read `mainHost`.
 */
package com.pelvitia.webviewframework;

import android.content.Intent;
import android.net.MailTo;
import android.net.ParseException;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.pelvitia.webviewframework.websocket.FleetWebsocketLister;
import com.pelvitia.webviewframework.websocket.WebsocketEvent;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

/**
 * Implements the network-state and websocket listener callbacks so that both sources can push
 * changes into the page.
 */
public class WebViewHandler implements NetworkStateListener, FleetWebsocketLister {
    /**
     * Prefix for every live page URL and for the cookie URL of the main host.
     */
    public static final String SCHEME = "https://";
    /**
     * Directory name under the app's files directory that local file URLs use as a pseudo-host,
     * alongside the main host's own directory.
     */
    protected static final String FILE_BACKGROUND_HOST = "background";
    public static final String JSINTERFACE_NAME = "AppJSInterface";
    /**
     * Bundle key from which the web view's saved state bytes are read back after
     * `webView.saveState`.
     */
    protected static final String WEBVIEW_SAVED_STATE = "WEBVIEW_CHROMIUM_STATE";
    protected static final String WEBVIEW_SAVED_STATE_LS = "WEBVIEW_CHROMIUM_STATE_LS";
    private static final String COOKIE_NAME = "cookie-consent";
    private static final String COOKIE_VALUE = "true";
    private WebView webView;
    private FrameworkJavaScriptInterface jsInterface;
    private String mainHost;
    private String path;
    private MyWebChromeClient webChromeClient;
    private String queryParam;
    private LocalStorage localStorage;
    private final WebviewActivity webViewActivity;
    /**
     * State bytes taken from the saved instance bundle or from LocalStorage. `start` restores them
     * when they are non-null.
     */
    private byte[] webViewState;

    /**
     * `localStorage` must be set before `getWebViewState`, which falls back to it. `init` runs
     * first so the clients and bridge exist before any load.
     */
    public WebViewHandler(WebView webView, WebviewActivity webviewActivity, Bundle savedInstanceState) {
        this.webView = webView;
        this.webViewActivity = webviewActivity;
        this.localStorage = webviewActivity.getLocalStorage();
        init();
        this.webViewState = getWebViewState(savedInstanceState);
    }

    /**
     * Changing the host also makes sure the consent cookie exists for the new host.
     */
    public void setHost(String host) {
        mainHost = host;
        addCookie();
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setQueryParam(String queryParam) {
        this.queryParam = queryParam;
    }

    /**
     * With network, a local file page or an empty URL is replaced by the live site. For example,
     * `isLive("")` fails to parse and returns false, so `loadLive` runs. Without network, a
     * restored page is kept, and only an empty view gets the no-network page.
     */
    public void start() {
        // A saved web view state is restored first, so a restored page counts as already shown.
        restoreState();
        if (Tools.isNetworkAvailable(webViewActivity)) {
            if (!isLive(getWebviewURL())) {
                loadLive();
            }
        } else if (getWebviewURL().isEmpty()) {
            load(webViewActivity.getNonetHtml());
        }
    }

    public void reload() {
        webView.reload();
    }

    public void saveState(Bundle outState) {
        // The web view saves itself into outState; its bytes are also kept in localStorage.
        webView.saveState(outState);
        // The in-memory copy is refreshed as well, so a later `start` on this instance restores
        // the latest state.
        webViewState = outState.getByteArray(WEBVIEW_SAVED_STATE);
        getLocalStorage().setByteArray(WEBVIEW_SAVED_STATE_LS, webViewState);
    }

    public void restoreState(Bundle state) {
        webView.restoreState(state);

    }

    /**
     * Loads touch the WebView, so network, push and websocket callbacks go through here to get
     * onto the UI thread.
     */
    public void loadOnUiThread(final URL url) {
        webViewActivity.runOnUiThread(() -> load(url));
    }

    /**
     * A null URL, meaning nothing is loaded yet, becomes "", which `start` and `isLive` treat as
     * not live.
     */
    public String getWebviewURL() {
        String url = webView.getUrl();
        return url == null ? "" : url;
    }

    /**
     * The page is told about the resume only after the view itself resumes, and it is told about a
     * pause before the view pauses.
     */
    public void resume() {
        webView.onResume();
        callJavaScriptMethod("onResume");
    }

    public void onPause() {
        callJavaScriptMethod("onPause");
        webView.onPause();
    }

    public LocalStorage getLocalStorage() {
        return localStorage;
    }

    public void setScaleX(float scale) {
        webView.setScaleX(scale);
    }

    public void setScaleY(float scale) {
        webView.setScaleY(scale);
    }

    public float getScaleX() {
        return webView.getScaleX();
    }

    public float getScaleY() {
        return webView.getScaleY();
    }

    /**
     * Builds an https URL on the main host from the pushed path. A malformed URL is dropped
     * without loading anything. Both the load and `refreshPage` are posted to the UI thread in
     * that order.
     */
    public void arrivedPush(String path) {
        try {
            loadOnUiThread(new URL("https", mainHost, path));
            callJavaScriptMethod("refreshPage");
        } catch (MalformedURLException e) {
        }
    }

    /**
     * Builds a call such as `method('a','b')`, or `method()` with no parameters. For example,
     * "x'y" becomes `setSocketID('x\'y')`. The script's result is ignored because the callback is
     * null.
     */
    public void callJavaScriptMethod(final String method, final String... params) {
        Runnable runnable = () -> {
            String func = method + "(" + concatParameters(params) + ")";
            webView.evaluateJavascript(func, null);
        };
        webViewActivity.runOnUiThread(runnable);
    }

    /**
     * The number goes in unquoted ahead of the quoted strings. For example, 3 and "a" give
     * `method(3,'a')`.
     */
    public void callJavaScriptMethod(final String method, int param, final String... params) {
        Runnable runnable = () -> {
            String func = method + "(" + param + "," + concatParameters(params) + ")";
            webView.evaluateJavascript(func, null);
        };
        webViewActivity.runOnUiThread(runnable);
    }

    /**
     * Hands the user's location-permission answer to the chrome client created in `init`.
     */
    public void locationPermissionsResult(boolean granted) {
        webChromeClient.permissionResult(granted);
    }

    @Override
    public void onNetworkStateChanged(boolean isNetworkAvailable) {
        // When the network returns, a live page is reloaded and a local or empty one is replaced
        // by the live site. The page is told about the change in both directions.
        if (isNetworkAvailable) {
            if (!isLive(getWebviewURL())) {
                loadLive();
            } else {
                reload();
            }
            callJavaScriptMethod("networkAvailable");
        } else {
            callJavaScriptMethod("networkNotAvailable");
        }
    }

    /**
     * Returning true cancels the WebView's own load, and returning false lets it proceed. A tel
     * link opens the dialer with its number. A mailto link passes the whole URI string so that
     * `MailTo.parse` sees its prefix.
     */
    public boolean shouldOverrideUrlLoading(URI uri) {
        String ssp = uri.getSchemeSpecificPart();
        switch (uri.getScheme()) {
            case "tel":
                startCall(ssp);
                return true;
            case "mailto":
                startMail(uri.toString());
                return true;
            default:
                //Ha nem ugyanazon domain es nem al-al domain akkor kulso link
                String host = uri.getHost();
                // Only the main host and its "m." variant stay in the WebView; any other host, or a
                // link with none (such as geo:), is handed to an external app and the load is
                // cancelled by returning true.
                if (!isMainHost(host)) {
                    startActivity(uri);
                    return true;
                }
        }
        return false;
    }

    /**
     * The page's own site: the main host or its "m." variant, over https.
     */
    boolean isOwnOrigin(Uri origin) {
        return "https".equals(origin.getScheme()) && isMainHost(origin.getHost());
    }

    private boolean isMainHost(String host) {
        String mobileHost = "m." + mainHost;
        return mainHost.equals(host) || mobileHost.equals(host);
    }

    /**
     * Returning null lets the WebView fetch every request itself.
     */
    public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
        return null;
    }

    /**
     * Failed images and any URL containing "/api" anywhere are ignored. For other failures the
     * error text is always stored, but the no-network page is shown only when the network is
     * actually down.
     */
    public void receivedError(URL url, int errorCode) {
        String path = getPath(url);
        if (!FileTools.isImage(path) && !isApiCaller(url)) {
            if (!Tools.isNetworkAvailable(webViewActivity)) {
                loadOnUiThread(webViewActivity.getNonetHtml());
            }
            getLocalStorage().setLastWebViewError("Hiba! " + errorCode);
        }
    }

    public void httpError(URL url, int errorCode) {
        receivedError(url, errorCode);
    }

    public void sslError(URL url, int errorCode) {
        receivedError(url, errorCode);
    }

    /**
     * A local copy such as `files/example.org/news` maps to host "example.org" and path
     * "/news.html". That path is stored, and `loadLive` later turns it into "/news". Only
     * extension-less and HTML pages are recorded. The page gets the current socket id after every
     * finished load.
     */
    public void loadFinished(URL url) {
        String host = getHost(url);
        String path = getPath(url);
        String ext = FileTools.getExtension(path);
        if (host.equals(mainHost)) {
            if (ext.isEmpty() || ext.equals("html") || ext.equals("htm")) {
                getLocalStorage().setCurrentPath(path);
            }
        }
        callJavaScriptMethod("setSocketID", jsInterface.getSocketID());
    }

    @Override
    public void onWebsocketMessage(WebsocketEvent event) {
        callJavaScriptMethod("wsReceived", event.toJsonString());
        if (event.getData().containsKey("socket_id")) {
            callJavaScriptMethod("setSocketID", (String) event.getData().get("socket_id"));
        }
    }

    @Override
    public void onWebsocketSend(String event) {
        callJavaScriptMethod("writeDebug", "Native send: " + event);
    }

    /**
     * The callback and parameters are set before `start`, so the chooser has both. The returned
     * flag tells the WebView whether the chooser took the request.
     */
    public boolean showFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        webViewActivity.getFileChooser().setCallback(filePathCallback);
        webViewActivity.getFileChooser().setParams(fileChooserParams);
        return webViewActivity.getFileChooser().start();
    }

    public void loadLive() {
        // The stored path may come from a local ".html" copy; dropping the extension maps it back
        // to the live route before the query string is appended. With none stored yet, the
        // configured path is used.
        String stored = getLocalStorage().getCurrentPath();
        String p = (stored.isEmpty() ? path : stored).replace(".html", "");
        try {
            loadOnUiThread(new URL(SCHEME + mainHost + p + "?" + queryParam));
        } catch (MalformedURLException e) {
        }
    }

    private void load(URL url) {
        // Stopping first keeps an unfinished earlier load from completing over the new URL.
        webView.stopLoading();
        webView.loadUrl(url.toString());
    }

    private String getHost(URL url) {
        if (isFile(url)) {
            // The files-directory prefix is removed. The first segment then names either the main
            // host or the background directory; any other file URL falls through to the URL's own
            // host.
            String urlPath = url.getPath().replace(webViewActivity.getFilesDir().toString(), "");
            if (startWith(urlPath, mainHost)) return mainHost;
            if (startWith(urlPath, FILE_BACKGROUND_HOST)) return FILE_BACKGROUND_HOST;
        }
        return url.getHost();
    }

    private String getPath(URL url) {
        if (isFile(url)) {
            String urlPath = url.getPath()
                    .replace(webViewActivity.getFilesDir().toString(), "")
                    .replace(File.separator + mainHost, "")
                    .replace(File.separator + FILE_BACKGROUND_HOST, "");
            // Local pages may be stored without an extension, so ".html" is added. This lets
            // `loadFinished` treat them as pages.
            return FileTools.getExtension(urlPath).isEmpty() ? urlPath + ".html" : urlPath;
        }
        return url.getPath();
    }

    /**
     * On a finger-down over a local copy with the network up, the live site is loaded. Returning
     * false leaves the touch for the WebView to handle as usual.
     */
    private boolean onTouchWebview(View view, MotionEvent motionEvent) {
        if (Tools.isDownEvent(motionEvent)) {
            if (isFile(getWebviewURL())) {
                if (Tools.isNetworkAvailable(webViewActivity)) {
                    loadLive();
                }
            }
        }
        return false;
    }

    private byte[] getWebViewState(Bundle savedInstanceState) {
        // The instance bundle wins when it holds state. Otherwise the bytes persisted by
        // `saveState` are used.
        if (savedInstanceState != null && savedInstanceState.containsKey(WEBVIEW_SAVED_STATE)) {
            return savedInstanceState.getByteArray(WEBVIEW_SAVED_STATE);
        } else {
            return getLocalStorage().getByteArray(WEBVIEW_SAVED_STATE_LS);
        }
    }

    private void restoreState() {
        if (webViewState != null) {
            // The bytes are wrapped in a fresh Bundle under the same key `saveState` read them
            // from, which is where the web view's restore looks for them.
            Bundle newStateObj = new Bundle();
            newStateObj.putByteArray(WEBVIEW_SAVED_STATE, webViewState);
            restoreState(newStateObj);
        }
    }

    /**
     * An empty or unparsable string counts as not live. This includes a "context" URL, which `URL`
     * cannot parse.
     */
    private boolean isLive(String urlString) {
        try {
            return !isFile(new URL(urlString));
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     * String form used for the current WebView URL, which may be empty. Both "file" and "context"
     * schemes count as local.
     */
    private boolean isFile(String urlString) {
        return urlString.startsWith("file") || urlString.startsWith("context");
    }

    private boolean isFile(URL url) {
        return "file".equals(url.getProtocol()) || "context".equals(url.getProtocol());
    }

    private boolean isApiCaller(URL url) {
        return url.toString().contains("/api");
    }

    /**
     * Intent
     */

    private void startCall(String ssp) {
        // Opens the dialer through a chooser with the number filled in. It does not place the
        // call.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.fromParts("tel", ssp, null));
        webViewActivity.startActivity(Intent.createChooser(intent, "Call..."));
    }

    /**
     * An unparsable mailto link is dropped and no chooser opens.
     */
    private void startMail(String ssp) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setData(Uri.parse("mailto:"));
        intent.setType("text/plain");
        try {
            MailTo mailTo = MailTo.parse(ssp);
            copyToIntent(mailTo, intent);
            webViewActivity.startActivity(Intent.createChooser(intent, "Send mail..."));
        } catch (ParseException e) {
        }
    }

    /**
     * Hands the link to whatever external app handles a view intent for it.
     */
    private void startActivity(URI url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()));
        webViewActivity.startActivity(intent);
    }

    /**
     * Only the fields present in the link are copied. Address lists are turned into arrays by
     * `Tools.toArray`, as the email extras expect.
     */
    private void copyToIntent(MailTo mailTo, Intent intent) throws android.net.ParseException {
        String to = mailTo.getTo();
        String cc = mailTo.getCc();
        String subject = mailTo.getSubject();
        String body = mailTo.getBody();
        String bcc = mailTo.getHeaders().get("bcc");

        if (to != null) {
            intent.putExtra(Intent.EXTRA_EMAIL, Tools.toArray(to));
        }
        if (cc != null) {
            intent.putExtra(Intent.EXTRA_CC, Tools.toArray(cc));
        }
        if (bcc != null) {
            intent.putExtra(Intent.EXTRA_BCC, Tools.toArray(bcc));
        }
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (body != null) {
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }
    }

    /**
     * INIT
     */
    private void init() {
        // Set up the WebView
        webView.setWebViewClient(new MyWebViewClient(this));
        webView.setOnTouchListener(this::onTouchWebview);
        // Set custom chrome client.
        webChromeClient = new MyWebChromeClient(this);
        webChromeClient.setLocation(new MyLocation(webViewActivity));
        webView.setWebChromeClient(webChromeClient);
        webView.setLayerType(View.LAYER_TYPE_NONE, null);
        initWebSettings();
        // Set up the JavaScript interface
        initJsInterface();
    }

    /**
     * The bridge gets the same LocalStorage, this handler and the activity. Pages reach it as
     * `AppJSInterface`.
     */
    private void initJsInterface() {
        jsInterface = new FrameworkJavaScriptInterface();

        jsInterface.setLocalStorage(webViewActivity.getLocalStorage());
        jsInterface.setWebViewHandler(this);
        jsInterface.setWebviewActivity(webViewActivity);
        // Add the JavaScriptInterface to the WebView
        webView.addJavascriptInterface(jsInterface, JSINTERFACE_NAME);
    }

    private void initWebSettings() {
        WebSettings webSettings = webView.getSettings();
        // JavaScript, DOM storage, geolocation, popups and file or content access are turned on.
        // Cookies, including third-party ones, are accepted for this view.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);
    }

    private String concatParameters(String... params) {
        String ret = "";
        if (params.length > 0) {
            // Each parameter is placed in a single-quoted JS string literal
            String[] escaped = new String[params.length];
            for (int i = 0; i < params.length; i++) {
                escaped[i] = escapeJsString(params[i]);
            }
            // Example: ["a", "b"] becomes 'a','b'.
            ret = "'" + Tools.concatWithSeparator(escaped, "','") + "'";
        }

        return ret;
    }

    private String escapeJsString(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are escaped first so that the backslashes added for quotes and newlines are
        // not doubled. U+2028 and U+2029 are escaped because they end a JavaScript string literal.
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r")
                .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
    }

    private String concatParameters(float... params) {
        String ret = "";
        if (params.length > 0) {
            // Numbers are joined with commas and left unquoted.
            ret += Tools.concatWithSeparator(params, ",");
        }

        return ret;
    }

    private void addCookie() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // `getCookie` returns null when no cookie is stored for the URL. That case is treated as
        // an empty cookie string.
        String cookies = cookieManager.getCookie(SCHEME + mainHost);
        if (cookies == null) {
            cookies = "";
        }
        // The consent cookie is added only once; setCookie takes one cookie and keeps the others.
        if (!cookies.contains(COOKIE_NAME + "=")) {
            cookieManager.setCookie(SCHEME + mainHost, COOKIE_NAME + "=" + COOKIE_VALUE + ";");
        }
        cookieManager.acceptThirdPartyCookies(webView);
    }

    /**
     * Logs the main host's cookies under the tag "Cookies", printing "null" when there are none.
     */
    public void cookie() {
        CookieManager cookieManager = CookieManager.getInstance();
        Log.d("Cookies", String.valueOf(cookieManager.getCookie(SCHEME + mainHost)));
    }

    /**
     * True when `ss` appears at index 0 or 1, so a single leading separator is allowed. For
     * example, "/example.org/x" matches but "/data/example.org" does not.
     */
    private boolean startWith(String str, String ss) {
        int i = str.indexOf(ss);
        return i >= 0 && i < 2;
    }
}
