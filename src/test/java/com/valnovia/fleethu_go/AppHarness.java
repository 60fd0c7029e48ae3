package com.valnovia.fleethu_go;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.pelvitia.webviewframework.FrameworkJavaScriptInterface;
import com.pelvitia.webviewframework.WebViewHandler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The app as Robolectric starts it, the bridge that it registered on its web view, and every script
 * that it ran in the page.
 */
public class AppHarness {

    public final ActivityController<MainActivity> controller;
    public MainActivity activity;
    public WebView webView;
    public FrameworkJavaScriptInterface bridge;
    public final List<String> scripts = new ArrayList<>();
    private String lastScript;

    public AppHarness() {
        this(true);
    }

    /** Starts the app with the network up or down. */
    public AppHarness(boolean online) {
        setNetwork(online);
        // A device has an id; Robolectric's has none until one is set.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        attach();
        // No test reaches the outside log server: the logger points at a closed port of this machine.
        activity.getLogger().setUrl("http://127.0.0.1:9/mobilelog");
    }

    public void attach() {
        activity = controller.get();
        webView = activity.findViewById(com.pelvitia.webviewframework.R.id.webView);
        bridge = (FrameworkJavaScriptInterface) shadowOf(webView).getJavascriptInterface(WebViewHandler.JSINTERFACE_NAME);
        pump();
    }

    /** Runs the UI thread's tasks one by one, keeping each script that they run in the page. */
    public void pump() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        record();
        while (!looper.isIdle()) {
            looper.runOneTask();
            record();
        }
    }

    private void record() {
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        if (script != null && script != lastScript) scripts.add(script);
        lastScript = script;
    }

    public void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            pump();
        }
    }

    public void awaitScript(String script) {
        await(() -> scripts.contains(script));
    }

    /** Sets the network that Robolectric's connectivity service reports, without a broadcast. */
    public static void setNetwork(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setDefaultNetworkActive(online);
    }

    /** Sets the network and delivers the connectivity broadcast, as Android does on a change. */
    public void network(boolean online) {
        setNetwork(online);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        pump();
    }
}
