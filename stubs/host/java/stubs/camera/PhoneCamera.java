// Stand-in for the phone's camera (a device, not rebuilt): a Robolectric shadow of
// android.hardware.Camera on top of ShadowCamera that keeps the preview buffers the app queues, as a
// camera does, and fills one of them with a frame when the test shows the camera something.
// Use: @Config(shadows = PhoneCamera.class), PhoneCamera.install() before the app opens the camera,
// then PhoneCamera.showFrame(luma) once the preview runs.
package stubs.camera;

import android.hardware.Camera;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * The phone's back camera: it takes the buffers the app queues with addCallbackBuffer, fills the
 * oldest with a frame and hands it to the app's preview callback; the app queues it again once it has
 * used the frame.
 */
@Implements(Camera.class)
public class PhoneCamera extends ShadowCamera {

    /** The camera whose preview runs, or null. */
    private static volatile PhoneCamera previewing;

    private final Deque<byte[]> queued = new ArrayDeque<>();
    private int buffers;

    /** Declares one back-facing camera, mounted turned by 90 degrees as on most phones. */
    public static void install() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, info);
        previewing = null;
    }

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        previewing = this;
    }

    @Implementation
    @Override
    protected void stopPreview() {
        super.stopPreview();
        if (previewing == this) previewing = null;
    }

    @Implementation
    @Override
    protected void addCallbackBuffer(byte[] buffer) {
        super.addCallbackBuffer(buffer);
        synchronized (queued) {
            if (buffer != null && queued.stream().noneMatch(b -> b == buffer)) {
                queued.addLast(buffer);
                buffers = Math.max(buffers, queued.size());
            }
            queued.notifyAll();
        }
    }

    /** True while the app shows a preview. */
    public static boolean previewRuns() {
        return previewing != null;
    }

    /**
     * Shows the camera a plain frame of this brightness (0-255): it fills the oldest queued buffer
     * (NV21: luma plane, then neutral colour) and passes it to the preview callback. Returns false
     * when no preview runs or no buffer is queued.
     */
    public static boolean showFrame(int luma) {
        PhoneCamera camera = previewing;
        if (camera == null) return false;
        byte[] buffer;
        synchronized (camera.queued) {
            buffer = camera.queued.pollFirst();
        }
        if (buffer == null) return false;
        Camera.Size size = camera.getParameters().getPreviewSize();
        int lumaBytes = Math.min(buffer.length, size.width * size.height);
        Arrays.fill(buffer, 0, lumaBytes, (byte) luma);
        Arrays.fill(buffer, lumaBytes, buffer.length, (byte) 128);
        camera.invokePreviewCallback(buffer);
        return true;
    }

    /** Waits up to timeoutMillis until the app has queued every buffer again (it used the frames). */
    public static boolean awaitFramesUsed(long timeoutMillis) throws InterruptedException {
        PhoneCamera camera = previewing;
        if (camera == null) return false;
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (camera.queued) {
            while (camera.queued.size() < camera.buffers) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) return false;
                camera.queued.wait(left);
            }
        }
        return true;
    }
}
