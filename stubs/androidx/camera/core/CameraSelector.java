// Stand-in for CameraX (a camera is a device, not here): names the camera to bind.
package androidx.camera.core;

public class CameraSelector {

    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();
}
