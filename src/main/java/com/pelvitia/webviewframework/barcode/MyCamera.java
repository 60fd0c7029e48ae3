/*
 * Binds the back camera to the activity's lifecycle with a preview and a low-resolution,
 * low-latency still capture, and takes pictures one after another into memory. Each picture goes
 * to a CaptureListener as an ML Kit image rotated for the display. startCamera must run first: it
 * fetches the camera provider. runCamera, run on the main executor once the provider is ready,
 * binds the use cases and takes the first picture. Later pictures come from the listener calling
 * takePhoto or from the error callback, and cancel unbinds everything.
 */
package com.pelvitia.webviewframework.barcode;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.common.InputImage;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Executor;

class MyCamera {

    private static final int CAPTURE_MODE = ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY;

    /**
     * Only WIDTH and HEIGHT, 480x360, are passed to the capture builder as the target resolution.
     */
    private static final int WIDTH = 480;
    private static final int HEIGHT = 360;

    private static final int WIDTH_2MP = 1600;
    private static final int HEIGHT_2MP = 1200;

    private static final int WIDTH_4MP = 2560;
    private static final int HEIGHT_4MP = 1440;

    private static final int WIDTH_XMP = 480;
    private static final int HEIGHT_XMP = 360;

    private static final int WIDTH_YMP = 1080;
    private static final int HEIGHT_YMP = 810;

    /**
     * Maps Surface rotation constants to degrees for getRotationCompensation.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 0);
        ORIENTATIONS.append(Surface.ROTATION_90, 90);
        ORIENTATIONS.append(Surface.ROTATION_180, 180);
        ORIENTATIONS.append(Surface.ROTATION_270, 270);
    }

    private final Activity activity;
    private final CaptureListener listener;

    private Camera camera;
    private ImageCapture imageCapture;
    private ProcessCameraProvider cameraProvider;
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    private Executor executor;
    private PreviewView previewView;
    /**
     * Holds the JPEG bytes of the latest capture; a new stream replaces it for every picture.
     */
    private ByteArrayOutputStream imageOutputStream;
    /**
     * Torch setting kept until the camera is bound; runCamera applies it.
     */
    private boolean enableTorch;

    //region package private
    MyCamera(Activity activity, CaptureListener listener) {
        this.activity = activity;
        this.listener = listener;
        imageOutputStream = null;
    }

    private class ScanCallback implements ImageCapture.OnImageSavedCallback {
        @Override
        public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
            // Runs on the main executor once the bytes are fully written to imageOutputStream.
            listener.onCaptured(createInputImage());
        }

        @Override
        public void onError(@NonNull ImageCaptureException exception) {
            // A failed capture is followed by the next one; a closed or unbound camera ends the loop.
            int error = exception.getImageCaptureError();
            if (error != ImageCapture.ERROR_CAMERA_CLOSED && error != ImageCapture.ERROR_INVALID_CAMERA)
                takePhoto();
        }
    }

    void startCamera(final PreviewView w) {
        previewView = w;
        // Old bytes are dropped and a new provider future is fetched, so the camera can be started
        // again after cancel.
        imageOutputStream = null;
        init();
        cameraProviderFuture.addListener(this::runCamera, executor);
    }

    void takePhoto() {
        // Needs the imageCapture that runCamera creates; each call opens a fresh in-memory output.
        imageCapture.takePicture(arrayOutputOptions(), executor, new ScanCallback());
    }

    void cancel() {
        // cameraProvider is only set in runCamera, so it is still null when the dialog closes first.
        cameraProviderFuture.cancel(false);
        if (cameraProvider != null)
            cameraProvider.unbindAll();
    }

    void toggleTorch() {
        enableTorch = !enableTorch;
        if (camera != null) {
            // Without a bound camera only the flag changes; runCamera applies it when binding.
            camera.getCameraControl().enableTorch(enableTorch);
        }
    }

    boolean getTorch() {
        return enableTorch;
    }
    //endregion

    //region private
    private void init() {
        cameraProviderFuture = ProcessCameraProvider.getInstance(activity);
        executor = ContextCompat.getMainExecutor(activity);
    }

    private void runCamera() {
        try {
            // The capture use case is rebuilt with the current display rotation on every start.
            createImageCapture();
            cameraProvider = cameraProviderFuture.get();
            Preview preview = new Preview.Builder().build();
            preview.setSurfaceProvider(previewView.getSurfaceProvider());
            CameraSelector cs = CameraSelector.DEFAULT_BACK_CAMERA;
            // Earlier bindings from this provider are released before binding anew.
            cameraProvider.unbindAll();
            // The activity must be a LifecycleOwner; the camera then follows that lifecycle.
            camera = cameraProvider.bindToLifecycle((LifecycleOwner) activity, cs, preview, imageCapture);
            camera.getCameraControl().enableTorch(enableTorch);
            takePhoto();
        } catch (Exception e) {
            // nem kell megállítani ha valamiért nem tudja létrehozni
        }

    }

    private void createImageCapture() {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        ImageCapture.Builder builder = new ImageCapture.Builder();
        builder.setCaptureMode(CAPTURE_MODE);
        builder.setTargetRotation(rotation);
        builder.setTargetResolution(new Size(WIDTH, HEIGHT));
        imageCapture = builder.build();
    }

    private InputImage createInputImage() {
        int sensorOrientation = getRotationCompensation();
        // Decodes the whole byte array of the last capture into a bitmap.
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageOutputStream.toByteArray(), 0, imageOutputStream.toByteArray().length);
        return InputImage.fromBitmap(bitmap, sensorOrientation);
    }

    private ImageCapture.OutputFileOptions arrayOutputOptions() {
        imageOutputStream = new ByteArrayOutputStream();
        return new ImageCapture.OutputFileOptions.Builder(imageOutputStream).build();
    }

    private int getRotationCompensation() {
        int display = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = ORIENTATIONS.get(display);
        CameraManager cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        int sensorOrientation = getSensorOrientation(cameraManager);
        // Example: a sensor at 90 degrees and a display at ROTATION_90 give (90 - 90 + 360) % 360
        // = 0; at ROTATION_0 they give 90. Adding 360 keeps the result non-negative.
        return (sensorOrientation - degrees + 360) % 360;
    }

    /**
     * Returns the orientation of the first camera id whose characteristics can be read, or 0 when
     * none can be read.
     */
    private int getSensorOrientation(CameraManager cameraManager) {
        String[] cameraIdList;
        try {
            cameraIdList = cameraManager.getCameraIdList();
        } catch (CameraAccessException exception) {
            return 0;
        }
        for (String id : cameraIdList) {
            try {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                return characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            } catch (CameraAccessException exception) {
                // a következő kamerával próbálkozunk
            }
        }
        return 0;
    }
    //endregion
}
