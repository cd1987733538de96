package fr.welmevio.solemwf.data_model.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the camera (android.hardware.Camera) for a preview and hands each preview frame to a
 * vision detector on a background thread. Built with {@link Builder}; started by
 * {@link CameraSourcePreview}; {@link #release()} stops it and frees the detector.
 */
public class CameraSource {

    public static final int CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;
    public static final int CAMERA_FACING_FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;

    private static final String TAG = "CameraSource";
    /** Preview buffers handed to the camera in turn. */
    private static final int BUFFER_COUNT = 4;

    private final Object cameraLock = new Object();
    private final Context context;
    private final Detector<?> detector;
    private int facing = CAMERA_FACING_BACK;
    private int requestedPreviewWidth = 1024;
    private int requestedPreviewHeight = 768;
    private float requestedFps = 30.0f;
    private String focusMode;
    private String flashMode;

    private Camera camera;
    private int previewWidth;
    private int previewHeight;
    private int rotation;
    private Thread processingThread;
    private FrameProcessor frameProcessor;
    private final Map<byte[], ByteBuffer> bytesToBuffer = new IdentityHashMap<>();

    /**
     * Builds a camera source for a detector.
     */
    public static class Builder {
        private final CameraSource cameraSource;

        public Builder(Context context, Detector<?> detector) {
            cameraSource = new CameraSource(context, detector);
        }

        /** {@link #CAMERA_FACING_BACK} or {@link #CAMERA_FACING_FRONT}. */
        public Builder setFacing(int facing) {
            cameraSource.facing = facing;
            return this;
        }

        /** Preview size wanted; the closest size the camera supports is used. */
        public Builder setRequestedPreviewSize(int width, int height) {
            cameraSource.requestedPreviewWidth = width;
            cameraSource.requestedPreviewHeight = height;
            return this;
        }

        /** Frame rate wanted; the closest range the camera supports is used. */
        public Builder setRequestedFps(float fps) {
            cameraSource.requestedFps = fps;
            return this;
        }

        /** A Camera.Parameters focus mode, or null to keep the camera's default. */
        public Builder setFocusMode(String mode) {
            cameraSource.focusMode = mode;
            return this;
        }

        /** A Camera.Parameters flash mode, or null to keep the camera's default. */
        public Builder setFlashMode(String mode) {
            cameraSource.flashMode = mode;
            return this;
        }

        public CameraSource build() {
            return cameraSource;
        }
    }

    private CameraSource(Context context, Detector<?> detector) {
        this.context = context;
        this.detector = detector;
    }

    /**
     * Stops the camera and releases the detector.
     */
    public void release() {
        synchronized (cameraLock) {
            stop();
            detector.release();
        }
    }

    /**
     * Opens the camera, shows its preview on the holder's surface and starts feeding the detector.
     * Does nothing if already started.
     *
     * @throws IOException      if the preview cannot be shown on the surface
     * @throws RuntimeException if the camera cannot be found or opened
     */
    CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        synchronized (cameraLock) {
            if (camera != null) {
                return this;
            }
            camera = openCamera();
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();

            frameProcessor = new FrameProcessor();
            processingThread = new Thread(frameProcessor, "CameraSource-frames");
            processingThread.start();
            return this;
        }
    }

    /**
     * Stops the preview and the frame thread and closes the camera. The source can be started
     * again.
     */
    void stop() {
        synchronized (cameraLock) {
            if (frameProcessor != null) {
                frameProcessor.setActive(false);
            }
            if (processingThread != null) {
                try {
                    processingThread.join();
                } catch (InterruptedException e) {
                    Log.d(TAG, "Frame thread interrupted on stop.");
                }
                processingThread = null;
            }
            frameProcessor = null;
            bytesToBuffer.clear();

            if (camera != null) {
                camera.stopPreview();
                camera.setPreviewCallbackWithBuffer(null);
                try {
                    camera.setPreviewDisplay(null);
                } catch (IOException e) {
                    Log.e(TAG, "Failed to clear camera preview: " + e);
                }
                camera.release();
                camera = null;
            }
        }
    }

    /** Preview width as delivered by the camera (sensor orientation). */
    int getPreviewWidth() {
        return previewWidth;
    }

    /** Preview height as delivered by the camera (sensor orientation). */
    int getPreviewHeight() {
        return previewHeight;
    }

    int getCameraFacing() {
        return facing;
    }

    private Camera openCamera() {
        int cameraId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                cameraId = i;
                break;
            }
        }
        if (cameraId == -1) {
            throw new RuntimeException("Could not find requested camera.");
        }
        Camera newCamera = Camera.open(cameraId);
        Camera.Parameters parameters = newCamera.getParameters();

        Camera.Size size = closestPreviewSize(parameters.getSupportedPreviewSizes());
        if (size != null) {
            previewWidth = size.width;
            previewHeight = size.height;
        } else {
            previewWidth = requestedPreviewWidth;
            previewHeight = requestedPreviewHeight;
        }
        parameters.setPreviewSize(previewWidth, previewHeight);

        int[] fpsRange = closestFpsRange(parameters.getSupportedPreviewFpsRange());
        if (fpsRange != null) {
            parameters.setPreviewFpsRange(fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                    fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        }
        parameters.setPreviewFormat(ImageFormat.NV21);

        setRotation(newCamera, parameters, info);

        if (focusMode != null && supports(parameters.getSupportedFocusModes(), focusMode)) {
            parameters.setFocusMode(focusMode);
        }
        if (flashMode != null && supports(parameters.getSupportedFlashModes(), flashMode)) {
            parameters.setFlashMode(flashMode);
        }
        newCamera.setParameters(parameters);

        newCamera.setPreviewCallbackWithBuffer(new PreviewCallback());
        for (int i = 0; i < BUFFER_COUNT; i++) {
            newCamera.addCallbackBuffer(createPreviewBuffer());
        }
        return newCamera;
    }

    private static boolean supports(List<String> modes, String mode) {
        return modes != null && modes.contains(mode);
    }

    private Camera.Size closestPreviewSize(List<Camera.Size> sizes) {
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                int diff = Math.abs(size.width - requestedPreviewWidth) + Math.abs(size.height - requestedPreviewHeight);
                if (diff < bestDiff) {
                    best = size;
                    bestDiff = diff;
                }
            }
        }
        return best;
    }

    private int[] closestFpsRange(List<int[]> ranges) {
        // Camera fps ranges are given in thousandths of a frame per second.
        int wanted = (int) (requestedFps * 1000.0f);
        int[] best = null;
        int bestDiff = Integer.MAX_VALUE;
        if (ranges != null) {
            for (int[] range : ranges) {
                int diff = Math.abs(wanted - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
                        + Math.abs(wanted - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
                if (diff < bestDiff) {
                    best = range;
                    bestDiff = diff;
                }
            }
        }
        return best;
    }

    /**
     * Turns the preview to match the screen, and keeps the frame rotation the detector needs to
     * see the image upright.
     */
    private void setRotation(Camera camera, Camera.Parameters parameters, Camera.CameraInfo info) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int degrees = 0;
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }
        int angle;
        int displayAngle;
        if (info.facing == CAMERA_FACING_FRONT) {
            angle = (info.orientation + degrees) % 360;
            displayAngle = (360 - angle) % 360; // the front preview is mirrored
        } else {
            angle = (info.orientation - degrees + 360) % 360;
            displayAngle = angle;
        }
        rotation = angle / 90;
        camera.setDisplayOrientation(displayAngle);
        parameters.setRotation(angle);
    }

    /**
     * One NV21 preview buffer, kept with the ByteBuffer that wraps it for the detector.
     */
    private byte[] createPreviewBuffer() {
        int bitsPerPixel = ImageFormat.getBitsPerPixel(ImageFormat.NV21);
        int size = (int) Math.ceil((long) previewWidth * previewHeight * bitsPerPixel / 8.0) + 1;
        byte[] bytes = new byte[size];
        bytesToBuffer.put(bytes, ByteBuffer.wrap(bytes));
        return bytes;
    }

    /** Passes each preview frame to the frame thread. */
    private class PreviewCallback implements Camera.PreviewCallback {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            FrameProcessor processor = frameProcessor;
            if (processor != null) {
                processor.setNextFrame(data, camera);
            } else {
                camera.addCallbackBuffer(data);
            }
        }
    }

    /**
     * Background loop that gives the latest frame to the detector. A frame that arrives while the
     * detector is busy replaces the one waiting, so the detector always gets the newest image.
     */
    private class FrameProcessor implements Runnable {
        private final Object lock = new Object();
        private final long startTimeMillis = SystemClock.elapsedRealtime();
        private boolean active = true;
        private ByteBuffer pendingFrame;
        private Camera pendingCamera;
        private long pendingTimeMillis;
        private int pendingFrameId;

        void setActive(boolean active) {
            synchronized (lock) {
                this.active = active;
                lock.notifyAll();
            }
        }

        void setNextFrame(byte[] data, Camera camera) {
            synchronized (lock) {
                if (pendingFrame != null) {
                    camera.addCallbackBuffer(pendingFrame.array());
                    pendingFrame = null;
                }
                ByteBuffer buffer = bytesToBuffer.get(data);
                if (buffer == null) {
                    return;
                }
                pendingTimeMillis = SystemClock.elapsedRealtime() - startTimeMillis;
                pendingFrameId++;
                pendingFrame = buffer;
                pendingCamera = camera;
                lock.notifyAll();
            }
        }

        @Override
        public void run() {
            while (true) {
                Frame frame;
                ByteBuffer data;
                Camera frameCamera;
                synchronized (lock) {
                    while (active && pendingFrame == null) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    if (!active) {
                        return;
                    }
                    frame = new Frame.Builder()
                            .setImageData(pendingFrame, previewWidth, previewHeight, ImageFormat.NV21)
                            .setId(pendingFrameId)
                            .setTimestampMillis(pendingTimeMillis)
                            .setRotation(rotation)
                            .build();
                    data = pendingFrame;
                    frameCamera = pendingCamera;
                    pendingFrame = null;
                }
                try {
                    detector.receiveFrame(frame);
                } catch (RuntimeException e) {
                    Log.e(TAG, "Detector failed on a frame.", e);
                } finally {
                    frameCamera.addCallbackBuffer(data.array());
                }
            }
        }
    }
}
