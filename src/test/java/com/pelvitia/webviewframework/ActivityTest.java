/*
 * Drives the web view activity through a test harness under Robolectric and checks what reaches
 * the page in app.scripts and what lands in local storage. The tests cover pausing, resuming and
 * recreating the activity, and saving and restoring the web view's state bytes through a bundle or
 * through local storage. They also cover turning compass readings into a heading and answering
 * geolocation and camera permission prompts. Several checks act, run pending work with pump, then
 * look for an exact call string.
 */
package com.pelvitia.webviewframework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.valnovia.fleethu_go.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;

/** The activity's lifecycle, sensors and geolocation. */
@RunWith(RobolectricTestRunner.class)
public class ActivityTest {

    /**
     * JUnit builds a new test instance per method, so each test gets a fresh harness.
     */
    private final AppHarness app = new AppHarness();

    /** A web view that saves and restores Chromium's state bytes, which Robolectric's does not. */
    private static class ChromiumLikeWebView extends WebView {
        /**
         * Bytes handed to restoreState; null until it is called.
         */
        byte[] restored;

        ChromiumLikeWebView(Context context) {
            super(context);
        }

        @Override
        public WebBackForwardList saveState(Bundle outState) {
            // A fixed three-byte array under WEBVIEW_SAVED_STATE lets the tests compare exactly
            // what the handler stores and hands back.
            outState.putByteArray(WebViewHandler.WEBVIEW_SAVED_STATE, new byte[]{1, -2, 3});
            return null;
        }

        @Override
        public WebBackForwardList restoreState(Bundle inState) {
            restored = inState.getByteArray(WebViewHandler.WEBVIEW_SAVED_STATE);
            return null;
        }
    }

    @Test
    public void pauseAndResumeTellThePageAndKeepTheFlags() {
        app.bridge.nfc_listen();
        // Both flags are set before the pause so the test can see they survive it.
        app.bridge.disablelog();
        app.controller.pause();
        app.pump();
        assertTrue(app.scripts.contains("onPause()"));
        app.controller.resume();
        app.pump();
        assertTrue(app.scripts.contains("onResume()"));
        assertTrue(app.activity.getLocalStorage().getBoolean("nfc_listen", false));
        // The default true is passed so that false proves loggerEnable was written.
        assertEquals(false, app.activity.getLocalStorage().getBoolean("loggerEnable", true));

        // The web view saves itself into the activity's state (Robolectric's keeps its history).
        shadowOf(app.webView).pushEntryToHistory("https://m.app.example/tours");
        Bundle saved = new Bundle();
        app.controller.saveInstanceState(saved);
        // The shadow web view writes its history under this key, so its presence shows
        // saveInstanceState reached the web view.
        assertTrue(saved.containsKey("ShadowWebView.History"));
        app.controller.recreate();
        app.attach();
        // After recreate the start URL is loaded, not the /tours entry pushed into history.
        assertEquals("https://m.app.example/?app=hugo", shadowOf(app.webView).getLastLoadedUrl());
    }

    @Test
    public void webViewStateIsSavedAndRestoredAtStart() {
        ChromiumLikeWebView first = new ChromiumLikeWebView(app.activity);
        Bundle outState = new Bundle();
        new WebViewHandler(first, app.activity, null).saveState(outState);
        // The handler copies the web view's bytes into the bundle unchanged.
        assertArrayEquals(new byte[]{1, -2, 3}, outState.getByteArray(WebViewHandler.WEBVIEW_SAVED_STATE));

        ChromiumLikeWebView fromBundle = new ChromiumLikeWebView(app.activity);
        start(new WebViewHandler(fromBundle, app.activity, outState));
        assertArrayEquals(new byte[]{1, -2, 3}, fromBundle.restored);
        // Without a bundle the copy kept in local storage is used.
        ChromiumLikeWebView fromStorage = new ChromiumLikeWebView(app.activity);
        start(new WebViewHandler(fromStorage, app.activity, null));
        // This web view never saw a bundle yet gets the same bytes, so the first saveState also
        // kept them in local storage.
        assertArrayEquals(new byte[]{1, -2, 3}, fromStorage.restored);
    }

    private static void start(WebViewHandler handler) {
        handler.setPath("/");
        handler.start();
    }

    @Test
    public void compassHeadingUsesGravityAndMissingSensorIsReported() {
        SensorManager sm = (SensorManager) app.activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sm).addSensor(accelerometer);
        shadowOf(sm).addSensor(magnetometer);
        // Only the magnetic-field type is requested, yet both sensors get readings, because the
        // heading also needs the accelerometer's gravity.
        app.bridge.startSensor(Sensor.TYPE_MAGNETIC_FIELD);
        float[] gravity = {0f, 0f, 9.81f};
        float[] field = {30f, 0f, -40f};
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, gravity).build(), accelerometer);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, field).build(), magnetometer);
        app.pump();

        float[] r = new float[9];
        float[] orientation = new float[3];
        SensorManager.getRotationMatrix(r, null, gravity, field);
        SensorManager.getOrientation(r, orientation);
        // getOrientation gives the azimuth in radians from -π to π; adding 360° and taking the
        // remainder maps it to 0 to 360, so -90° becomes 270°.
        float heading = (float) (Math.toDegrees(orientation[0]) + 360) % 360;
        // A non-zero heading keeps the script check below from passing on an all-zero result.
        assertNotEquals(0f, heading);
        assertTrue(app.scripts.contains("sensorValues(" + Sensor.TYPE_MAGNETIC_FIELD + ",'" + heading + "')"));

        app.bridge.stopSensor();
        // stopSensor unregisters every listener from the sensor manager.
        assertTrue(shadowOf(sm).getListeners().isEmpty());
        app.bridge.startSensor(Sensor.TYPE_PRESSURE);
        app.pump();
        // Sensor.TYPE_PRESSURE is 6 and no such sensor was added, so the page gets the
        // missing-sensor text for type 6.
        assertTrue(app.scripts.contains("sensorValues(6,'Sensor not exist: 6')"));
    }

    private static PermissionRequest mediaRequest(String origin, List<String> answers) {
        // Asks for video capture from the given origin and records grant or deny together with
        // that origin.
        return new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(origin); }
            public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { answers.add("granted " + origin); }
            public void deny() { answers.add("denied " + origin); }
        };
    }

    @Test
    public void locationRequestsReachThePage() {
        WebChromeClient chrome = shadowOf(app.webView).getWebChromeClient();
        List<Boolean> answers = new ArrayList<>();
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(allow);
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        LocationManager lm = (LocationManager) app.activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // Robolectric cancels the system prompt at once (no answer: false); the user's answers follow.
        chrome.onGeolocationPermissionsShowPrompt("https://m.app.example", callback);
        // The prompt asks under request code 9003, which the results below must carry.
        assertEquals(9003, shadowOf(app.activity).getLastRequestedPermission().requestCode);
        // Both entries 0 mean PERMISSION_GRANTED, so the waiting callback gets true after the
        // false from the cancelled prompt.
        app.activity.onRequestPermissionsResult(9003, location, new int[]{0, 0});
        assertEquals(List.of(false, true), answers);
        app.activity.onRequestPermissionsResult(9003, location, new int[]{0, PackageManager.PERMISSION_DENIED});
        // Denying coarse location while fine is granted still answers false.
        assertEquals(List.of(false, true, false), answers);

        answers.clear();
        shadowOf(app.activity.getApplication()).grantPermissions(location);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        chrome.onGeolocationPermissionsShowPrompt("https://m.app.example", callback);
        // With the permissions already granted, the callback answers true at once, with no new
        // request.
        assertEquals(List.of(true), answers);
        Intent settings = shadowOf(app.activity).getNextStartedActivity();
        // GPS being off also opens the location source settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

        // Camera and microphone go to the app's own site only.
        List<String> media = new ArrayList<>();
        chrome.onPermissionRequest(mediaRequest("https://m.app.example", media));
        chrome.onPermissionRequest(mediaRequest("https://other.example", media));
        assertEquals(List.of("granted https://m.app.example", "denied https://other.example"), media);
    }
}
