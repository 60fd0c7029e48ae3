package com.valnovia.fleethu_go;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

/**
 * The start (not a test: the README's start command runs it). Robolectric, the host here, builds
 * MainActivity through create, start and resume; this prints what the app shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = activity.findViewById(com.pelvitia.webviewframework.R.id.webView);
        System.out.println("Web view loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("files/background: " + Arrays.toString(new File(activity.getFilesDir(), "background").list()));
    }
}
