// Stand-in for CameraX (a camera is a device, not here): each capture "sees" the picture file that
// the system property camera.picture names and writes its bytes into the given stream. Without that
// property the camera is closed; an unbound capture fails as on an invalid camera, and a picture
// file that can't be read fails that one capture.
package androidx.camera.core;

import android.util.Size;

import androidx.camera.lifecycle.ProcessCameraProvider;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Executor;

public class ImageCapture {

    public static final String PICTURE_PROPERTY = "camera.picture";
    public static final int CAPTURE_MODE_MINIMIZE_LATENCY = 1;
    public static final int ERROR_CAPTURE_FAILED = 2;
    public static final int ERROR_CAMERA_CLOSED = 3;
    public static final int ERROR_INVALID_CAMERA = 4;

    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults outputFileResults);

        void onError(ImageCaptureException exception);
    }

    public static class OutputFileResults {
    }

    public static class OutputFileOptions {
        private final OutputStream outputStream;

        OutputFileOptions(OutputStream outputStream) {
            this.outputStream = outputStream;
        }

        public static class Builder {
            private final OutputStream outputStream;

            public Builder(OutputStream outputStream) {
                this.outputStream = outputStream;
            }

            public OutputFileOptions build() {
                return new OutputFileOptions(outputStream);
            }
        }
    }

    public void takePicture(OutputFileOptions options, Executor executor, OnImageSavedCallback callback) {
        String picture = System.getProperty(PICTURE_PROPERTY);
        int error = ERROR_CAMERA_CLOSED;
        try {
            if (picture == null) throw new IOException("camera closed");
            error = ERROR_INVALID_CAMERA;
            if (!ProcessCameraProvider.getInstance(null).get().isBound(this)) throw new IOException("not bound");
            error = ERROR_CAPTURE_FAILED;
            options.outputStream.write(Files.readAllBytes(Paths.get(picture)));
            executor.execute(() -> callback.onImageSaved(new OutputFileResults()));
        } catch (Exception e) {
            int code = error;
            executor.execute(() -> callback.onError(new ImageCaptureException(code, e.getMessage(), e)));
        }
    }

    public static class Builder {
        public Builder setCaptureMode(int captureMode) {
            return this;
        }

        public Builder setTargetRotation(int rotation) {
            return this;
        }

        public Builder setTargetResolution(Size resolution) {
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture();
        }
    }
}
