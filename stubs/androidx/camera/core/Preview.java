// Stand-in for CameraX (a camera is a device, not here): the preview use case; no frames are drawn.
package androidx.camera.core;

public class Preview {

    private SurfaceProvider surfaceProvider;

    public interface SurfaceProvider {
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
    }

    public static class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
