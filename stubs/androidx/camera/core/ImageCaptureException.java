// Stand-in for CameraX (a camera is a device, not here): a failed capture.
package androidx.camera.core;

public class ImageCaptureException extends Exception {

    public ImageCaptureException(String message) {
        super(message);
    }
}
