// Stand-in for CameraX (a camera is a device, not here): keeps the torch state.
package androidx.camera.core;

public class CameraControl {

    private boolean torch;

    public void enableTorch(boolean torch) {
        this.torch = torch;
    }
}
