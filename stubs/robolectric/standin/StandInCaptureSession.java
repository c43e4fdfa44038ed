// Stands in for the camera device's request pipeline behind a capture session: a repeating request
// delivers a frame about 30 times a second (on the session's handler, so it follows Robolectric's
// clock) while the session is open; a capture delivers started, completed and sequence-completed.
// Each frame is taken by the module's Sensor from its request and sent to the request's targets:
// a JPEG into an ImageReader, a frame into a MediaRecorder, a preview frame to a SurfaceTexture.
package standin;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicInteger;

@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
public class StandInCaptureSession extends ShadowCameraCaptureSessionImpl {
    @RealObject
    private CameraCaptureSession session;
    private final AtomicInteger sequences = new AtomicInteger();
    private Sensor sensor;
    private Repeating repeating;
    private boolean closed;

    /** The current repeating request and its frame loop. */
    private final class Repeating implements Runnable {
        final CaptureRequest request;
        final CameraCaptureSession.CaptureCallback callback;
        final Handler handler;
        final int sequence;
        long lastFrame = -1;

        Repeating(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler, int sequence) {
            this.request = request;
            this.callback = callback;
            this.handler = handler;
            this.sequence = sequence;
        }

        @Override
        public void run() {
            synchronized (StandInCaptureSession.this) {
                if (repeating != this) {
                    return;
                }
            }
            Sensor.Frame frame = take(request, callback, sequence);
            if (frame == null) {
                return;
            }
            synchronized (StandInCaptureSession.this) {
                lastFrame = frame.number;
                if (repeating == this) {
                    handler.postDelayed(this, Math.max(Sensor.FRAME_MS, frame.exposureNs / 1_000_000L));
                }
            }
        }

        /** Ends the loop; the callback hears that the sequence is over. */
        void end() {
            handler.removeCallbacks(this);
            if (callback != null) {
                handler.post(() -> {
                    if (!deviceClosed()) {
                        if (lastFrame >= 0) {
                            callback.onCaptureSequenceCompleted(session, sequence, lastFrame);
                        } else {
                            callback.onCaptureSequenceAborted(session, sequence);
                        }
                    }
                });
            }
        }
    }

    @Implementation
    @Override
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler)
            throws CameraAccessException {
        Handler target = handler != null ? handler : new Handler(StandInCameraManager.myLooper());
        int sequence = sequences.incrementAndGet();
        synchronized (this) {
            checkOpen();
            if (repeating != null) {
                repeating.end();
            }
            repeating = new Repeating(request, callback, target, sequence);
            target.postDelayed(repeating, Sensor.FRAME_MS); // from the next frame on
        }
        return sequence;
    }

    @Implementation
    @Override
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler)
            throws CameraAccessException {
        synchronized (this) {
            checkOpen();
        }
        Handler target = handler != null ? handler : new Handler(StandInCameraManager.myLooper());
        int sequence = sequences.incrementAndGet();
        // This capture takes a frame of its own beside the repeating loop; on a device it takes
        // the place of a repeating frame.
        target.postDelayed(() -> { // taken in the next frame
            Sensor.Frame frame = take(request, callback, sequence);
            if (frame != null && callback != null) {
                callback.onCaptureSequenceCompleted(session, sequence, frame.number);
            }
        }, Sensor.FRAME_MS);
        return sequence;
    }

    @Implementation
    @Override
    protected void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            if (repeating != null) {
                repeating.end();
                repeating = null;
            }
        }
        super.close();
    }

    /** Takes one frame for the request and delivers it; null once the device is closed. */
    private Sensor.Frame take(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, int sequence) {
        if (deviceClosed()) {
            return null; // a closed device sends nothing more, and drops what was queued
        }
        Sensor.Frame frame = sensor().expose(request);
        // the result belongs to its request (and keeps its tag)
        ReflectionHelpers.setField(CaptureResult.class, frame.result, "mRequest", request);
        ReflectionHelpers.setField(CaptureResult.class, frame.result, "mSequenceId", sequence);
        ReflectionHelpers.setField(CaptureResult.class, frame.result, "mFrameNumber", frame.number);
        ReflectionHelpers.setField(CaptureResult.class, frame.result, "mCameraId", session.getDevice().getId());
        if (callback != null) {
            callback.onCaptureStarted(session, request, frame.timestampNs, frame.number);
        }
        // Targets are not checked against the session's outputs here; Android throws
        // IllegalArgumentException for a request aimed at an unconfigured Surface.
        for (Surface target : request.getTargets()) {
            StandInImageReader reader = StandInImageReader.of(target);
            if (reader != null) {
                if (reader.format() == ImageFormat.JPEG) {
                    Byte quality = request.get(CaptureRequest.JPEG_QUALITY);
                    reader.receive(Picture.jpeg(frame, reader.width(), reader.height(), quality != null ? quality : 95));
                } // RAW and other formats: no buffer (DngCreator needs native code)
            } else if (!StandInMediaRecorder.record(target)) {
                StandInTextureView.show(target, frame);
            }
        }
        if (callback != null) {
            callback.onCaptureCompleted(session, request, frame.result);
        }
        return frame;
    }

    private synchronized Sensor sensor() {
        if (sensor == null) {
            sensor = new Sensor(device().characteristics());
        }
        return sensor;
    }

    private StandInCameraDevice device() {
        return Shadow.extract(ReflectionHelpers.getField(session, "mDeviceImpl"));
    }

    private boolean deviceClosed() {
        return device().isClosed();
    }

    private void checkOpen() {
        if (closed || deviceClosed()) {
            throw new IllegalStateException("Session has been closed; further changes are illegal.");
        }
    }
}
