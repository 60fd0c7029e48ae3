/*
 * Answers a web page's file input with images from the camera, a content picker, or a choice of
 * both. The caller stores the page's callback and params, picks a mode, and calls start(), which
 * launches an activity under REQUEST_CODE_FILE_CHOOSER. The activity's result must then be passed
 * to choosedFile(Intent) or reject(). Each path answers the callback once and clears it, so later
 * results are ignored. For camera capture a MediaStore entry is inserted beforehand as the photo's
 * target, and an entry still empty when the answer is given is deleted.
 */
package com.pelvitia.webviewframework;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import java.io.IOException;
import java.util.ArrayList;

public class FileChooser {

    private final Activity activity;
    private final FileTools fileTools;
    /**
     * Null once answered; every answering path clears it, so the page gets at most one reply per
     * request.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private ChooserType type;
    /**
     * Target of the last camera intent; replaced, possibly with null, whenever a camera app
     * resolves and a new entry is inserted.
     */
    private Uri cameraUri;
    private WebChromeClient.FileChooserParams fileChooserParams;

    public FileChooser(Activity activity) {
        this.activity = activity;
        fileTools = new FileTools(activity);
        type = ChooserType.BOTH;
        cameraUri=null;
    }

    public enum ChooserType {
        BOTH, CAMERA, FILE
    }

    public void setType(ChooserType type) {
        this.type = type;
    }

    public void setCallback(ValueCallback<Uri[]> filePathCallback) {
        this.filePathCallback = filePathCallback;
    }

    public void setParams(WebChromeClient.FileChooserParams fileChooserParams) {
        this.fileChooserParams = fileChooserParams;
    }

    /**
     * Always returns true, so the web view treats the request as handled; when no activity could
     * be started, the callback has already been answered with null.
     */
    public boolean start() {
        startActivity(getTypedIntent());
        return true;
    }

    /**
     * A missing intent or one without any URI is taken as a camera capture whose photo went into
     * cameraUri; with no cameraUri the request is rejected.
     */
    public void choosedFile(Intent data) {
        Uri[] results = getUris(data);
        if (results == null) {
            captureImage();
        } else {
            choosedFile(results);
        }
    }

    public void reject() {
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
        }
        filePathCallback = null;
    }

    /**
     * Gathers the single data URI plus every ClipData item URI without removing duplicates, so a
     * URI present in both is returned twice; null stands for none at all.
     */
    private Uri[] getUris(Intent data) {
        if (data == null) {
            return null;
        }
        ArrayList<Uri> resultUris = new ArrayList<>();
        Uri uri = data.getData();
        if (uri != null) {
            resultUris.add(uri);
        }
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            int count = clipData.getItemCount();
            for (int ii = 0; ii < count; ii++) {
                ClipData.Item item = clipData.getItemAt(ii);
                uri = item.getUri();
                if (uri != null) {
                    resultUris.add(uri);
                }
            }
        }
        if (resultUris.isEmpty()) {
            return null;
        }
        return resultUris.toArray(new Uri[0]);
    }

    private void captureImage() {
        if (this.cameraUri != null) {
            choosedFile(new Uri[]{this.cameraUri});
        } else {
            reject();
        }
    }

    /**
     * The camera entry is checked first: when the user picked a file instead, the empty entry
     * inserted for the camera is removed before answering.
     */
    private void choosedFile(Uri[] results) {
        deleteEmptyCameraFile();
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(results);
        }
        filePathCallback = null;
    }

    private Intent getTypedIntent() {
        switch (type) {
            case CAMERA:
                return createCameraIntent();
            case FILE:
                return createPhotoIntent();
            default:
                return createChooser();
        }
    }

    private void deleteEmptyCameraFile() {
        if (size() == 0) {
            deleteFile();
        }
    }

    private void deleteFile() {
        if (this.cameraUri != null) {
            Context context = activity.getApplicationContext();
            ContentResolver resolver = context.getContentResolver();
            resolver.delete(this.cameraUri, null, null);
        }
    }

    /**
     * Returns 0 with no camera URI or on an IOException; an unknown length of -1 is not 0, so such
     * an entry is kept.
     */
    private long size() {
        long size = 0L;
        try {
            if (cameraUri == null) {
                return 0L;
            }
            Context context = activity.getApplicationContext();
            ContentResolver resolver = context.getContentResolver();
            try (AssetFileDescriptor fileDescriptor = resolver.openAssetFileDescriptor(cameraUri, "r")) {
                size = fileDescriptor.getLength();
            }
        } catch (IOException e) {
        }
        return size;
    }

    private Intent createPhotoIntent() {
        Intent intentPhoto = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intentPhoto.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intentPhoto.setType("image/*");
        intentPhoto.setAction(Intent.ACTION_GET_CONTENT);
        intentPhoto.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, isMultiple());

        return intentPhoto;
    }

    private boolean isMultiple() {
        return fileChooserParams != null && fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
    }

    /**
     * When no app handles image capture, the intent goes out without an output target and
     * cameraUri keeps its earlier value.
     */
    private Intent createCameraIntent() {
        Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intentCamera.resolveActivity(activity.getPackageManager()) != null) {
            intentCamera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intentCamera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            cameraUri = fileTools.createCameraFile();
            if (cameraUri != null) {
                intentCamera.putExtra("PhotoPath", this.cameraUri.getPath());
                intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, this.cameraUri);
            }
        }
        return intentCamera;
    }

    /**
     * The file intent is the chooser's main target and the camera intent is offered beside it;
     * building the camera intent inserts its MediaStore entry even if the user then picks a file.
     */
    private Intent createChooser() {
        Intent intentCamera = createCameraIntent();
        Intent intentFile = createPhotoIntent();
        Intent[] intentArray = {intentCamera};

        Intent intentChooser = new Intent(Intent.ACTION_CHOOSER);
        intentChooser.putExtra(Intent.EXTRA_INTENT, intentFile);
        intentChooser.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
        intentChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

        return intentChooser;
    }

    private void startActivity(Intent intentChooser) {
        try {
            this.activity.startActivityForResult(intentChooser, Constants.REQUEST_CODE_FILE_CHOOSER);
        } catch (ActivityNotFoundException e) {
            // With nothing to choose from, the page's file input is answered at once.
            reject();
        }
    }
}
