/*
 * Exercises the web view activity through the test harness, one feature per test, and checks the
 * side effects a user would see. These are the URL last loaded, the intents started, the strings
 * recorded in app.scripts, the values in local storage and the state of system services seen
 * through Robolectric shadows. Two helpers build minimal main-frame WebResourceRequest and
 * WebResourceError objects to feed the WebViewClient callbacks directly. The connectivity test
 * builds the harness offline with false; the others start online with true. The push test reaches
 * the activity's private webViewHandler field by reflection.
 */
package com.pelvitia.webviewframework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.view.View;
import android.widget.PopupWindow;

import com.valnovia.fleethu_go.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Connectivity, links, load results, the device and storage bridges, file upload, NFC, the alert
 * popup and push pages, run as their users run them.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    /**
     * Start URL the harness loads when the network is up; the app query parameter is part of it.
     */
    private static final String LIVE = "https://m.app.example/?app=hugo";

    /**
     * Only the URL varies; the request is always a main-frame GET with a gesture and no headers.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static WebResourceError error(int code) {
        return new WebResourceError() {
            // The code is what the app stores after the fixed Hiba! prefix, as loadResults checks
            // with -2.
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return "failed"; }
        };
    }

    @Test
    public void connectivityChangesReachThePage() {
        AppHarness app = new AppHarness(false);
        // Built offline, the harness shows the local nonet.html page instead of the live site.
        assertTrue(shadowOf(app.webView).getLastLoadedUrl().endsWith("background/nonet.html"));
        app.network(true);
        assertEquals(LIVE, shadowOf(app.webView).getLastLoadedUrl());
        // Coming online loads LIVE and then calls networkAvailable() on the page as the last
        // script.
        assertEquals("networkAvailable()", app.scripts.get(app.scripts.size() - 1));
        app.network(false);
        app.network(false);
        // Losing the network twice in a row reports networkNotAvailable() only once.
        assertEquals(1, app.scripts.stream().filter("networkNotAvailable()"::equals).count());
    }

    @Test
    public void linksLeaveOrStay() {
        AppHarness app = new AppHarness(true);
        WebViewClient client = shadowOf(app.webView).getWebViewClient();
        // false means the web view keeps the load, so the app host and a deeper subdomain of it
        // stay inside.
        assertFalse(client.shouldOverrideUrlLoading(app.webView, request("https://m.app.example/tours")));
        assertFalse(client.shouldOverrideUrlLoading(app.webView, request("https://m.m.app.example/")));

        assertTrue(client.shouldOverrideUrlLoading(app.webView, request("https://other.example/x")));
        // A foreign https host is handed to the system as ACTION_VIEW with the URL as data.
        Intent view = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://other.example/x", view.getDataString());
        // A geo: link goes out the same way.
        assertTrue(client.shouldOverrideUrlLoading(app.webView, request("geo:47.49,19.04")));
        assertEquals("geo:47.49,19.04", shadowOf(app.activity).getNextStartedActivity().getDataString());

        assertTrue(client.shouldOverrideUrlLoading(app.webView, request("tel:+3612345")));
        // Phone links start an intent whose EXTRA_INTENT holds the dial intent; the plus sign
        // comes out percent-encoded as %2B.
        Intent dial = shadowOf(app.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:%2B3612345", dial.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(app.webView,
                request("mailto:a@b.hu?cc=c@d.hu&bcc=e@f.hu,g@h.hu&subject=Hi&body=Text")));
        // The mailto URI is split into recipient, cc, bcc, subject and body, which goes into
        // EXTRA_TEXT; the comma list of two bcc addresses becomes two array entries.
        Intent mail = shadowOf(app.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"a@b.hu"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[]{"c@d.hu"}, mail.getStringArrayExtra(Intent.EXTRA_CC));
        assertArrayEquals(new String[]{"e@f.hu", "g@h.hu"}, mail.getStringArrayExtra(Intent.EXTRA_BCC));
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Text", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void loadResults() {
        AppHarness app = new AppHarness(true);
        WebViewClient client = shadowOf(app.webView).getWebViewClient();
        client.onPageFinished(app.webView, "https://m.app.example/tours");
        // A finished stylesheet load does not replace the stored page path, so it stays /tours.
        client.onPageFinished(app.webView, "https://m.app.example/style.css");
        app.pump();
        assertEquals("/tours", app.activity.getLocalStorage().getCurrentPath());
        assertTrue(app.scripts.contains("setSocketID('')"));

        // Errors while online, of images and of /api calls change nothing.
        client.onReceivedError(app.webView, request("https://m.app.example/tours"), error(-2));
        // A main-page error while online is recorded as Hiba! plus the code, but no page is
        // swapped in; the last loaded URL is still LIVE at the next check.
        assertEquals("Hiba! -2", app.activity.getLocalStorage().getLastWebViewError());
        app.network(false);
        client.onReceivedError(app.webView, request("https://m.app.example/logo.png"), error(-6));
        client.onReceivedHttpError(app.webView, request("https://m.app.example/api/tours"),
                new WebResourceResponse("text/html", "utf-8", 500, "Error", Map.of(), null));
        app.pump();
        // Offline, an image error and an HTTP 500 from an /api path neither load another page nor
        // overwrite the stored error.
        assertEquals(LIVE, shadowOf(app.webView).getLastLoadedUrl());
        assertEquals("Hiba! -2", app.activity.getLocalStorage().getLastWebViewError());

        client.onReceivedHttpError(app.webView, request("https://m.app.example/tours"),
                new WebResourceResponse("text/html", "utf-8", 404, "Not found", Map.of(), null));
        app.pump();
        assertEquals("Hiba! 404", app.activity.getLocalStorage().getLastWebViewError());
        // An HTTP error on a page itself is recorded with its status and swaps in the local
        // nonet.html page.
        assertTrue(shadowOf(app.webView).getLastLoadedUrl().endsWith("background/nonet.html"));

        // A tap on the local page while online goes live, to the remembered page.
        AppHarness.setNetwork(true);
        app.webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        app.pump();
        // The remembered path /tours is loaded on the live host with the app query added.
        assertEquals("https://m.app.example/tours?app=hugo", shadowOf(app.webView).getLastLoadedUrl());
    }

    @Test
    public void deviceBridge() {
        AppHarness app = new AppHarness(true);
        assertEquals(app.activity.getResources().getDisplayMetrics().widthPixels, app.bridge.getScreenX());
        assertEquals(app.activity.getResources().getDisplayMetrics().heightPixels, app.bridge.getScreenY());
        // The test pins appVersion at 10100 and getOS at the string "0".
        assertEquals(10100, app.bridge.appVersion());
        assertEquals("0", app.bridge.getOS());
        app.bridge.setScaleX(1.5f);
        app.bridge.setScaleY(0.5f);
        assertEquals(1.5f, app.bridge.getScaleX(), 0f);
        // Scale values read back exactly as set, with zero tolerance.
        assertEquals(0.5f, app.bridge.getScaleY(), 0f);
        // The activity starts locked to portrait; orientationBoth later switches to sensor-driven
        // orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.activity.getRequestedOrientation());
        app.bridge.orientationLandscape();
        assertTrue(app.activity.isOrientationLandscape());
        app.bridge.orientationBoth();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, app.activity.getRequestedOrientation());
        app.bridge.orientationPortrait();
        assertTrue(app.activity.isOrientationPortrait());

        shadowOf(app.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        CameraManager cameras = (CameraManager) app.activity.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        app.bridge.torchOn();
        // With the flash feature on and camera "0" registered, torchOn and torchOff switch that
        // camera's torch.
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        app.bridge.torchOff();
        assertFalse(shadowOf(cameras).getTorchMode("0"));

        app.activity.wakeLockOn();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        app.activity.wakeLockOff();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // A wake lock left on is released when the activity goes.
        app.activity.wakeLockOn();
        app.bridge.exitApp();
        assertTrue(app.activity.isFinishing());
        // Robolectric does not run the lifecycle after finish by itself, so the controller walks
        // pause, stop and destroy.
        app.controller.pause().stop().destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void storageBridge() {
        AppHarness app = new AppHarness(true);
        app.bridge.setLocalVariable("driver", "Anna");
        app.bridge.setLocalVariable("bus", "12");
        assertEquals("Anna", app.bridge.getLocalVariable("driver"));
        app.bridge.clearLocalVariable("driver");
        // clearLocalVariable removes one key, so getLocalVariable then returns null.
        assertNull(app.bridge.getLocalVariable("driver"));
        // A value written a day ago has expired.
        app.activity.getSharedPreferences("localStorage", Context.MODE_PRIVATE).edit()
                .putLong("busTime", System.currentTimeMillis() - Duration.ofDays(1).toMillis()).commit();
        // Each variable has a companion <name>Time entry in the localStorage preferences file;
        // backdating busTime by 86,400,000 ms, one day, makes bus read as null.
        assertNull(app.bridge.getLocalVariable("bus"));
        app.bridge.setLocalVariable("bus", "14");
        // clearAllLocalVariable drops a value written just before it.
        app.bridge.clearAllLocalVariable();
        assertNull(app.bridge.getLocalVariable("bus"));

        app.activity.getLocalStorage().setToken("token-1");
        app.activity.getLocalStorage().setLastPushError("SERVICE_NOT_AVAILABLE");
        assertEquals("token-1", app.bridge.getRegToken());
        // Setting a token raises the changed flag until the page acknowledges it with
        // regTokenChangeAck.
        assertTrue(app.activity.getLocalStorage().isTokenChanged());
        app.bridge.regTokenChangeAck();
        assertFalse(app.activity.getLocalStorage().isTokenChanged());
        assertEquals("SERVICE_NOT_AVAILABLE", app.bridge.getLastPushError());
    }

    @Test
    public void fileUploadHandsTheChosenUrisToThePage() {
        AppHarness app = new AppHarness(true);
        List<Uri[]> answers = new ArrayList<>();
        // Each chooser answer is appended, so answers.get(0) is the gallery result and
        // answers.get(1) the camera one.
        ValueCallback<Uri[]> callback = answers::add;

        app.bridge.openFileStorage();
        // The open call picks the source before the file input fires onShowFileChooser, which
        // returns true to take the request.
        assertTrue(shadowOf(app.webView).getWebChromeClient().onShowFileChooser(app.webView, callback, null));
        Intent gallery = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertEquals("image/*", gallery.getType());
        Uri picture = Uri.parse("content://media/external/images/media/7");
        shadowOf(app.activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picture));
        // RESULT_OK with a data URI reaches the callback as a one-element array.
        assertArrayEquals(new Uri[]{picture}, answers.get(0));

        app.bridge.openFileCamera();
        shadowOf(app.webView).getWebChromeClient().onShowFileChooser(app.webView, callback, null);
        Intent camera = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(app.activity).receiveResult(camera, Activity.RESULT_CANCELED, null);
        // A cancelled camera still answers the callback, with null.
        assertNull(answers.get(1));

        app.bridge.openFileCameraStorage();
        shadowOf(app.webView).getWebChromeClient().onShowFileChooser(app.webView, callback, null);
        Intent chooser = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Camera plus storage opens a chooser whose main intent is the gallery's
        // ACTION_GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void nfcTagsReachThePage() {
        // NFC hardware is declared before the harness is built, ahead of the activity's setup.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        AppHarness app = new AppHarness(true);
        shadowOf(app.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(app.activity);
        shadowOf(adapter).setEnabled(true);
        app.bridge.nfc_listen();
        // nfc_listen puts the adapter in reader mode and nfc_no_listen takes it out.
        assertTrue(shadowOf(adapter).isInReaderMode());
        shadowOf(adapter).dispatchTagDiscovered(Tag.createMockTag(new byte[]{0x04, (byte) 0xA1, 0x3C}, new int[0], new Bundle[0], 0L));
        app.pump();
        // The tag id reaches the page in hex, in the same 0x form that Tools.getHexValue gives.
        assertTrue(app.scripts.contains("nfc_event('0x04A13C')"));
        app.bridge.nfc_no_listen();
        assertFalse(shadowOf(adapter).isInReaderMode());
    }

    @Test
    public void alertWindowShowsCentredAndClosesOnOk() {
        AppHarness app = new AppHarness(true);
        AlertWindow alert = new AlertWindow(app.activity);
        alert.show();
        PopupWindow popup = shadowOf(app.activity.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals(app.activity.getScreenX() / 2, popup.getWidth());
        // The popup is half the activity's screen width and a quarter of its height.
        assertEquals(app.activity.getScreenY() / 4, popup.getHeight());
        alert.setBackgroundColor(0xFF112233);
        alert.setBorderColor(0xFF445566);
        View content = popup.getContentView();
        assertEquals(0xFF112233, ((GradientDrawable) content.findViewById(R.id.backgroundLayout).getBackground()).getColor().getDefaultColor());
        // The two colours land on different views: the background on backgroundLayout and the
        // border on alertMain, each as a GradientDrawable fill.
        assertEquals(0xFF445566, ((GradientDrawable) content.findViewById(R.id.alertMain).getBackground()).getColor().getDefaultColor());
        content.findViewById(R.id.btnOk).performClick();
        assertFalse(popup.isShowing());
    }

    @Test
    public void arrivedPushLoadsThePageAndRefreshesIt() throws Exception {
        AppHarness app = new AppHarness(true);
        Field field = WebviewActivity.class.getDeclaredField("webViewHandler");
        // webViewHandler is private in WebviewActivity, so reflection opens it.
        field.setAccessible(true);
        ((WebViewHandler) field.get(app.activity)).arrivedPush("/messages/5");
        app.pump();
        assertEquals("https://m.app.example/messages/5", shadowOf(app.webView).getLastLoadedUrl());
        // A push path is loaded on the live host without the app query, and refreshPage() is then
        // the last script.
        assertEquals("refreshPage()", app.scripts.get(app.scripts.size() - 1));
    }
}
