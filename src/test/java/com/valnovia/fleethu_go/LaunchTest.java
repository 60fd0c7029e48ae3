/*
 * Checks MainActivity's first start on a fresh Robolectric app. Leftover data is staged first,
 * then the activity is built and its web view, files, preferences, cookies and permission request
 * are inspected. A second test starts offline and expects the bundled offline page instead of the
 * site.
 */
package com.valnovia.fleethu_go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    static WebView webView(MainActivity activity) {
        // Idling the main looper runs the tasks queued during setup, so the loaded URL is final
        // when it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(com.pelvitia.webviewframework.R.id.webView);
    }

    @Test
    public void firstRunWipesOldDataCopiesPagesAndLoadsTheSite() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File stale = new File(context.getFilesDir(), "stale.txt");
        assertTrue(stale.createNewFile());
        // A file, a localStorage entry and a cookie stand for data from an earlier install.
        context.getSharedPreferences("localStorage", Context.MODE_PRIVATE).edit().putString("old", "x").commit();
        CookieManager.getInstance().setCookie("https://m.app.example", "session=abc");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("https://m.app.example/?app=hugo", shadowOf(webView(activity)).getLastLoadedUrl());
        assertFalse(stale.exists());
        assertEquals(null, activity.getLocalStorage().get("old"));
        // The TreeSet sorts the names, since File.list returns them in no fixed order.
        assertEquals("[error.html, error_bg.png, nonet.html, nonet_bg.png]",
                new TreeSet<>(Arrays.asList(new File(activity.getFilesDir(), "background").list())).toString());
        String cookies = CookieManager.getInstance().getCookie("https://m.app.example");
        // Both cookies must be present: the consent cookie is added and the session cookie is
        // kept. The cookie string is the failure message.
        assertTrue(cookies, cookies.contains("cookie-consent=true") && cookies.contains("session=abc"));
        assertEquals(9004, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void offlineLoadsTheOfflinePage() {
        // The network state is set before the activity is built, so no broadcast is sent.
        AppHarness.setNetwork(false);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(activity.getNonetHtml().toString(), shadowOf(webView(activity)).getLastLoadedUrl());
        // The offline page is loaded from the copied file under files/background.
        assertTrue(activity.getNonetHtml().toString().endsWith("/background/nonet.html"));
    }
}
