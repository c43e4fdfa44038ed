package com.dranevo.shoot;

import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.app.g;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.Range;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.wearable.h;
import java.io.File;
import java.util.List;

public class ShootActivity extends g implements View.OnClickListener, View.OnTouchListener, h.a {

    private static ShootActivity instance;
    private static final byte[] SALT = "SALT_PLACEHOLDER".getBytes();
    static int captureMode = 0;
    private static boolean firstStart = true;
    private static boolean cameraBusy = false;
    private static boolean captureIntentMode = false;
    static boolean burstRunning = false;
    static int orientation = 0;
    static int burstCount = 0;
    private static int connectionRetries = 0;
    private static boolean paused = false;
    static boolean aeLocked = false;
    static boolean exposureCompensationActive = false;
    private static boolean busy = false;
    static boolean autoExposure = false;
    private static boolean histogramEnabled = false;
    private static boolean cameraReady = false;
    private static int burstSequenceStart = 0;
    static boolean stealthMode = false;
    private static boolean torchOn = false;
    private static long lastTouchTime = 0L;
    private static int touchCount = 0;
    private static long lastTapTime = 0L;
    private static MotionEvent downEvent = null;
    private static MotionEvent lastDownEvent = null;
    private static float swipeDistance = 0.0F;
    private static MotionEvent lastTouchDown = null;
    private static MotionEvent lastEvent = null;
    /**
     * Focus point in normalised preview coordinates; 0.5, 0.5 is the centre.
     */
    static PointF focusPoint = new PointF(0.5F, 0.5F);
    CameraController cameraController;
    private Exception lastError;
    private HandlerThread backgroundThread;
    Handler backgroundHandler;
    SharedPreferences preferences;
    OverrideManager overrides;
    private PresetManager presets;
    File captureFile;
    Uri captureUri;
    private Uri outputUri;

    // UI elements
    ImageView cameraOverlay;
    private Bitmap lastThumbnail;
    private ImageButton shutterButton;
    ProgressBar progressBar;
    private View aimView;
    private ProgressBar busyIndicator;
    private ImageView flashIcon;
    private TextView modeLabel;
    FrameLayout controlOverlay;
    private ImageView cameraIcon;
    private FrameLayout switchOverlay;
    private FrameLayout cameraMenu;
    private FrameLayout blendPanel;
    LinearLayout cameraControlPanel;
    LinearLayout overrideControls;
    LinearLayout menuContentPanel;
    private ViewGroup menuContainer;
    private Bitmap histogramBitmap;
    Canvas histogramCanvas;
    Paint strokePaint;
    Paint barTopPaint;
    Paint baselinePaint;
    RelativeLayout captureReview;
    private Long exposureTimeNs;
    private Float apertureValue;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;
    private float[] accelerometerValues;
    private float[] magnetometerValues;
    private Vibrator vibrator;
    private AudioManager audioManager;
    private int ringerMode;
    SoundPool soundPool;
    private LinearLayout menuLayout;
    private RecyclerView overrideList;
    private OverridesAdapter overrideAdapter;
    AutoFitTextureView textureView;
    float aspectRatio;
    ImageView thumbnail;
    private Animator focusBlinkAnimator;
    private Animator exposureBlinkAnimator;
    private TextView exposureDetails;
    private TextView infoLabel;
    private ImageView exposureRing;
    ImageView gridView;
    private Integer isoValue;
    private int pendingShots;
    private Thread recordingThread;
    private long recordingStartTime;
    private boolean initialized;
    private Float focusDistance;
    private Range<Float> focusRange;
    private com.google.android.vending.licensing.d licenseChecker;
    com.google.android.gms.common.api.c apiClient;
    private Runnable hideInfoTask;
    private Runnable focusBlinkTask;
    private Runnable exposureBlinkTask;
    private Runnable focusLockTask;
    Runnable timerTask;
    Runnable burstTask;
    private Runnable hideControlsTask;
    Runnable histogramTask;
    Runnable stopVideoTask;
    Runnable thumbnailTask;
    private Runnable menuCollapseTask;
    List<File> capturedFiles;
    /**
     * Background tasks post UI work through this main-thread handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private float[] angles = new float[3];
    /**
     * -1 means the sound has not been loaded.
     */
    private int shutterSoundId = -1;
    private int recordSoundId = -1;
    /**
     * -1 marks the preview size as not yet known.
     */
    int previewWidth = -1;
    int previewHeight = -1;
    /**
     * One counter per 8-bit luminance level for the histogram.
     */
    int[] histogram = new int[256];
    int frameCount = 0;

    /**
     * Custom item animator for the override list; every animation path must end with e(holder) so
     * RecyclerView knows the item is done.
     */
    private RecyclerView.e itemAnimator = new RecyclerView.e() {
        @Override
        public final void a() {}

        @Override
        public final boolean a(RecyclerView.u holder, RecyclerView.e.b preInfo, RecyclerView.e.b postInfo) {
            // A removed row slides left by its full width unless it has already been swiped
            // further than that, in which case it continues from where it is.
            holder.a.animate()
                    .translationX(Math.abs(holder.a.getTranslationX()) < holder.a.getWidth() ? -holder.a.getWidth()
                    : holder.a.getTranslationX()).setInterpolator(new DecelerateInterpolator()).setDuration(200L)
                    .setStartDelay(0L).withEndAction(new Runnable() {
                @Override
                public final void run() {
                    e(holder);
                }
            }).start();
            // Returning false tells RecyclerView that no pending animations were queued; each
            // animation reports completion itself through its end action.
            return false;
        }

        @Override
        public final boolean a(RecyclerView.u oldViewHolder, RecyclerView.u newViewHolder, RecyclerView.e.b preInfo,
                RecyclerView.e.b postInfo) {
            // The casts assume every holder comes from OverridesAdapter.
            OverridesAdapter.ItemHolder oldHolder = (OverridesAdapter.ItemHolder) oldViewHolder;
            OverridesAdapter.ItemHolder newHolder = (OverridesAdapter.ItemHolder) newViewHolder;
            // These overrides are updated in place, everything else slides out and back in
            if (!"focus".equals(newHolder.a.getTag()) && !"whitebalance".equals(newHolder.a.getTag())
                    && !"timer".equals(newHolder.a.getTag())
                    && !"exposurecompensation".equals(newHolder.a.getTag())
                    && !"shutterspeed".equals(newHolder.a.getTag())
                    && !"iso".equals(newHolder.a.getTag())) {
                // Changing rows first slide out to the left, and only after that finishes does the
                // new row slide in from the right, so the two never overlap.
                DecelerateInterpolator interpolator = new DecelerateInterpolator();
                oldHolder.a.animate().translationX(-oldHolder.a.getWidth()).setInterpolator(interpolator)
                        .setDuration(100L).setStartDelay(0L).withEndAction(new Runnable() {
                    @Override
                    public final void run() {
                        e(oldHolder);
                        newHolder.a.setTranslationX(newHolder.a.getWidth());
                        newHolder.a.animate().translationX(0.0F).setInterpolator(interpolator).setDuration(200L)
                                .setStartDelay(0L).withEndAction(new Runnable() {
                            @Override
                            public final void run() {
                                e(newHolder);
                            }
                        }).start();
                    }
                }).start();
            } else {
                // Rows listed above change only their value and finish at once without moving.
                e(oldHolder);
                e(newHolder);
            }
            return false;
        }

        @Override
        public final boolean b() {
            return false;
        }

        @Override
        public final boolean b(RecyclerView.u viewHolder, RecyclerView.e.b preInfo, RecyclerView.e.b postInfo) {
            OverridesAdapter.ItemHolder holder = (OverridesAdapter.ItemHolder) viewHolder;
            ShootActivity.this.setViewVisible(holder.titleView, true);
            ShootActivity.this.setViewVisible(holder.valueView, true);
            // Added rows start one width to the right and slide in over 200 ms.
            holder.a.setTranslationX(holder.a.getWidth());
            holder.a.animate().translationX(0.0F).setInterpolator(new DecelerateInterpolator()).setDuration(200L)
                    .setStartDelay(0L).withEndAction(new Runnable() {
                @Override
                public final void run() {
                    e(holder);
                }
            }).start();
            return false;
        }

        @Override
        public final void c(RecyclerView.u holder) {
            // Cancelling an item clears its animation and still reports it finished, so
            // RecyclerView does not wait on it.
            holder.a.clearAnimation();
            e(holder);
        }

        @Override
        public final boolean c(RecyclerView.u holder, RecyclerView.e.b preInfo, RecyclerView.e.b postInfo) {
            e(holder);
            return false;
        }

        @Override
        public final void d() {
            // Walks adapter positions from last to first and cancels the animation of every holder
            // still attached.
            for (int position = ShootActivity.this.overrideAdapter.a() - 1; position >= 0; position--) {
                RecyclerView view = ShootActivity.this.overrideList;
                RecyclerView.u holder;
                // Look up the view holder currently bound to this adapter position
                lookup: {
                    // Holders are only looked up while view.m is false; otherwise, or when no
                    // attached child matches the position, holder ends up null and that position
                    // is skipped.
                    if (!view.m) {
                        int childCount = view.d_2.b();
                        for (int j = 0; j < childCount; j++) {
                            holder = RecyclerView.b(view.d_2.c(j));
                            if (holder != null && !holder.m() && view.a(holder) == position) {
                                break lookup;
                            }
                        }
                    }
                    holder = null;
                }
                if (holder != null) {
                    c(holder);
                }
            }
        }
    };

    private android.support.v7.widget.a.a itemTouchHelper = new android.support.v7.widget.a.a(
            new android.support.v7.widget.a.a.d(0) {
        @Override
        public final void a(RecyclerView.u holder) {
            String tag = (String) holder.a.getTag();
            // Controls for the swiped override are hidden before the override is handled, so they
            // do not stay on screen for a removed item.
            if (ShootActivity.this.isOverrideActive(tag)) {
                ShootActivity.this.hideOverrideControls();
            }
            ShootActivity.onItemSwiped(ShootActivity.this, tag);
        }

        @Override
        public final boolean a(RecyclerView.u holder, RecyclerView.u target) {
            // Moving rows by drag is not supported, only swiping.
            return false;
        }
    });

    private BroadcastReceiver ringerReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Ringer mode falls back to 2 when the broadcast carries no extra.
            ShootActivity.this.ringerMode = intent.getIntExtra("android.media.EXTRA_RINGER_MODE", 2);
            Log.d("ShootActivity", "Ringer mode changed to " + intent.getIntExtra("android.media.EXTRA_RINGER_MODE", 2));
        }
    };

    private TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
        @Override
        public final void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            Log.d("ShootActivity", "Preview surface texture (" + width + "x" + height + ") is now available");
            ShootActivity.this.layoutPreview(width, height);
            // The camera is opened only after layout, and only if the surface is still available
            // by then.
            if (ShootActivity.this.textureView.isAvailable()) {
                ShootActivity.this.openCamera();
            }
        }

        @Override
        public final boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            Log.d("ShootActivity", "Preview surface texture destroyed");
            // Returning true lets the TextureView release the surface texture itself.
            return true;
        }

        @Override
        public final void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            Log.d("ShootActivity", "Preview surface texture (" + width + "x" + height + ") buffer changed size");
            ShootActivity.this.layoutPreview(width, height);
        }

        @Override
        public final void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {}
    };

    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public final void onAccuracyChanged(Sensor sensor, int accuracy) {}

        @Override
        public final void onSensorChanged(SensorEvent sensorEvent) {
            int previousOrientation = ShootActivity.orientation;

            switch (sensorEvent.sensor.getType()) {
                case 1:
                    ShootActivity.this.accelerometerValues = sensorEvent.values;
                    break;
                case 2:
                    ShootActivity.this.magnetometerValues = sensorEvent.values;
                    break;
                default:
                    break;
            }

            // Orientation is only computed once both an accelerometer and a magnetometer reading
            // have arrived; until then it stays at its last value.
            if (ShootActivity.this.accelerometerValues != null && ShootActivity.this.magnetometerValues != null) {
                float[] rotation = new float[9];
                // getRotationMatrix fails when the device is in free fall or the readings are
                // unusable, in which case the event is ignored.
                if (SensorManager.getRotationMatrix(rotation, new float[9], ShootActivity.this.accelerometerValues,
                        ShootActivity.this.magnetometerValues)) {
                    float[] values = new float[9];
                    SensorManager.getOrientation(rotation, values);
                    // Only react when the device is tilted far enough from lying flat
                    if (Math.abs(values[1] * 360.0F / 6.283185307179586) >= 20.0
                            || Math.abs(values[2] * 360.0F / 6.283185307179586) >= 20.0) {
                        float[] outR = new float[9];
                        // Remaps with X kept and Z mapped to the Y axis so roll is measured for a
                        // phone held upright, as a camera is.
                        SensorManager.remapCoordinateSystem(rotation, 1, 131, outR);
                        SensorManager.getOrientation(outR, ShootActivity.this.angles);
                        // Snap to the nearest multiple of 90 degrees, ignoring angles close to the diagonals
                        if (Math.abs(Math.abs(ShootActivity.this.angles[2] * 360.0F / 6.283185307179586 % 90.0) - 45.0)
                                > 15.0) {
                            // Yaw-free roll in degrees plus 360 keeps the value non-negative
                            // before the integer divisions below, e.g. roll -80 gives 280.
                            ShootActivity.orientation = (int) (ShootActivity.this.angles[2] * 360.0F / 6.283185307179586) + 360;
                            // Rounds to the nearest multiple of 90 by adding half a step before
                            // dividing, e.g. 280 + 45 = 325, 325 / 90 * 90 = 270.
                            ShootActivity.orientation = (ShootActivity.orientation + 45) / 90 * 90;
                            // Shifts by a quarter turn and wraps into 0..359, so 270 becomes 0;
                            // the extra 360 keeps the sum positive before the modulo.
                            ShootActivity.orientation = (ShootActivity.orientation + 90 + 360) % 360;
                            // Re-snaps to a multiple of 90 after the shift; the result is always
                            // 0, 90, 180 or 270.
                            ShootActivity.orientation = Math.round(ShootActivity.orientation / 90.0F) * 90;
                        }
                    }
                }
            }

            // Work below runs only when the snapped orientation actually changes, not on every
            // sensor event.
            if (previousOrientation != ShootActivity.orientation) {
                ShootActivity.this.updateOverlayVisibility(!ShootActivity.paused);
                // In video mode the capture session has to be rebuilt for the new orientation;
                // capture mode 5 is excluded from this.
                if (CameraController.isVideoMode() && ShootActivity.captureMode != 5) {
                    // Camera id and video mode are only saved outside stealth mode.
                    if (!ShootActivity.stealthMode) {
                        ShootActivity.this.preferences.edit().putString("cameraid", CameraController.getCameraId()).apply();
                        ShootActivity.this.preferences.edit().putBoolean("videomode", CameraController.isVideoMode()).apply();
                    }
                    CameraController controller = ShootActivity.this.cameraController;
                    // The session is recreated only from state 3 with an open device; state 2
                    // marks it as reconfiguring and the start time is recorded before the session
                    // is created.
                    if (3 == CameraController.state && controller.cameraDevice != null) {
                        CameraController.reconfigureStartTime = SystemClock.elapsedRealtime();
                        CameraController.state = 2;
                        controller.createCaptureSession();
                    } else {
                        Log.w("CameraController", "Ignoring request to reconfigure capture session");
                    }
                }
            }
        }
    };
}
