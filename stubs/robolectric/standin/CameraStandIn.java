// Not a shadow: the side of the camera stand-in a test uses. It lets time pass the way the device
// sees it (the stand-in's frames run on the app's camera thread by Robolectric's clock, the app
// saves images on AsyncTask's pool, its UI updates go to the main looper), and it holds what a test
// set on the device (scene light, failing sessions) and whether this test's storage is mounted.
package standin;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

public final class CameraStandIn {
    private CameraStandIn() {
    }

    /**
     * Runs everything that is due now: the background loopers (the camera thread and the app's
     * other HandlerThreads), pending image saves, then the main looper, until nothing is left.
     * Robolectric moves its clock while the main looper runs animation frames; once that adds up
     * to a preview frame interval, this returns and leaves the rest to the next step.
     */
    public static void settle() {
        long start = SystemClock.uptimeMillis();
        for (int round = 0; round < 100 && SystemClock.uptimeMillis() - start < Sensor.FRAME_MS; round++) {
            boolean busy = false;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    ShadowLooper shadow = shadowOf(looper);
                    if (!shadow.isIdle()) {
                        busy = true;
                        try {
                            shadow.idle();
                        } catch (IllegalStateException quitting) {
                            // the thread is ending
                        }
                    }
                }
            }
            busy |= awaitImageSaves();
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            if (!main.isIdle()) {
                busy = true;
                main.idle();
            }
            if (!busy) {
                return;
            }
        }
    }

    /**
     * Lets {@code millis} of device time pass one preview frame (33 ms) at a time, settling
     * everything after each step, so each step brings one preview frame. (Animations run by the
     * main looper may move Robolectric's clock further.)
     */
    public static void run(long millis) {
        settle();
        for (long passed = 0; passed < millis; passed += Sensor.FRAME_MS) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(Math.min(Sensor.FRAME_MS, millis - passed)));
            settle();
        }
    }

    /**
     * Light on the scene in EV relative to the default indoor scene (which 1/100 s at ISO 100
     * exposes well); for example -5 makes auto-exposure ask for flash. Back to 0 in the next test.
     */
    public static void setSceneBrightness(double ev) {
        test().sceneEv = ev;
    }

    /**
     * The next {@code count} capture sessions fail to configure (onConfigureFailed), as a device
     * that rejects a stream configuration does. Back to 0 in the next test.
     */
    public static void failSessions(int count) {
        test().failSessions = count;
    }

    /** What a test set; a new test (a new Application) starts from the defaults. */
    static final class TestState {
        final Application app;
        volatile double sceneEv;
        int failSessions;
        boolean storageMounted;

        TestState(Application app) {
            this.app = app;
        }
    }

    private static TestState test;

    static synchronized TestState test() {
        Application app = RuntimeEnvironment.getApplication();
        if (test == null || test.app != app) {
            test = new TestState(app);
        }
        return test;
    }

    /**
     * Mounts external storage the first time a test asks (when it first gets the camera service);
     * ShadowEnvironment.setExternalStorageState after that still changes it.
     */
    static synchronized void mountStorageOnce() {
        TestState state = test();
        if (!state.storageMounted) {
            state.storageMounted = true;
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        }
    }

    /** Whether the session being configured now should fail (counts it). */
    static synchronized boolean takeSessionFailure() {
        TestState state = test();
        if (state.failSessions > 0) {
            state.failSessions--;
            return true;
        }
        return false;
    }

    private static boolean awaitImageSaves() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        boolean waited = false;
        // real time (Robolectric's clock stands still here): at most 20 s
        for (int i = 0; i < 4000 && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()); i++) {
            waited = true;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return waited;
            }
        }
        return waited;
    }
}
