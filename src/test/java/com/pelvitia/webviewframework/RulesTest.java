/*
 * Checks the helper rules directly, with the full harness only in the last test. The tests cover
 * file-name and folder tools, byte and string conversions, typed reads over the string values that
 * local storage keeps in SharedPreferences, token change tracking, and the quoting of JavaScript
 * calls built by WebViewHandler.
 */
package com.pelvitia.webviewframework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.valnovia.fleethu_go.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The rules that the app's features rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void fileTools() throws Exception {
        assertEquals("png", FileTools.getExtension("/img/logo.png"));
        // The extension comes only from the last path segment, so the dot in the folder a.b does
        // not count, and a segment with no dot gives an empty string.
        assertEquals("", FileTools.getExtension("/a.b/page"));
        assertEquals("", FileTools.getExtension("/page"));
        assertTrue(FileTools.isImage("/img/logo.gif"));
        // The image check is case-sensitive: a lower-case gif passes and an upper-case PNG does
        // not.
        assertFalse(FileTools.isImage("/img/logo.PNG"));
        assertFalse(FileTools.isImage("/index.html"));
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        assertEquals(new File(activity.getFilesDir(), "background/error.html").getPath(),
                new FileTools(activity).getErrorHtml().getPath());

        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "tree");
        assertTrue(new File(dir, "a/b").mkdirs());
        assertTrue(new File(dir, "a/b/c.txt").createNewFile());
        // deleteDir removes a folder that holds nested folders and files, and returns true.
        assertTrue(FileTools.deleteDir(dir));
        assertFalse(dir.exists());
    }

    @Test
    public void tools() {
        assertEquals("0x[none]", Tools.getHexValue(new byte[0]));
        // Each byte is printed as two upper-case hex digits of its unsigned value, so -1 becomes
        // FF and 127 becomes 7F; an empty array prints [none].
        assertEquals("0x00FF7F", Tools.getHexValue(new byte[]{0, -1, 127}));
        assertArrayEquals(new byte[]{1, -2, 3}, Tools.parseByteArray("[1, -2, 3]"));
        assertArrayEquals(new byte[0], Tools.parseByteArray("[]"));
        // Empty strings are skipped, so a, empty and c come out as a,c.
        assertEquals("a,c", Tools.concatWithSeparator(new String[]{"a", "", "c"}, ","));
        assertEquals("1.5,2.0", Tools.concatWithSeparator(new float[]{1.5f, 2f}, ","));
        assertArrayEquals(new String[]{"a@b.hu", "c@d.hu"}, Tools.toArray("a@b.hu,c@d.hu"));
    }

    @Test
    public void localStorage() {
        LocalStorage storage = new LocalStorage(RuntimeEnvironment.getApplication()
                .getSharedPreferences("rules", Context.MODE_PRIVATE));
        storage.setBoolean("flag", true);
        assertEquals("true", storage.get("flag"));
        storage.set("flag", "0");
        assertFalse(storage.getBoolean("flag", true));
        storage.set("flag", "yes");
        // 0 reads as false even with a default of true, and yes reads as true.
        assertTrue(storage.getBoolean("flag", true));
        storage.setInt("count", 42);
        assertEquals(42, storage.getInt("count", 0));
        storage.set("count", "x");
        // Text that is not a number falls back to the default, just as a missing key does.
        assertEquals(7, storage.getInt("count", 7));
        assertEquals(7, storage.getInt("missing", 7));
        storage.setByteArray("bytes", new byte[]{5, -6});
        assertArrayEquals(new byte[]{5, -6}, storage.getByteArray("bytes"));

        storage.setToken("t1");
        storage.setTokenChanged(false);
        storage.setToken("t1");
        // Setting the same token again leaves the changed flag off; a different value turns it on.
        assertFalse(storage.isTokenChanged());
        storage.setToken("t2");
        assertTrue(storage.isTokenChanged());
    }

    @Test
    public void javaScriptCallsQuoteAndEscape() {
        AppHarness app = new AppHarness();
        WebViewHandler handler = new WebViewHandler(app.webView, app.activity, null);
        handler.callJavaScriptMethod("f", "it's", "a\\b\nc\u2028");
        app.pump();
        // Strings are wrapped in single quotes, with the quote, backslash, newline and U+2028
        // escaped, while numbers go in bare, as g(3,'x','y') shows.
        assertEquals("f('it\\'s','a\\\\b\\nc\\u2028')", app.scripts.get(app.scripts.size() - 1));
        handler.callJavaScriptMethod("g", 3, "x", "y");
        app.pump();
        assertEquals("g(3,'x','y')", app.scripts.get(app.scripts.size() - 1));
        handler.callJavaScriptMethod("g", 3);
        app.pump();
        assertEquals("g(3,)", app.scripts.get(app.scripts.size() - 1));
    }
}
