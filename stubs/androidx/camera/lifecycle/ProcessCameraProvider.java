// Stand-in for CameraX (a camera is a device, not here): a provider that is ready at once and
// binds a camera that keeps its torch state; one provider for the process, as in CameraX.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public class ProcessCameraProvider {

    private static final ProcessCameraProvider provider = new ProcessCameraProvider();
    private final List<Object> boundUseCases = new CopyOnWriteArrayList<>();

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return new ListenableFuture<ProcessCameraProvider>() {
            public void addListener(Runnable listener, Executor executor) {
                executor.execute(listener);
            }

            public boolean cancel(boolean mayInterruptIfRunning) {
                return false;
            }

            public boolean isCancelled() {
                return false;
            }

            public boolean isDone() {
                return true;
            }

            public ProcessCameraProvider get() {
                return provider;
            }

            public ProcessCameraProvider get(long timeout, TimeUnit unit) {
                return provider;
            }
        };
    }

    /**
     * This stub ignores the lifecycle owner and the selector and returns a new Camera on each
     * call. In CameraX the use cases are tied to that owner's lifecycle and unbound when it is
     * destroyed.
     */
    public Camera bindToLifecycle(LifecycleOwner lifecycleOwner, CameraSelector cameraSelector, Object... useCases) {
        boundUseCases.addAll(Arrays.asList(useCases));
        return new Camera();
    }

    public boolean isBound(Object useCase) {
        return boundUseCases.contains(useCase);
    }

    public void unbindAll() {
        boundUseCases.clear();
    }
}
