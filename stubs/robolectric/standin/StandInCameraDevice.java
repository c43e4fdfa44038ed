// Stands in for an opened camera device (CameraDeviceImpl): fills capture request templates the way
// a camera HAL does, and creates capture sessions whose callbacks go to the calling thread's looper
// when no handler is given, as a device does (CameraStandIn.failSessions makes them fail).
package standin;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static android.hardware.camera2.CameraMetadata.*;

@Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
public class StandInCameraDevice extends ShadowCameraDeviceImpl {
    @RealObject
    private CameraDevice device;
    private volatile boolean closed;

    @Implementation
    @Override
    protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler)
            throws CameraAccessException {
        CameraCaptureSession.StateCallback target = callback;
        // A pending failure turns a successful configuration into onConfigureFailed for the
        // caller, although the session given with it was configured; a device reports that
        // callback only when configuring fails.
        if (CameraStandIn.takeSessionFailure()) {
            target = new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    callback.onConfigureFailed(session);
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    callback.onConfigureFailed(session);
                }
            };
        }
        super.createCaptureSession(outputs, target, handler != null ? handler : new Handler(StandInCameraManager.myLooper()));
    }

    @Implementation
    @Override
    protected CaptureRequest.Builder createCaptureRequest(int template) {
        CaptureRequest.Builder b = super.createCaptureRequest(template);
        boolean video = template == CameraDevice.TEMPLATE_RECORD || template == CameraDevice.TEMPLATE_VIDEO_SNAPSHOT;
        boolean still = template == CameraDevice.TEMPLATE_STILL_CAPTURE;
        boolean manual = template == CameraDevice.TEMPLATE_MANUAL;
        Float minFocus = characteristics().get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        b.set(CaptureRequest.CONTROL_CAPTURE_INTENT, template); // template ids match the intents
        b.set(CaptureRequest.CONTROL_MODE, manual ? CONTROL_MODE_OFF : CONTROL_MODE_AUTO);
        b.set(CaptureRequest.CONTROL_AE_MODE, manual ? CONTROL_AE_MODE_OFF : CONTROL_AE_MODE_ON);
        b.set(CaptureRequest.CONTROL_AE_LOCK, false);
        b.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
        b.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
        b.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE, CONTROL_AE_ANTIBANDING_MODE_AUTO);
        b.set(CaptureRequest.CONTROL_AF_MODE, manual || minFocus == null || minFocus == 0 ? CONTROL_AF_MODE_OFF
                : video ? CONTROL_AF_MODE_CONTINUOUS_VIDEO : CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        b.set(CaptureRequest.CONTROL_AF_TRIGGER, CONTROL_AF_TRIGGER_IDLE);
        b.set(CaptureRequest.CONTROL_AWB_MODE, manual ? CONTROL_AWB_MODE_OFF : CONTROL_AWB_MODE_AUTO);
        b.set(CaptureRequest.CONTROL_AWB_LOCK, false);
        b.set(CaptureRequest.FLASH_MODE, FLASH_MODE_OFF);
        b.set(CaptureRequest.EDGE_MODE, still ? EDGE_MODE_HIGH_QUALITY : EDGE_MODE_FAST);
        b.set(CaptureRequest.NOISE_REDUCTION_MODE, still ? NOISE_REDUCTION_MODE_HIGH_QUALITY : NOISE_REDUCTION_MODE_FAST);
        if (still) {
            b.set(CaptureRequest.JPEG_QUALITY, (byte) 95);
        }
        return b;
    }

    @Implementation
    @Override
    protected void close() {
        closed = true;
        super.close();
    }

    boolean isClosed() {
        return closed;
    }

    CameraCharacteristics characteristics() {
        return ReflectionHelpers.getField(device, "mCharacteristics");
    }
}
