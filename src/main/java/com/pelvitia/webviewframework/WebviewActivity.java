/*
 * Base activity for a web-view app. It connects a WebViewHandler that the subclass supplies to
 * device features such as NFC, the torch, a wake lock, screen orientation, file choosing,
 * permissions and a logger, and it keeps a few flags in LocalStorage across pauses. onCreate runs
 * init, which builds the shared objects, wipes the cache, saved files and storage when the app
 * version has changed, and restores the flags. It then asks for permissions, but only until they
 * have been answered once. Connectivity broadcasts arrive through a receiver registered in
 * onCreate and onResume and removed in onPause. Only changes in network state reach the registered
 * NetworkStateListeners, among them the logger and the handler.
 */
package com.pelvitia.webviewframework;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.pelvitia.webviewframework.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public abstract class WebviewActivity extends AppCompatActivity implements NetworkStateListener {

    private FileChooser fileChooser;
    private WebViewHandler webViewHandler;
    private BroadcastReceiver messageReceiver;
    private ArrayList<NetworkStateListener> networkStateListeners;
    /**
     * Last connectivity state that incomingMessage saw; it starts false, so the first broadcast
     * notifies listeners only if the device is connected.
     */
    private boolean previousNetworkState;
    private LocalStorage localStorage;
    private boolean nfcListen;
    private MyNfc nfc;
    private boolean loggerEnable;
    private Logger logger;
    private PowerManager.WakeLock wakeLock;
    private ArrayList<String> requiredPermissions;
    /**
     * Grant result per permission name, filled in onRequestPermissionsResult for the startup
     * request only.
     */
    private HashMap<String, Boolean> permissions;
    /**
     * Persisted, so the startup permission request is shown only until it has been answered once,
     * or until a version change clears storage.
     */
    private boolean wasPermissionQuestion;

    private final static String ACTION_MOBILENET_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
    private final static String ACTION_MAIN = "ACTION_MAIN";
    private final static String PREVIOUSLY_RUN_VERSION = "previouslyRunVersion";
    private final static String FILE_BACKGROUND_HOST = "background";
    private final static String[] DEFAULT_REQUIRED_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.INTERNET,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_MEDIA_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.NFC,
            "com.google.android.c2dm.permission.RECEIVE",
            "android.permission.WAKE_LOCK",};

    /**
     * Compared with the stored previously-run version in isFirstRun; any change, up or down,
     * counts as a first run and wipes local data.
     */
    public abstract int getAppVersion();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The list is built before init, and the permission request at the end of onCreate sends
        // whatever the list holds at that moment.
        requiredPermissions = new ArrayList<>(Arrays.asList(DEFAULT_REQUIRED_PERMISSIONS));
        permissions = new HashMap<>();
        super.onCreate(savedInstanceState);
        // init must run before startMessageReceiving and log, because it creates the receiver, the
        // storage and the logger they use.
        init();
        setOrientationPortrait();
        startMessageReceiving();
        log("info", "Create", "_");
        if (!wasPermissionQuestion)
            requestPermissions();
    }

    /**
     * Appends to the list; duplicates are not filtered out.
     */
    public void addRequiredPermissions(ArrayList<String> requiredPermissions) {
        this.requiredPermissions.addAll(requiredPermissions);
    }

    public void webViewStart() {
        webViewHandler.start();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (loggerEnable)
            logger.add("info", "App start", "_");
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        webViewHandler.saveState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than an OK for the file chooser rejects the pending file choice, so the
        // page is never left waiting.
        if (resultCode == RESULT_OK && requestCode == Constants.REQUEST_CODE_FILE_CHOOSER) {
            fileChooser.choosedFile(data);
        } else
            fileChooser.reject();
    }

    @Override
    protected void onPause() {
        // The flags are saved before the handler pauses and the receiver is unregistered, so
        // onResume can restore them.
        localStorage.setBoolean(LocalStorage.VARIABLE_NFC_LISTEN, nfcListen);
        localStorage.setBoolean(LocalStorage.VARIABLE_LOGGER_ENABLE, loggerEnable);
        webViewHandler.onPause();
        if (loggerEnable)
            logger.add("info", "App pause", "_");
        // NFC is switched off on every pause but nfcListen is kept, so onResume can switch it back
        // on.
        if (nfc != null)
            nfc.off();
        stopMessageReceiving();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The same defaults as in init, for when nothing is stored yet.
        nfcListen = localStorage.getBoolean(LocalStorage.VARIABLE_NFC_LISTEN, false);
        loggerEnable = localStorage.getBoolean(LocalStorage.VARIABLE_LOGGER_ENABLE, true);
        if (loggerEnable)
            logger.add("info", "App resume", "_");
        startMessageReceiving();
        // Only an existing MyNfc is switched on; after the activity is recreated, nfc is null
        // until nfcEnable runs again.
        if (nfcListen && nfc != null)
            nfc.on();
        webViewHandler.resume();
    }

    @Override
    protected void onDestroy() {
        // A wake lock that the page left on is released with the activity, however often it was
        // taken.
        while (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();
        super.onDestroy();
    }

    public void addNetworkStateListener(NetworkStateListener netStateListener) {
        networkStateListeners.add(netStateListener);
    }

    public void removeNetworkStateListener(NetworkStateListener netStateListener) {
        networkStateListeners.remove(netStateListener);
    }

    public void setOrientationLandscape() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    public boolean isOrientationLandscape() {
        return getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }

    public void setOrientationPortrait() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public boolean isOrientationPortrait() {
        return getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    public void setOrientationSensor() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * The handler is also registered as a network listener. It must be set before the first
     * onResume, onPause or onSaveInstanceState, because those call it without a null check.
     */
    public void setWebViewHandler(WebViewHandler webViewHandler) {
        this.webViewHandler = webViewHandler;
        addNetworkStateListener(webViewHandler);
    }

    public void logCookies() {
        webViewHandler.cookie();
    }

    /**
     * MyNfc is created once and bound to whichever handler is set at that time.
     */
    public void nfcEnable() {
        if (nfc == null)
            nfc = new MyNfc(this, webViewHandler);
        nfcListen = true;
        nfc.on();
    }

    public void nfcDisable() {
        if (nfc != null)
            nfc.off();
        nfcListen = false;
    }

    /**
     * Uses the first camera id that CameraManager reports, and only when the device reports a
     * flash; a CameraAccessException leaves the torch unchanged.
     */
    public void torch(boolean mode) {
        try {
            boolean isFlashAvailable = getApplicationContext().getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
            CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            if (isFlashAvailable && cameraManager != null && cameraManager.getCameraIdList().length > 0)
                cameraManager.setTorchMode(cameraManager.getCameraIdList()[0], mode);
        } catch (CameraAccessException e) {
            // ez ciki de pl még nem adnak a kamera prmissiont
        }
    }

    /**
     * Sizes are in pixels of the default display and are read fresh on every call.
     */
    public int getScreenX() {
        return getDisplayMetrics().widthPixels;
    }

    public int getScreenY() {
        return getDisplayMetrics().heightPixels;
    }

    public void log(String type, String event, String value) {
        if (loggerEnable)
            logger.add(type, event, value);
    }

    public Logger getLogger() {
        return logger;
    }

    public LocalStorage getLocalStorage() {
        return localStorage;
    }

    /**
     * Unlike onPause, this stores the flag at once; disabling also clears the entries the logger
     * holds.
     */
    public void enableLogger(boolean enable) {
        loggerEnable = enable;
        if (!enable)
            logger.clear();
        localStorage.setBoolean(LocalStorage.VARIABLE_LOGGER_ENABLE, loggerEnable);
    }

    /**
     * Acquires without a timeout. The lock is reference counted by default, so each call needs its
     * own wakeLockOff, or the release loop in onDestroy.
     */
    public void wakeLockOn() {
        if (wakeLock != null)
            wakeLock.acquire();
    }

    public void wakeLockOff() {
        if (wakeLock != null) {
            wakeLock.release();
        }
    }

    public abstract URL getNonetHtml();

    @Override
    public void onNetworkStateChanged(boolean networkState) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == Constants.REQUEST_CODE_PERMISSIONS) {
            // grantResults lines up index by index with permissions; each answered permission is
            // stored by name as granted or not.
            for (int i = 0; i < permissions.length; i++) {
                this.permissions.put(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
            }
            wasPermissionQuestion = true;
            localStorage.setBoolean(LocalStorage.VARIABLE_WAS_PERMISSION_QUESTION, wasPermissionQuestion);
        }
        // For the location request the handler is told whether every permission was granted.
        if (requestCode == Constants.REQUEST_CODE_LOCATION) {
            // An empty result, as when the request is interrupted, counts as not granted.
            boolean granted = grantResults.length > 0;
            for (int grantResult : grantResults)
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            webViewHandler.locationPermissionsResult(granted);
        }
    }

    /**
     * Copies a raw resource to <files>/background/<destinationHostKey> in 1 KB chunks, replacing
     * any file of that name. It returns the file's URL, or null if reading or writing fails.
     */
    public URL copyFromResource(int id, String destinationHostKey) {
        try (InputStream in = getResources().openRawResource(id)) {
            File outfile = new File(getFilesDir() + File.separator + FILE_BACKGROUND_HOST, destinationHostKey);
            // The directory has to exist before FileOutputStream can open a file inside it.
            createDirectory(FILE_BACKGROUND_HOST);
            OutputStream out = new FileOutputStream(outfile);
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf, 0, buf.length)) != -1) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
            return outfile.toURI().toURL();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * A path already under the files directory is used as is; a relative one is resolved under it.
     * For example, "background" becomes <files>/background, and an empty string names the files
     * directory itself. An existing directory is left alone.
     */
    public void createDirectory(String dirPath) {
        String fullFilePath = dirPath;
        if (!dirPath.startsWith(getFilesDir().toString())) {
            fullFilePath = getFilesDir().toString();
            if (!dirPath.isEmpty())
                fullFilePath += File.separator + dirPath;
        }
        File filePath = new File(fullFilePath);
        if (!filePath.isDirectory())
            filePath.mkdirs();
    }

    //region package private
    void setChooseType(FileChooser.ChooserType type) {
        fileChooser.setType(type);
    }

    FileChooser getFileChooser() {
        return fileChooser;
    }
    //endregion

    //region private
    private void init() {
        previousNetworkState = false;
        networkStateListeners = new ArrayList<>();
        fileChooser = new FileChooser(this);
        wakeInit();
        localStorage = new LocalStorage(getSharedPreferences("localStorage", Context.MODE_PRIVATE));
        // On a first install (stored version 0, say current 7) or on any version change, cached
        // and saved files and all stored values are dropped. The current version is then stored,
        // so later starts with 7 skip this step.
        if (isFirstRun()) {
            FileTools.deleteDir(getCacheDir());
            FileTools.deleteDir(getFilesDir());
            localStorage.clearAll();
            localStorage.setInt(PREVIOUSLY_RUN_VERSION, getAppVersion());
        }
        // Read after the possible wipe, so a version change falls back to the defaults: NFC off,
        // logger on, permissions not yet asked.
        nfcListen = localStorage.getBoolean(LocalStorage.VARIABLE_NFC_LISTEN, false);
        loggerEnable = localStorage.getBoolean(LocalStorage.VARIABLE_LOGGER_ENABLE, true);
        wasPermissionQuestion = localStorage.getBoolean(LocalStorage.VARIABLE_WAS_PERMISSION_QUESTION, false);
        // The logger is a network listener too, registered ahead of any handler added later by
        // setWebViewHandler.
        createLogger();
        // Both filtered actions go through incomingMessage, but only the connectivity action is
        // acted on.
        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                incomingMessage(intent);
            }
        };
    }

    private void incomingMessage(Intent intent) {
        if (intent.getAction().equals(ACTION_MOBILENET_CHANGE)) {
            boolean isConnected = Tools.isNetworkAvailable(this);
            // Listeners hear only transitions: starting from false, broadcasts reporting true,
            // true, false give two calls, first with true and then with false.
            if (previousNetworkState != isConnected) {
                log("info", "Network state changed", "{\"value\":" + isConnected + "}");
                for (NetworkStateListener nsl : networkStateListeners)
                    nsl.onNetworkStateChanged(isConnected);
            }
            previousNetworkState = isConnected;
        }
    }

    private void requestPermissions() {
        ActivityCompat.requestPermissions(this, requiredPermissions.toArray(new String[0]), Constants.REQUEST_CODE_PERMISSIONS);
    }

    private boolean isFirstRun() {
        int currentVersionCode = getAppVersion();
        int savedVersionCode = localStorage.getInt(PREVIOUSLY_RUN_VERSION, 0);
        return currentVersionCode != savedVersionCode;
    }

    private void wakeInit() {
        PowerManager powerManager = (PowerManager) this.getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "MyApp::MyWakelockTag");
    }

    private void createLogger() {
        logger = new Logger(this);
        // The device's secure Android ID becomes the logger's serial.
        final String android_id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        logger.setSerial(android_id);
        addNetworkStateListener(logger);
    }

    private void startMessageReceiving() {
        IntentFilter filter = new IntentFilter(ACTION_MAIN);
        filter.addAction(ACTION_MOBILENET_CHANGE);
        // Called from onCreate and from every onResume, and paired with the unregister in each
        // onPause.
        registerReceiver(messageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    private void stopMessageReceiving() {
        unregisterReceiver(messageReceiver);
    }

    private DisplayMetrics getDisplayMetrics() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics;
    }
    //endregion
}
