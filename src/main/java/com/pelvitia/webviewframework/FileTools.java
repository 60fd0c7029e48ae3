/*
 * Helpers for file-related work: the error page's file URL, a new MediaStore image entry as a
 * camera target, extension-based image checks, and recursive deletion.
 */
package com.pelvitia.webviewframework;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.android.gms.common.util.ArrayUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

class FileTools {

    private final Activity activity;
    /**
     * Matched exactly and case-sensitively, so "photo.PNG" is not counted as an image.
     */
    private static final String[] IMAGES={"ico","png","jpg","bmp","svg","gif"};

    FileTools(Activity activity) {
        this.activity = activity;
    }

    URL getErrorHtml() {
        try {
            return new URL("file", "", activity.getFilesDir().toString() + File.separator + "background" + File.separator + "error.html");
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * The display name is "JPEG_" plus a yyyyMMdd_HHmmss stamp plus ".jpg"; from Android Q the
     * primary external volume's image collection is named explicitly. The returned content URI may
     * be null when the insert fails.
     */
    Uri createCameraFile() {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + ".jpg";
        Uri collection;
        ContentResolver resolver = activity.getApplicationContext().getContentResolver();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        } else {
            collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.Images.Media.DISPLAY_NAME, imageFileName);
        return resolver.insert(collection, cv);
    }

    static boolean isImage(String url) {
        String ext = getExtension(url);
        return ArrayUtils.contains(IMAGES,ext);
    }

    /**
     * Examples: "a/b.png" gives "png"; "a.b/c" gives "" because the last slash follows the last
     * dot; "x.png?v=1" gives "png?v=1".
     */
    static String getExtension(String url) {
        int pExt = url.lastIndexOf(".");
        int pFile = url.lastIndexOf("/");
        String ext = (pExt > -1) ? url.substring(pExt + 1) : "";
        return (pFile > pExt) ? "" : ext;
    }

    /**
     * Deletes depth-first and stops at the first failure, leaving the remaining entries in place.
     */
    static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            if (children != null) {
                for (String child : children) {
                    boolean success = deleteDir(new File(dir, child));
                    if (!success) {
                        return false;
                    }
                }
            }
        }
        return dir.delete();
    }

}
