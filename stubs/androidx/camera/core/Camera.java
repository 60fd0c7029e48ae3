// Stand-in for CameraX (a camera is a device, not here): a bound camera, see ProcessCameraProvider.
package androidx.camera.core;

public class Camera {

    private final CameraControl cameraControl = new CameraControl();

    public CameraControl getCameraControl() {
        return cameraControl;
    }
}
