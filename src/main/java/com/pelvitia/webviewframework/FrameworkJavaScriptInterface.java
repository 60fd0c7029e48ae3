/*
 * Bridge object whose @JavascriptInterface methods a web page calls to reach device features:
 * screen size, torch, orientation, NFC, sensors, barcode scanning, stored values, logging and an
 * optional web socket. Calls are forwarded to the activity, the web view handler, LocalStorage or
 * the socket. Sensor readings and scanned codes return to the page through callJavaScriptMethod.
 * Both setWebviewActivity and setWebViewHandler must run before the sensor and scanner calls,
 * since init builds those helpers only once both are set. setLocalStorage must run before any
 * stored-value call.
 */
package com.pelvitia.webviewframework;

import android.webkit.JavascriptInterface;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.pelvitia.webviewframework.barcode.BarCodePopup;
import com.pelvitia.webviewframework.sersors.SensorHandler;
import com.pelvitia.webviewframework.websocket.FleetWebSocket;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FrameworkJavaScriptInterface {

    /**
     * The public names are page-side names; this class itself sends only SENSOR_VALUES and
     * READED_QR_CODE.
     */
    @SuppressWarnings("unused")
    public static final String READED_NFC = "nfc_event";

    @SuppressWarnings("unused")
    public static final String READED_QR_CODE = "readedCode";

    @SuppressWarnings("unused")
    public static final String REFRESH_PAGE = "refreshPage";

    @SuppressWarnings("unused")
    public static final String NETWORK_AVAILABLE = "networkAvailable";

    @SuppressWarnings("unused")
    public static final String NETWORK_NOT_AVAILABLE = "networkNotAvailable";

    @SuppressWarnings("unused")
    public static final String SENSOR_VALUES = "sensorValues";

    @SuppressWarnings("unused")
    public static final String WRITE_DEBUG = "writeDebug";

    @SuppressWarnings("unused")
    public static final String ON_RESUME = "onResume";

    @SuppressWarnings("unused")
    public static final String ON_PAUSE = "onPause";

    /**
     * Platform codes; getOS always returns OS_ANDROID.
     */
    @SuppressWarnings("unused")
    private static final String OS_ANDROID = "0";

    @SuppressWarnings("unused")
    public static final String WS_RECEIVED = "wsReceived";

    @SuppressWarnings("unused")
    public static final String SET_SOCKET_ID = "setSocketID";

    @SuppressWarnings("unused")
    private static final String OS_IOS = "1";

    @SuppressWarnings("unused")
    private static final String OS_OTHER = "2";

    private WebviewActivity webviewActivity;
    private WebViewHandler webViewHandler;
    private BarCodePopup barCodePopup;
    private SensorHandler sensorHandler;
    private LocalStorage localStorage;
    /**
     * Null until enableWebsocket and again after dissableWebsocket; every socket call from the
     * page is then skipped.
     */
    private FleetWebSocket fleetWebSocket;

    /**
     * Only the first call creates a socket, so a later call with another URL keeps the existing
     * one and only registers it for network state again. If no handler is set yet,
     * setWebViewHandler attaches it later.
     */
    public void enableWebsocket(String url) {
        if (fleetWebSocket == null) {
            fleetWebSocket = new FleetWebSocket(url);
            fleetWebSocket.addListener(webViewHandler);
        }
        if (webviewActivity != null) {
            webviewActivity.addNetworkStateListener(fleetWebSocket);
        }
    }

    /**
     * Drops the reference after unregistering it, so getSocketID returns an empty string and the
     * next enableWebsocket creates a new socket.
     */
    public void dissableWebsocket() {
        if (webviewActivity != null) {
            webviewActivity.removeNetworkStateListener(fleetWebSocket);
        }
        fleetWebSocket = null;
    }

    /**
     * Each call adds the handler to an existing socket's listeners and reruns init.
     */
    public void setWebViewHandler(WebViewHandler webViewHandler) {
        this.webViewHandler = webViewHandler;
        if (fleetWebSocket != null) {
            fleetWebSocket.addListener(webViewHandler);
        }
        init();
    }

    public void setWebviewActivity(WebviewActivity webviewActivity) {
        this.webviewActivity = webviewActivity;
        if (fleetWebSocket != null) {
            webviewActivity.addNetworkStateListener(fleetWebSocket);
        }
        init();
    }

    public void setLocalStorage(LocalStorage localStorage) {
        this.localStorage = localStorage;
    }

    @JavascriptInterface
    public int getScreenX() {
        return webviewActivity.getScreenX();
    }

    @JavascriptInterface
    public int getScreenY() {
        return webviewActivity.getScreenY();
    }

    /**
     * Torch, orientation, NFC and exitApp calls go straight to the activity and need
     * setWebviewActivity first.
     */
    @JavascriptInterface
    public void torchOn() {
        webviewActivity.torch(true);
    }

    @JavascriptInterface
    public void torchOff() {
        webviewActivity.torch(false);
    }

    /**
     * These three only call setChooseType with a mode; no chooser is opened here.
     */
    @JavascriptInterface
    public void openFileCameraStorage() {
        webviewActivity.setChooseType(FileChooser.ChooserType.BOTH);
    }

    @JavascriptInterface
    public void openFileCamera() {
        webviewActivity.setChooseType(FileChooser.ChooserType.CAMERA);
    }

    @JavascriptInterface
    public void openFileStorage() {
        webviewActivity.setChooseType(FileChooser.ChooserType.FILE);
    }

    @JavascriptInterface
    public void orientationPortrait() {
        webviewActivity.setOrientationPortrait();
    }

    @JavascriptInterface
    public void orientationLandscape() {
        webviewActivity.setOrientationLandscape();
    }

    @JavascriptInterface
    public void orientationBoth() {
        webviewActivity.setOrientationSensor();
    }

    @JavascriptInterface
    public void nfc_listen() {
        webviewActivity.nfcEnable();
    }

    @JavascriptInterface
    public void nfc_no_listen() {
        webviewActivity.nfcDisable();
    }

    /**
     * sensorHandler is null until init has run with both the activity and handler set.
     */
    @JavascriptInterface
    public void startSensor(int type) {
        sensorHandler.startSensor(type);
    }

    @JavascriptInterface
    public void stopSensor() {
        sensorHandler.stopSensor();
    }

    @JavascriptInterface
    public void exitApp() {
        webviewActivity.finish();
    }

    /**
     * Scale setters and getters go to the web view handler, so they need setWebViewHandler first.
     */
    @JavascriptInterface
    public void setScaleX(float scale) {
        webViewHandler.setScaleX(scale);
    }

    @JavascriptInterface
    public void setScaleY(float scale) {
        webViewHandler.setScaleY(scale);
    }

    @JavascriptInterface
    public float getScaleX() {
        return webViewHandler.getScaleX();
    }

    @JavascriptInterface
    public float getScaleY() {
        return webViewHandler.getScaleY();
    }

    @JavascriptInterface
    public void scanCodeQR() {
        // The popup is a dialog, so it is built and shown on the UI thread; the bridge thread
        // only hands it over.
        webviewActivity.runOnUiThread(() -> barCodePopup.show(Barcode.FORMAT_QR_CODE));
    }

    @JavascriptInterface
    public void scanCodeBar39() {
        webviewActivity.runOnUiThread(() -> barCodePopup.show(Barcode.FORMAT_CODE_39));
    }

    @JavascriptInterface
    public void scanCode() {
        webviewActivity.runOnUiThread(() -> barCodePopup.show());
    }

    /**
     * Stored-value calls need setLocalStorage first; nothing else in this class sets the field.
     */
    @JavascriptInterface
    public String getLocalVariable(String key) {
        return localStorage.get(key);
    }

    @JavascriptInterface
    public void setLocalVariable(String key, String value) {
        localStorage.set(key, value);
    }

    @JavascriptInterface
    public void clearLocalVariable(String key) {
        localStorage.clear(key);
    }

    @JavascriptInterface
    public void clearAllLocalVariable() {
        localStorage.clearAll();
    }

    @JavascriptInterface
    public void regTokenChangeAck() {
        localStorage.setTokenChanged(false);
    }

    @JavascriptInterface
    public String getRegToken() {
        return localStorage.getToken();
    }

    @JavascriptInterface
    public String getLastPushError() {
        return localStorage.getLastPushError();
    }

    @JavascriptInterface
    public int appVersion() {
        return webviewActivity.getAppVersion();
    }

    /**
     * Each write turns logging on first, so logging stays enabled until disablelog is called.
     */
    @JavascriptInterface
    public void writelog(String tag, String obj, String par) {
        webviewActivity.enableLogger(true);
        webviewActivity.log(tag, obj, par);
    }

    @JavascriptInterface
    public void disablelog() {
        webviewActivity.enableLogger(false);
    }

    @JavascriptInterface
    public void sendlog(int type) {
        webviewActivity.getLogger().send(type);
    }

    @JavascriptInterface
    public String getSocketID() {
        if (fleetWebSocket != null) {
            return fleetWebSocket.getSocketID();
        }
        return "";

    }

    /**
     * Sending runs off the bridge thread on a new single-thread executor per call; successive
     * sends therefore run on separate threads with no ordering between them.
     */
    @JavascriptInterface
    public void wsSend(String command) {
        if (fleetWebSocket != null) {
            ExecutorService service = Executors.newSingleThreadExecutor();
            service.submit(() -> fleetWebSocket.send(command));
        }
    }

    /**
     * Like wsSend, the token is handed to the socket on its own new thread.
     */
    @JavascriptInterface
    public void setSocketToken(String id, String name, String token) {
        if (fleetWebSocket != null) {
            ExecutorService service = Executors.newSingleThreadExecutor();
            service.submit(() -> fleetWebSocket.setSocketToken(id, name, token));
        }
    }

    /**
     * Runs after each setter but does nothing until both the activity and handler are set; each
     * later setter call replaces the sensor handler and scanner popup with new ones.
     */
    private void init() {
        if (webviewActivity == null || webViewHandler == null) {
            return;
        }
        sensorHandler = new SensorHandler(webviewActivity);
        sensorHandler.setListener(this::onSensorChanged);
        barCodePopup = new BarCodePopup(webviewActivity);
        barCodePopup.setListener(this::onScannedBarcode);
    }

    private void onSensorChanged(int type, String... value) {
        webViewHandler.callJavaScriptMethod(SENSOR_VALUES, type, value);
    }

    private void onScannedBarcode(String value) {
        webViewHandler.callJavaScriptMethod(READED_QR_CODE, value);
    }

    @JavascriptInterface
    public String getOS() {
        return OS_ANDROID;
    }
}
