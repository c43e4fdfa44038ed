// Stands in for the camera service behind CameraManager: the phone's two cameras are present
// whenever a CameraManager exists, and a newly registered availability callback is told about
// each available camera on its handler, as Android does. The first CameraManager of a test also
// mounts external storage, as on a phone (Robolectric starts it "removed").
package standin;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;
import java.util.List;

@Implements(CameraManager.class)
public class StandInCameraManager extends ShadowCameraManager {
    @RealObject
    private CameraManager manager;

    @Implementation
    protected void __constructor__(Context context) {
        Shadow.invokeConstructor(CameraManager.class, manager, ClassParameter.from(Context.class, context));
        CameraStandIn.mountStorageOnce();
        // Robolectric's camera registry is static and cleared between tests
        synchronized (StandInCameraManager.class) {
            List<String> present = Arrays.asList(ids());
            if (!present.contains(CameraModules.REAR)) {
                addCamera(CameraModules.REAR, CameraModules.rear());
            }
            if (!present.contains(CameraModules.FRONT)) {
                addCamera(CameraModules.FRONT, CameraModules.front());
            }
        }
    }

    @Implementation
    @Override
    protected void registerAvailabilityCallback(CameraManager.AvailabilityCallback callback, Handler handler) {
        super.registerAvailabilityCallback(callback, handler);
        Handler target = handler != null ? handler : new Handler(myLooper());
        for (String id : ids()) {
            target.post(() -> callback.onCameraAvailable(id));
        }
    }

    private String[] ids() {
        try {
            return getCameraIdList();
        } catch (CameraAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The calling thread's looper, which Android uses when no handler is given. */
    static Looper myLooper() {
        Looper looper = Looper.myLooper();
        if (looper == null) {
            throw new IllegalArgumentException("No handler given, and current thread has no looper!");
        }
        return looper;
    }
}
