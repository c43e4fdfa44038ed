/*
 * Runs a full-screen camera viewfinder: a CameraController draws into an AutoFitTextureView and
 * reports back through cameraListener, while shutter touches, hardware and headset keys, swipes,
 * multi-finger drags and wearable messages become photos, bursts, timed shots, recordings and
 * camera or mode switches. Capture settings are kept as overrides in an OverrideManager, listed in
 * a RecyclerView and edited in an inflated details pane. Static fields such as captureState,
 * menuState and orientation are shared by every handler and decide what most input means. View
 * work is posted to the UI thread, and camera work goes to a background HandlerThread that exists
 * only between onStart and onStop.
 */
package com.dranevo.shoot;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.util.Range;
import android.util.Rational;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.Surface;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.security.PackageUtils;

/**
 * Listens to its own views for clicks and touches, and to the Wearable message API; the message
 * side is registered once the API client connects and removed in onStop.
 */
public class ShootActivity extends FragmentActivity implements View.OnClickListener, View.OnTouchListener, MessageApi.MessageListener {
    private static final String TAG = "ShootActivity";

    /**
     * Capture states are not numbered in the order they occur. 0 is idle, 1 is armed by a shutter
     * press not yet released, 2 is a self-timer counting down, 3 is a single photo being taken, 4
     * is a burst and 5 is a video recording. Key and touch handlers compare against these values
     * to decide what a press or release means.
     */
    private static final int CAPTURE_STATE_NONE = 0;
    private static final int CAPTURE_STATE_IMAGE_MANUAL = 1;
    private static final int CAPTURE_STATE_VIDEO_MANUAL = 5;
    private static final int CAPTURE_STATE_IMAGE_AUTO = 2;
    private static final int CAPTURE_STATE_IMAGE = 3;
    private static final int CAPTURE_STATE_BURST = 4;

    /**
     * Hold time after which a shutter press still armed in state 1 becomes a burst. The press
     * posts burstStartRunnable with this delay when auto exposure is active, and a release removes
     * it first, so a tap shorter than 1.5 s stays a single photo.
     */
    private static final long SHOT_TO_BURST_DELAY = 1500L;

    /* static (memory-only) variables shared across instances
     * of this Activity within the same application lifecycle
     */
    private static ShootActivity instance;
    /**
     * Salt bytes handed to the licence policy built in startLicenseCheck, together with the
     * package name.
     */
    private static final byte[] SALT = "REPLACE_WITH_OBFUSCATOR_SALT".getBytes();
    /**
     * Shared by all instances and read from the UI thread, the background thread and camera
     * callbacks without locking. onResume puts it back to idle, and onCaptureCompleted,
     * onCaptureFailed and onPhotoBurstStopped return it there after a capture.
     */
    static int captureState = CAPTURE_STATE_NONE;
    /**
     * 1 while the camera menu is open, 0 while it is closed. fadeOverlay writes it only when a
     * fade reaches an end point, and layoutPreview uses (1 - menuState) to keep a closed menu off
     * screen.
     */
    private static int menuState = 0;
    /**
     * Starts true and is recomputed in onCreate from the package name. While true, capture review
     * is skipped and onCaptureCompleted shows the full-version dialogs.
     */
    private static boolean limitedEdition = true;
    /**
     * Set by the end action of the override list's slide-in in onPreviewReady and cleared in
     * onPause, so each resume replays the intro. While it is false, rotation changes are applied
     * instantly, and the AE lock and histogram code leave the alpha of the exposure label and
     * histogram icon alone.
     */
    private static boolean introShown = false;
    /**
     * True once a swipe or a two- or three-finger drag passes its distance threshold. While set, a
     * finger lift ends the menu gesture instead of being handled as a tap, and no new multi-finger
     * drag starts. Every ACTION_UP clears it.
     */
    private static boolean gestureActive = false;
    /**
     * Keeps countdownSoundRunnable to one sound per timer run; the capture and cancel runnables
     * clear it.
     */
    private static boolean timerSoundPlayed = false;
    /**
     * Device rotation in degrees, one of 0, 90, 180 or 270, written by sensorListener on the
     * background thread. rotateView and the layout code use it only when the rotatingui preference
     * is on.
     */
    static int orientation = 0;
    /**
     * Copied from orientation each time a single photo or burst starts, and read elsewhere in the
     * package.
     */
    static int burstSequenceStart = 0;
    /**
     * Counts camera connection errors since the last ready preview. onConnectionError retries
     * while the count is at most 5 and shows the error dialog on the sixth, and onPreviewReady
     * resets it.
     */
    private static int connectionRetries = 0;
    /**
     * Set by setCameraBusy; while true, onImageSaved does not open the capture review.
     */
    private static boolean skipReview = false;
    /**
     * True after focusLockRunnable locks metering. While set, the end of a capture leaves auto
     * exposure and white balance locked. A camera or mode switch and onAeUnlocked clear it.
     */
    static boolean aeLocked = false;
    /**
     * Set on a shutter press with auto exposure active when no exposure compensation override
     * exists. After the capture it reopens the exposure compensation pane, and a release off the
     * button removes that override.
     */
    static boolean exposureCompensationActive = false;
    /**
     * True from the start of showOverrideDetails until hideOverrideDetails; isOverrideVisible
     * combines it with the details layout's tag.
     */
    static boolean overrideDetailsShown = false;
    /**
     * Set while a video records. It stops the histogram loop from rescheduling and keeps
     * setHistogramVisible from writing the histogram preference.
     */
    private static boolean histogramSuspended = false;
    /**
     * Front-camera screen light, set by applyDisplayMode when the torch flash override is chosen
     * on the front camera. While on, setFocusAt does nothing, the grid is hidden and layoutPreview
     * applies a quarter zoom factor.
     */
    private static boolean backlightOn = false;
    /**
     * Set in onStart for image capture intents. The saved photo is then handed back to the caller
     * and the activity finishes, and overrides are not reloaded.
     */
    private static boolean captureIntentMode = false;
    /**
     * Same role as captureIntentMode for the secure capture intents; both flags also disable burst
     * in updateOverrideUi.
     */
    static boolean externalCapture = false;
    /**
     * Restored from the stealthmode preference on resume, or switched on by two shutter key
     * presses within 1.5 s of resume. It shows the black frame, mutes feedback sound and
     * vibration, stores overrides under a separate key and skips saving the camera choice.
     */
    static boolean stealthMode = false;
    /**
     * In stealth mode shutter keys are ignored until one key-up has been seen; onKeyUp sets this
     * on that first release.
     */
    private static boolean stealthKeyReleased = false;
    /**
     * Start of the 1.5 s window after resume in which shutter key presses count toward stealth
     * mode, measured with SystemClock.elapsedRealtime.
     */
    private static long lastTouchTime = 0L;
    /**
     * Shutter key presses counted inside that window; onResume resets it to 0.
     */
    private static int touchCount = 0;
    /**
     * Time of the last finger lift, shared by onTouch and the aim ring's listener, which treats
     * two lifts closer than the double-tap timeout as a reset of the metering spot.
     */
    private static long lastTapTime = 0L;
    /**
     * Copy of the first finger's ACTION_DOWN, the origin for single-finger swipe distance.
     * Multi-finger drags null it when they reach their end, so the swipe code stops.
     */
    private static MotionEvent downEvent = null;
    /**
     * Previous event of the current swipe, used with the newest one to compute swipeSpeed.
     */
    private static MotionEvent lastDownEvent = null;
    /**
     * Horizontal speed of the latest move in dp per second; at least 500 lets a short flick open
     * or close the menu.
     */
    private static float swipeSpeed = 0.0F;
    /**
     * Copy of the event that started a two-finger drag, which drives the camera switch; null when
     * no such drag is active.
     */
    private static MotionEvent lastTouchDown = null;
    /**
     * Copy of the event that started a three-finger drag, which drives the photo and video switch.
     */
    private static MotionEvent lastEvent = null;
    /**
     * Normalised aim point, with (0.5, 0.5) the preview centre, taken from getFocusPoint when a
     * capture starts.
     */
    static PointF focusPoint = new PointF(0.5F, 0.5F);
    /**
     * Left null if its constructor throws in onCreate; openCamera and the switch methods check for
     * that.
     */
    CameraController cameraController;
    /**
     * First error of a series of retries, kept so the dialog after the last retry reports the
     * first cause; a ready preview clears it.
     */
    private Exception connectionError;
    /**
     * Created in onStart and quit in onStop; backgroundHandler posts to its looper.
     */
    private HandlerThread backgroundThread;
    /**
     * Queue for runnable activities
     */
    Handler backgroundHandler;
    /**
     * User preferences
     */
    SharedPreferences preferences;
    /**
     * Active overrides, loaded per mode, camera and stealth flag by reloadOverrides and shared
     * with overrideAdapter.
     */
    OverrideManager overrides;
    /**
     * Saved override sets, reloaded for the current mode and camera each time the preview becomes
     * ready.
     */
    private PresetManager presets;
    /**
     * Newest capture on disk, from a save callback or a scan of the capture folder; the thumbnail,
     * share, edit and delete actions all act on it.
     */
    File lastCaptureFile;
    /**
     * Content URI from the media scanner. When set, a thumbnail click opens the review action on
     * it, otherwise the file is opened with a VIEW intent; each new save clears it until the scan
     * reports.
     */
    Uri lastCaptureUri;
    /**
     * Where a capture intent wants the photo written; set from EXTRA_OUTPUT in onStart.
     */
    private Uri outputUri;
    // UI components
    ImageView thumbnailIcon;
    /**
     * Latest full-size capture bitmap, also shown in the capture review panel.
     */
    private Bitmap fullSizeImage;
    /**
     * Shutter button. Besides taking touches, its tag holds the last camera or mode switch drag
     * value, which onTouch reads on finger lift.
     */
    private ImageButton shutterButton;
    ProgressBar progress;
    /**
     * Ring marking the metering spot. It is hidden when metering returns to the centre, and its
     * position feeds getFocusPoint.
     */
    private View aimView;
    private ProgressBar focusRing;
    private ImageView exposureRing;
    private TextView overlayText;
    /**
     * Dimming overlay over the preview, used as the open menu's backdrop, as the hint layer while
     * a camera or mode switch is dragged, and flashed briefly by layoutPreview.
     */
    FrameLayout switchOverlay;
    private ImageView cameraIcon;
    private FrameLayout blackFrame;
    /**
     * Slide-out camera menu, moved by fadeOverlay and parked off screen by layoutPreview while
     * menuState is 0.
     */
    private FrameLayout cameraMenu;
    private FrameLayout cameraMenuContent;
    LinearLayout overrideSelectorContent;
    LinearLayout overrideControls;
    LinearLayout cameraMenuContentReveal;
    /**
     * Container of the open override pane; null until the first pane is inflated and again after
     * each hide animation ends.
     */
    private ViewGroup overrideDetailsLayout;
    /**
     * 256 by 150 pixel histogram image, one column per luminance level, drawn by updateHistogram
     * through histogramCanvas and shown in histogramView.
     */
    private Bitmap histogramBitmap;
    Canvas histogramCanvas;
    /**
     * Paints for the histogram: baselinePaint draws the white base band, barTopPaint uses the
     * CLEAR transfer mode to erase pixels, and strokePaint fills white.
     */
    Paint baselinePaint;
    Paint barTopPaint;
    Paint strokePaint;
    /**
     * Panel that shows the full-size image after a capture; its own touch listener keeps it open
     * while it is touched.
     */
    RelativeLayout captureReview;
    /**
     * Last exposure time in nanoseconds, aperture and ISO reported by the camera; the manual
     * shutter speed and ISO panes start from these values.
     */
    private Long exposureTimeNs;
    private Float apertureValue;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;
    /**
     * Latest readings of each sensor; a rotation is computed only once both have arrived.
     */
    private float[] accelerometerValues;
    private float[] magnetometerValues;
    private Vibrator vibrator;
    private AudioManager audioManager;
    /**
     * Current ringer mode, refreshed by ringerReceiver. playFeedback plays sounds only in normal
     * mode and vibrates unless the mode is silent.
     */
    private int ringerMode;
    /**
     * Holds the shutter, record and timer sounds loaded in onCreate; released in onDestroy.
     */
    SoundPool soundPool;
    private LinearLayout overridesPane;
    private RecyclerView overrideList;
    private OverridesAdapter overrideAdapter;
    /**
     * Preview surface. Its touches go to onTouch, and getBitmap samples it for the histogram and
     * the wearable preview frames.
     */
    AutoFitTextureView textureView;
    /**
     * Aspect ratio of camera textureView
     */
    float aspectRatio;
    /**
     * Clipping-warning overlay. updateHistogram fills it with a bitmap one eighth the preview
     * size, and layoutPreview scales it back up through its image matrix.
     */
    ImageView cameraOverlay;
    /**
     * Blink animation targeted at cameraOverlay when the histogram is turned on.
     */
    private Animator highlightsBlinkAnimator;
    private Animator exposureBlinkAnimator;
    private TextView exposureDetails;
    private TextView infoLabel;
    private ImageView histogramView;
    ImageView thumbnail;
    private Integer isoValue;
    /**
     * Frames completed in the current burst; shown as an overlay count from the second frame on.
     */
    private int burstCount;
    /**
     * Thread that refreshes the recording time label once a second; interrupted and dropped when
     * recording stops.
     */
    private Thread recordingTimer;
    private long recordingStartTime;
    /**
     * Manual focus support, the last focus distance and the focus range, read from the controller;
     * the focus pane needs a non-null range before it wires its slider.
     */
    private boolean manualFocusSupported;
    private Float focusDistance;
    private Range<Float> focusRange;
    private LicenseChecker licenseChecker;
    /**
     * Wearable API
     */
    GoogleApiClient apiClient;
    /**
     * Runnables built in onCreate and posted to backgroundHandler or the UI thread by the shutter,
     * key, timer, review and histogram code. Some, such as the burst and timer ones, are later
     * removed by reference, so each field must keep the same instance.
     */
    private Runnable burstStartRunnable;
    private Runnable focusLockRunnable;
    private Runnable exposureRunnable;
    private Runnable resetRunnable;
    Runnable captureRunnable;
    Runnable timerCaptureRunnable;
    private Runnable cancelTimerRunnable;
    Runnable countdownSoundRunnable;
    Runnable captureDoneRunnable;
    Runnable shutterResetRunnable;
    private Runnable hideCaptureReviewRunnable;
    private Runnable histogramRunnable;
    private Runnable lastCaptureRunnable;
    /**
     * When non-null, each saved photo file is appended to it in onImageSaved.
     */
    List<File> capturedFiles;
    /**
     * Main-thread handler for delayed UI work, such as retrying overlay text and stopping a
     * recording after the icon animation.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Angles of the remapped rotation matrix, reused between sensor events.
     */
    private float[] angles = new float[3];
    /**
     * Sound IDs from SoundPool.load, -1 until onCreate loads them.
     */
    private int shutterSoundId = -1;
    private int recordSoundId = -1;
    int timerIncrementSoundId = -1;
    int timerFinalSecondSoundId = -1;
    /**
     * Luminance counts of the previous frame; updateHistogram averages them with the current
     * counts so the bars move smoothly.
     */
    int[] histogram = new int[256];
    /**
     * Largest wearable screen side in pixels, from the last /request-preview message. It is 0
     * until one arrives, and thumbnails are not sent while it is 0 or less.
     */
    int wearableScreenMaxSize = 0;

    /**
     * Custom item animator for the override list; every animation path must end with
     * dispatchAnimationFinished(holder) so RecyclerView knows the item is done.
     */
    private RecyclerView.ItemAnimator itemAnimator = new RecyclerView.ItemAnimator() {
        // Each animate method starts its animation at once and returns false, so RecyclerView has
        // nothing pending to run here.
        @Override
        public final void runPendingAnimations() {}

        // A removed item keeps sliding left. If it was swiped less than its width it moves to
        // -width; if it is already further out it stays where it is. For a 300 px row swiped to
        // -120 px the target is -300; at -400 the target stays -400.
        @Override
        public final boolean animateDisappearance(RecyclerView.ViewHolder holder, RecyclerView.ItemAnimator.ItemHolderInfo preInfo, RecyclerView.ItemAnimator.ItemHolderInfo postInfo) {
            holder.itemView.animate()
                    .translationX(Math.abs(holder.itemView.getTranslationX()) < holder.itemView.getWidth() ? -holder.itemView.getWidth()
                    : holder.itemView.getTranslationX()).setInterpolator(new DecelerateInterpolator()).setDuration(200L)
                    .setStartDelay(0L).withEndAction(new Runnable() {
                @Override
                public final void run() {
                    dispatchAnimationFinished(holder);
                }
            }).start();
            return false;
        }

        @Override
        public final boolean animateChange(RecyclerView.ViewHolder oldViewHolder, RecyclerView.ViewHolder newViewHolder, RecyclerView.ItemAnimator.ItemHolderInfo preInfo,
                RecyclerView.ItemAnimator.ItemHolderInfo postInfo) {
            OverridesAdapter.OverrideHolder oldHolder = (OverridesAdapter.OverrideHolder) oldViewHolder;
            OverridesAdapter.OverrideHolder newHolder = (OverridesAdapter.OverrideHolder) newViewHolder;
            // These overrides are updated in place, everything else slides out and back in
            if (!"focus".equals(newHolder.itemView.getTag()) && !"whitebalance".equals(newHolder.itemView.getTag())
                    && !"timer".equals(newHolder.itemView.getTag())
                    && !"exposurecompensation".equals(newHolder.itemView.getTag())
                    && !"shutterspeed".equals(newHolder.itemView.getTag())
                    && !"iso".equals(newHolder.itemView.getTag())) {
                DecelerateInterpolator interpolator = new DecelerateInterpolator();
                // The old row is reported finished before the new row starts moving, and the new
                // row is first placed one width to the right, so the slide-out (100 ms) and
                // slide-in (200 ms) run one after the other.
                oldHolder.itemView.animate().translationX(-oldHolder.itemView.getWidth()).setInterpolator(interpolator)
                        .setDuration(100L).setStartDelay(0L).withEndAction(new Runnable() {
                    @Override
                    public final void run() {
                        dispatchAnimationFinished(oldHolder);
                        newHolder.itemView.setTranslationX(newHolder.itemView.getWidth());
                        newHolder.itemView.animate().translationX(0.0F).setInterpolator(interpolator).setDuration(200L)
                                .setStartDelay(0L).withEndAction(new Runnable() {
                            @Override
                            public final void run() {
                                dispatchAnimationFinished(newHolder);
                            }
                        }).start();
                    }
                }).start();
            } else {
                dispatchAnimationFinished(oldHolder);
                dispatchAnimationFinished(newHolder);
            }
            return false;
        }

        // Always false, as the animator keeps no list of running animations; endAnimations walks
        // the bound holders instead.
        @Override
        public final boolean isRunning() {
            return false;
        }

        // New rows are rotated to the current orientation before they show, then slide in from one
        // row width to the right over 200 ms.
        @Override
        public final boolean animateAppearance(RecyclerView.ViewHolder viewHolder, RecyclerView.ItemAnimator.ItemHolderInfo preInfo, RecyclerView.ItemAnimator.ItemHolderInfo postInfo) {
            OverridesAdapter.OverrideHolder holder = (OverridesAdapter.OverrideHolder) viewHolder;
            ShootActivity.this.rotateView(holder.icon, true);
            ShootActivity.this.rotateView(holder.text, true);
            holder.itemView.setTranslationX(holder.itemView.getWidth());
            holder.itemView.animate().translationX(0.0F).setInterpolator(new DecelerateInterpolator()).setDuration(200L)
                    .setStartDelay(0L).withEndAction(new Runnable() {
                @Override
                public final void run() {
                    dispatchAnimationFinished(holder);
                }
            }).start();
            return false;
        }

        // Stops an item at once and reports it finished, which RecyclerView requires for every
        // holder it asked to animate.
        @Override
        public final void endAnimation(RecyclerView.ViewHolder holder) {
            holder.itemView.clearAnimation();
            dispatchAnimationFinished(holder);
        }

        // Items that stay in place have nothing to animate and are reported finished straight
        // away.
        @Override
        public final boolean animatePersistence(RecyclerView.ViewHolder holder, RecyclerView.ItemAnimator.ItemHolderInfo preInfo, RecyclerView.ItemAnimator.ItemHolderInfo postInfo) {
            dispatchAnimationFinished(holder);
            return false;
        }

        // Walks adapter positions from last to first and ends the animation of each holder still
        // attached.
        @Override
        public final void endAnimations() {
            for (int position = ShootActivity.this.overrideAdapter.getItemCount() - 1; position >= 0; position--) {
                RecyclerView view = ShootActivity.this.overrideList;
                // Look up the view holder currently bound to this adapter position; when no
                // attached child matches the position, holder is null and that position is
                // skipped.
                RecyclerView.ViewHolder holder = view.findViewHolderForAdapterPosition(position);
                if (holder != null) {
                    endAnimation(holder);
                }
            }
        }
    };

    /**
     * Swipe-to-remove for override rows: no drag directions, swipe left only.
     */
    private ItemTouchHelper itemTouchHelper = new ItemTouchHelper(
            new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
        // A swiped row's tag is its override key. That key's pane is closed first, then the
        // override is removed with fromMenu true so the removal snackbar appears.
        @Override
        public final void onSwiped(RecyclerView.ViewHolder holder, int direction) {
            String tag = (String) holder.itemView.getTag();
            if (ShootActivity.this.isOverrideVisible(tag)) {
                ShootActivity.this.hideOverrideDetails();
            }
            ShootActivity.this.onOverrideChanged(tag, true);
        }

        // Rows cannot be reordered.
        @Override
        public final boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder holder, RecyclerView.ViewHolder target) {
            return false;
        }
    });

    /**
     * Keeps ringerMode in step with the system. It is registered in onStart and unregistered in
     * onStop, so the value read in onCreate is refreshed only while the activity is started.
     */
    private BroadcastReceiver ringerReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Ringer mode falls back to normal when the broadcast carries no extra.
            ShootActivity.this.ringerMode = intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_NORMAL);
            Log.d(TAG, "Ringer mode changed to " + intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_NORMAL));
        }
    };

    /**
     * Installed by onResume only when the preview surface does not exist yet, so the camera opens
     * as soon as it does.
     */
    private TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
        // Lays out the preview for the new buffer size before opening the camera, so the transform
        // is set for the surface the controller will draw into.
        @Override
        public final void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            Log.d("ShootActivity", "Preview surface texture (" + width + "x" + height + ") is now available");
            ShootActivity.this.layoutPreview(width, height);
            if (ShootActivity.this.textureView.isAvailable()) {
                ShootActivity.this.openCamera();
            }
        }

        // Returning true tells the TextureView to release the SurfaceTexture itself; camera
        // shutdown is left to onPause.
        @Override
        public final boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            Log.d("ShootActivity", "Preview surface texture destroyed");
            return true;
        }

        // A new buffer size only needs a new layout; the camera session is left as it is.
        @Override
        public final void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            Log.d("ShootActivity", "Preview surface texture (" + width + "x" + height + ") buffer changed size");
            ShootActivity.this.layoutPreview(width, height);
        }

        @Override
        public final void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {}
    };

    /**
     * Turns accelerometer and magnetometer readings into a UI orientation of 0, 90, 180 or 270
     * degrees. onResume registers it with backgroundHandler, so it runs on the background thread.
     */
    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public final void onAccuracyChanged(Sensor sensor, int accuracy) {}

        @Override
        public final void onSensorChanged(SensorEvent sensorEvent) {
            // Remembered so UI work runs only when the snapped orientation actually changes.
            int previousOrientation = ShootActivity.orientation;

            switch (sensorEvent.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    // Stored by reference; the pair is combined below whenever either sensor
                    // reports.
                    ShootActivity.this.accelerometerValues = sensorEvent.values;
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    ShootActivity.this.magnetometerValues = sensorEvent.values;
                    break;
                default:
                    break;
            }

            if (ShootActivity.this.accelerometerValues != null && ShootActivity.this.magnetometerValues != null) {
                float[] rotation = new float[9];
                // getRotationMatrix returns false when it cannot build a matrix from the readings,
                // and orientation is then left as it was.
                if (SensorManager.getRotationMatrix(rotation, new float[9], ShootActivity.this.accelerometerValues,
                        ShootActivity.this.magnetometerValues)) {
                    float[] values = new float[9];
                    // values[1] and values[2] are pitch and roll in radians; multiplying by 360
                    // and dividing by 2π gives degrees, and either must be at least 20 for the
                    // orientation to change.
                    SensorManager.getOrientation(rotation, values);
                    // Only react when the device is tilted far enough from lying flat
                    if (Math.abs(values[1] * 360.0F / 6.283185307179586) >= 20.0
                            || Math.abs(values[2] * 360.0F / 6.283185307179586) >= 20.0) {
                        float[] outR = new float[9];
                        // Remapping with AXIS_X and AXIS_MINUS_Z treats the screen as held
                        // upright, so the roll angle afterwards is the rotation around the viewing
                        // axis.
                        SensorManager.remapCoordinateSystem(rotation, SensorManager.AXIS_X, SensorManager.AXIS_MINUS_Z, outR);
                        // Worked example for the diagonal test below: a roll of 10 degrees gives
                        // |10 - 45| = 35, more than 15, so it is used; 40 degrees gives |40 - 45|
                        // = 5 and is ignored. Angles between 30 and 60 degrees within each quarter
                        // turn leave the orientation unchanged.
                        SensorManager.getOrientation(outR, ShootActivity.this.angles);
                        // Snap to the nearest multiple of 90 degrees, ignoring angles close to the diagonals
                        if (Math.abs(Math.abs(ShootActivity.this.angles[2] * 360.0F / 6.283185307179586 % 90.0) - 45.0)
                                > 15.0) {
                            // Worked example: a roll of 85 degrees becomes 445, snaps to 450, then
                            // (450 + 90 + 360) % 360 = 180. A roll of -10 becomes 350, snaps to
                            // 360, then 810 % 360 = 90. The final round keeps a multiple of 90.
                            ShootActivity.orientation = (int) (ShootActivity.this.angles[2] * 360.0F / 6.283185307179586) + 360;
                            ShootActivity.orientation = (ShootActivity.orientation + 45) / 90 * 90;
                            ShootActivity.orientation = (ShootActivity.orientation + 90 + 360) % 360;
                            ShootActivity.orientation = Math.round(ShootActivity.orientation / 90.0F) * 90;
                        }
                    }
                }
            }

            // Rotation animates only after the intro has run; before that the views jump straight
            // to the new angle.
            if (previousOrientation != ShootActivity.orientation) {
                ShootActivity.this.updateUiRotation(!ShootActivity.introShown);
                // In video mode the capture session has to be rebuilt for the new orientation;
                // a running recording is excluded from this.
                if (CameraController.isVideoMode() && ShootActivity.captureState != CAPTURE_STATE_VIDEO_MANUAL) {
                    // Camera ID and video mode are saved the same way onPause saves them, except
                    // in stealth mode.
                    if (!ShootActivity.stealthMode) {
                        ShootActivity.this.preferences.edit().putString("cameraid", CameraController.getCameraId()).apply();
                        ShootActivity.this.preferences.edit().putBoolean("videomode", CameraController.isVideoMode()).apply();
                    }
                    CameraController controller = ShootActivity.this.cameraController;
                    // The session is rebuilt only when the controller's own capture state is 3 and
                    // a camera device is open; that state is set to 2 and connectStartTime stamped
                    // before configureCaptureSession runs. Otherwise the request is only logged.
                    if (3 == CameraController.captureState && controller.cameraDevice != null) {
                        CameraController.connectStartTime = SystemClock.elapsedRealtime();
                        CameraController.captureState = 2;
                        controller.configureCaptureSession();
                    } else {
                        Log.w("CameraController", "Ignoring request to reconfigure capture session");
                    }
                }
            }
        }
    };

	/**
	 * Receives the camera controller's events. View changes are posted through runOnUiThread, and
	 * the capture-end callbacks release the auto focus, exposure and white balance locks and
	 * return captureState to idle.
	 */
	private CameraController.CameraEventListener cameraListener = new CameraController.CameraEventListener() {

		// Runs once the preview session is up: clears the retry count and error, reapplies
		// exposure compensation and stealth mode, reads focus capabilities, loads presets and
		// overrides for the mode and camera, restores the thumbnail, then on the UI thread
		// refreshes the menu, fullscreen flags, aspect ratio, grid, rotation, rings and intro
		// fades.
		@Override
		public void onPreviewReady() {
			ShootActivity.this.connectionError = null;
			ShootActivity.resetConnectionRetries();
			ShootActivity.this.initExposureCompensation();
			if (ShootActivity.stealthMode) {
				ShootActivity.this.setStealthMode(ShootActivity.stealthMode);
			}
			// Read here, once the controller has a session, because the focus pane and
			// onFocusDistanceChanged both depend on them.
			ShootActivity.this.manualFocusSupported = CameraController.supportsManualFocus();
			ShootActivity.this.focusRange = CameraController.getFocusDistanceRange();
			// Presets are stored per capture type and camera
			ShootActivity.this.presets.load(new StringBuilder()
					.append(CameraController.isVideoMode() ? "overridesvideo" : "overridesphoto")
					.append(CameraController.getCameraId()).append("presets").toString());
			ShootActivity.this.reloadOverrides();
			// Secure capture intents leave the gallery thumbnail alone. Otherwise the first ready
			// preview scans the capture folder, and later ones only reshow the thumbnail if it is
			// hidden.
			if (!ShootActivity.externalCapture) {
				if (ShootActivity.this.lastCaptureFile == null) {
					ShootActivity.this.findLastCapture();
				} else if (ShootActivity.this.thumbnail.getVisibility() != View.VISIBLE) {
					ShootActivity.this.showLastCaptureThumbnail();
				}
			}
			ShootActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ShootActivity.this.updateOverrideUi();
					ShootActivity.this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
					// Copies the preview size into the view's aspect fields; a layout is requested
					// only when the size changed and none is already pending, so repeated
					// callbacks with the same size do nothing.
					final AutoFitTextureView previewView = ShootActivity.this.textureView;
					int width = ShootActivity.this.cameraController.previewSize.getWidth();
					int height = ShootActivity.this.cameraController.previewSize.getHeight();
					if (width < 0 || height < 0) throw new IllegalArgumentException("Size cannot be negative.");
					if (width != previewView.aspectWidth || height != previewView.aspectHeight) {
						previewView.aspectWidth = width;
						previewView.aspectHeight = height;
						Log.d("AutoFitTextureView", "Texture aspect ratio changed to " + new Rational(previewView.aspectWidth, previewView.aspectHeight) + " (" + previewView.aspectWidth + "x" + previewView.aspectHeight + ")");
						if (!previewView.isLayoutRequested()) {
							previewView.requestLayout();
						}
					}
					// The grid shows only with its preference on and the screen light off.
					ShootActivity.this.updateGridOverlay(!ShootActivity.backlightOn && ShootActivity.this.preferences.getBoolean("previewgrid", false));
					ShootActivity.this.updateUiRotation(true);
					ShootActivity.this.updateAimRings(true);
					DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
					// On the first ready preview after a resume the override list slides in from
					// its own width to the left after 1.2 s, and introShown is set when it lands.
					// Later previews, such as after a camera switch, just make the list opaque
					// again.
					if (!ShootActivity.introShown) {
						// Slide the override list in from the left on first start
						ShootActivity.this.overrideList.setAlpha(0f);
						ShootActivity.this.overrideList.setTranslationX(-ShootActivity.this.overrideList.getWidth());
						ShootActivity.this.overrideList.animate().alpha(1f).translationX(0f).setInterpolator(decelerateInterpolator).setDuration(200L).setStartDelay(1200L).withEndAction(new Runnable() {
							@Override
							public void run() {
								ShootActivity.setIntroShown();
							}
						}).start();
					} else {
						ShootActivity.this.overrideList.setAlpha(1f);
					}
					// The exposure label and histogram fade to their resting alpha after the same
					// 1.2 s delay; the histogram rests at 0.7 when shown and 0.3 as a plain icon.
					ShootActivity.this.exposureDetails.animate().alpha(0.7F).setInterpolator(decelerateInterpolator).setDuration(500L).setStartDelay(1200L).start();
					ShootActivity.this.histogramView.animate().alpha(ShootActivity.this.preferences.getBoolean("histogram", false) ? 0.7F : 0.3F).setInterpolator(decelerateInterpolator).setDuration(500L).setStartDelay(1200L).start();
				}
			});
		}

		@Override
		public void onFullSizeImage(final Bitmap image) {
			// The bitmap is kept and put into the review panel, which becomes visible only when
			// onImageSaved calls showCaptureReview.
			ShootActivity.this.fullSizeImage = image;
			ShootActivity.this.showFullSizeImage(image);
		}

		// Sends the thumbnail to connected wearables, then updates the on-screen thumbnail.
		// Outside burst mode the new image pops in with an overshoot; during a burst each frame
		// just replaces the image.
		@Override
		public void onCaptureThumbnailReady(final Bitmap bitmap, final boolean isVideo) {
			Log.w("ShootActivity", "onCaptureThumbnailReady()");
			ShootActivity.updateWearThumbnailData(ShootActivity.this, bitmap);
			ShootActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The video badge is hidden while the new image animates and comes back in the
					// end action, only for a video.
					ShootActivity.this.thumbnailIcon.setVisibility(View.GONE);
					if (!ShootActivity.this.overrides.hasOverride("burst")) {
						ShootActivity.this.thumbnail.setVisibility(View.INVISIBLE);
						ShootActivity.this.thumbnail.setImageBitmap(bitmap);
						// Record the starting scale and offset before rotateView and
						// updateThumbnailScaling change them, then read the final values afterwards.
						// The thumbnail starts at 80% of the old scale at the old offset and
						// overshoots into the final pose. Reordering these steps would break the
						// animation.
						float scaleX = ShootActivity.this.thumbnail.getScaleX();
						float scaleY = ShootActivity.this.thumbnail.getScaleY();
						float translationY = ShootActivity.this.thumbnail.getTranslationY();
						ShootActivity.this.rotateView(ShootActivity.this.thumbnail, true);
						ShootActivity.updateThumbnailScaling(ShootActivity.this, true);
						float scaleX2 = ShootActivity.this.thumbnail.getScaleX();
						float scaleY2 = ShootActivity.this.thumbnail.getScaleY();
						float translationY2 = ShootActivity.this.thumbnail.getTranslationY();
						// Worked example: with a current scale of 1.0 the thumbnail starts at 0.8
						// and overshoots past its final scale before settling, over 400 ms.
						ShootActivity.this.thumbnail.setScaleX(scaleX * 0.8f);
						ShootActivity.this.thumbnail.setScaleY(scaleY * 0.8f);
						ShootActivity.this.thumbnail.setTranslationY(translationY);
						ShootActivity.this.thumbnail.setVisibility(View.VISIBLE);
						ShootActivity.this.thumbnail.animate().alpha(1.0f).scaleX(scaleX2).scaleY(scaleY2).translationY(translationY2).setInterpolator(new OvershootInterpolator(1.5F)).setDuration(400L).setStartDelay(0L).withEndAction(new Runnable() {
							@Override
							public void run() {
								// The thumbnail icon returns only after the animation ends, and only
								// for a video.
								if (isVideo) {
									ShootActivity.this.thumbnailIcon.setVisibility(View.VISIBLE);
								}
							}
						}).start();
						return;
					}
					// Burst frames arrive quickly, so the image is swapped without animation and
					// only rotation and scaling are refreshed.
					ShootActivity.this.thumbnail.setImageBitmap(bitmap);
					ShootActivity.this.rotateView(ShootActivity.this.thumbnail, true);
					ShootActivity.updateThumbnailScaling(ShootActivity.this, true);
				}
			});
		}

		// The scanner's content URI replaces the file fallback for the thumbnail click.
		@Override
		public void onMediaScanned(Uri uri) {
			ShootActivity.this.lastCaptureUri = uri;
		}

		@Override
		public void onImageSaved(File file, int imageFormat) {
			// Each saved photo becomes the last capture, with its URI unknown until the scan
			// reports. Format value 2 is handed back to a capture intent only when an output URI
			// was given, while JPEG is handed back either way; in both cases the activity finishes
			// afterwards.
			switch (imageFormat) {
				case 2:
					ShootActivity.this.lastCaptureFile = file;
					ShootActivity.this.lastCaptureUri = null;
					if (ShootActivity.this.capturedFiles != null) {
						ShootActivity.this.capturedFiles.add(ShootActivity.this.lastCaptureFile);
					}
					if ((ShootActivity.captureIntentMode || ShootActivity.externalCapture) && ShootActivity.this.outputUri != null) {
						ShootActivity.saveRequestedCapture(ShootActivity.this, file);
						ShootActivity.this.finish();
					}
					break;
				// RAW files are saved but do not replace the last capture or go back to a capture
				// intent.
				case ImageFormat.RAW_SENSOR:
					break;
				case ImageFormat.JPEG:
					ShootActivity.this.lastCaptureFile = file;
					ShootActivity.this.lastCaptureUri = null;
					if (ShootActivity.this.capturedFiles != null) {
						ShootActivity.this.capturedFiles.add(ShootActivity.this.lastCaptureFile);
					}
					// A photo is handed back with or without an output URI; without one,
					// saveRequestedCapture returns it as a bitmap.
					if (ShootActivity.captureIntentMode || ShootActivity.externalCapture) {
						ShootActivity.saveRequestedCapture(ShootActivity.this, file);
						ShootActivity.this.finish();
					}
					break;
				default:
					Log.w("ShootActivity", "Capture saved in file '" + file + "' with unknown image format: " + imageFormat);
					break;
			}
			// The review panel opens for every format, RAW and unknown ones included, unless
			// reviews are skipped or this is the limited edition.
			if (!ShootActivity.skipReview && !ShootActivity.limitedEdition) {
				ShootActivity.this.showCaptureReview();
			}
		}

		// Retries up to five times, one second apart, by shutting the controller down and opening
		// the camera again. Worked example: errors 1 to 5 each schedule a retry; the sixth, or any
		// error after onStop has dropped backgroundHandler, shows the dialog with the first error
		// of the series.
		@Override
		public void onConnectionError(Exception e) {
			if (ShootActivity.this.connectionError == null) {
				ShootActivity.this.connectionError = e;
			}
			new RuntimeException("onConnectionError(): Camera connection error", e).printStackTrace();
			ShootActivity.connectionRetries++;
			if (ShootActivity.connectionRetries > 5 || ShootActivity.this.backgroundHandler == null) {
				ShootActivity.this.showConnectionError(ShootActivity.this.connectionError);
				return;
			}
			Log.i("ShootActivity", "Retry " + ShootActivity.connectionRetries + "/" + 5 + " to create capture session in " + 1000 + " ms...");
			// All pending background work is removed first, so repeated errors leave a single
			// retry queued rather than several.
			ShootActivity.this.backgroundHandler.removeCallbacksAndMessages(null);
			ShootActivity.this.backgroundHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					ShootActivity.this.cameraController.shutdown();
					ShootActivity.this.openCamera();
				}
			}, 1000L);
		}

		// Drives the focus ring: the distance as a fraction of the range's upper bound, capped at
		// 1, times 360, with a floor of 4. Worked example: 2.5 in a range up to 10 gives 0.25 ×
		// 360 = 90.
		@Override
		public void onFocusDistanceChanged(final Float distance) {
			ShootActivity.this.focusDistance = distance;
			if (ShootActivity.this.focusRange != null && ShootActivity.this.focusDistance != null) {
				float norm = distance / ShootActivity.this.focusRange.getUpper();
				final int round = Math.round((norm > 1.0F ? 1.0F : norm) * 360.0F);
				ShootActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ObjectAnimator.ofInt(ShootActivity.this.focusRing, "progress", round > 4 ? round : 4).setDuration(200L).start();
					}
				});
			}
		}

		// Stores the latest exposure values and builds the three-line exposure label of shutter
		// time, aperture and ISO, each rounded to a readable value. A missing or non-positive
		// value adds an empty line at the end instead, so the label keeps its height; if all three
		// are missing the label is left unchanged.
		@Override
		public void onExposureChanged(Long nanos, Float fstops, Integer iso) {
			ShootActivity.this.exposureTimeNs = nanos;
			ShootActivity.this.apertureValue = fstops;
			ShootActivity.this.isoValue = iso;
			String exp = "";
			// Line breaks keeping the layout when a value is missing
			String padding = "";
			final SpannableStringBuilder exposureDetailsText = new SpannableStringBuilder();
			if (nanos != null && nanos > 0L) {
				float n = nanos.longValue() / 1e9F;
				// Under active, unlocked auto exposure the time is rounded coarsely. Worked
				// examples: 0.5 s shows "0.5 s"; 1/10 s shows "1/10 s"; 1/120 s gives 1/(n × 10) =
				// 12 and shows "1/120 s"; 1/250 s gives 1/(n × 50) = 5 and shows "1/250 s"; 1/2000
				// s fails the under-1000 test and shows "1/2000" with no unit.
				if (!ShootActivity.this.cameraController.isAutoExposureLocked() && ShootActivity.this.cameraController.isAutoExposureActive()) {
					if (n > 0.33333334F) {
						exp = Math.round(10F * n) / 10F + " s";
					} else if (n > 1/20F) {
						exp = "1/" + Math.round(1/n) + " s";
					} else if (n > 1/200F) {
						exp = "1/" + Math.round((1/(n*10))) * 10 + " s";
					} else if (Math.round((1/(n*50))) * 50 < 1000) {
						exp = "1/" + Math.round((1/(n*50))) * 50 + " s";
					} else {
						exp = "1/" + Math.round(1/(n*100))*100;
					}
				} else {
					// Locked or manual exposure keeps more precision: up to 1/200 s the exact
					// reciprocal is shown, 1/201 to 1/999 round to tens (1/320 stays 1/320),
					// 1/1000 to 1/9999 round to tens without a unit, and 1/10000 and faster round
					// to hundreds.
					if (n > 0.33333334F) {
						exp = Math.round(10F * n) / 10F + " s";
					} else if (Math.round(1/n) < 1000) {
						if (Math.round(1/n) > 200) {
							exp = "1/" + Math.round(1/n/10)*10 + " s";
						} else {
							exp = "1/" + Math.round(1/n) + " s";
						}
					} else if (Math.round(1/n) >= 10000) {
						exp = "1/" + Math.round(1/n/100)*100;
					} else {
						exp = "1/" + Math.round(1/n/10)*10;
					}
				}
				exposureDetailsText.append(exp + "\n");
			} else {
				padding = "\n";
			}
			// Aperture shows as ƒ/2 for whole values and with one decimal otherwise, so 1.8 shows
			// as ƒ/1.8.
			if (fstops != null && fstops > 0F) {
				exp = "\u0192";
				exposureDetailsText.append(exp, new TextAppearanceSpan(ShootActivity.this.getApplicationContext(), R.style.TextAppearance_ExposureDetails_Fstop), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				float localFStop = fstops;
				exp = localFStop == Math.round(localFStop)
						? "/" + Math.round(localFStop)
						: "/" + Math.round(10F * localFStop) / 10F;
				exposureDetailsText.append(exp + "\n");
			} else {
				padding = padding + "\n";
			}
			// With auto exposure unlocked the ISO is rounded to tens below 100 and to fifties from
			// 100 up, so 180 shows as 200 and 64 as 60; a locked exposure shows the exact value.
			if (iso != null && iso > 0) {
				exp = "ISO";
				exposureDetailsText.append(exp, new TextAppearanceSpan(ShootActivity.this.getApplicationContext(), R.style.TextAppearance_ExposureDetails_Iso), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				int isoValue = iso;
				exp = " " + (ShootActivity.this.cameraController.isAutoExposureLocked() ? isoValue
						: (isoValue < 100 ? Math.round(isoValue/10.0F)*10 : Math.round(isoValue/50.0F)*50));
				exposureDetailsText.append(exp);
			} else {
				padding = padding + "\n";
			}
			// The padding newlines go after the real lines, so missing values leave blank lines at
			// the bottom of the label.
			if (exposureDetailsText.length() > 0) {
				exposureDetailsText.append(padding);
				ShootActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ShootActivity.this.exposureDetails.setText(exposureDetailsText);
					}
				});
			}
		}

		// Focus lock changes only refresh the aim rings; updateAimRings reads the lock state from
		// the controller.
		@Override
		public void onAfLocked() {
			ShootActivity.this.updateAimRings(false);
		}

		@Override
		public void onAfNotLocked() {
			ShootActivity.this.updateAimRings(false);
		}

		@Override
		public void onAfUnlocked() {
			ShootActivity.this.updateAimRings(false);
		}

		// After the camera resets focus, a manual focus override is rewritten with the last
		// reported distance and, if the focus pane is open, its inverted slider is moved to match.
		// Worked example: a slider maximum of 10000 and a distance of 2.5 give progress 7500.
		@Override
		public void onFocusReset() {
			if (ShootActivity.this.focusDistance != null && ShootActivity.this.overrides.hasOverride("focus")) {
				ShootActivity.this.addOverride(R.id.override_focus, ShootActivity.this.focusDistance);
				if (ShootActivity.this.isOverrideVisible("focus")) {
					SeekBar focusControl = (SeekBar) ShootActivity.this.findViewById(R.id.override_details_seekbar);
					if (focusControl != null) {
						focusControl.setProgress(focusControl.getMax() - Math.round(1000.0F * ShootActivity.this.focusDistance.floatValue()));
					}
				}
			}
		}

		// After the intro the exposure label turns fully opaque while exposure is locked; the
		// snackbar appears only for a lock the user set through aeLocked.
		@Override
		public void onAeLocked() {
			ShootActivity.this.updateAimRings(false);
			if (ShootActivity.introShown) {
				ShootActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ShootActivity.this.exposureDetails.setAlpha(1f);
					}
				});
			}
			if (ShootActivity.aeLocked) {
				ShootActivity.this.showSnackbar(R.string.snackbar_ae_locked);
			}
		}

		// Mirrors onAeLocked: the label dims back to 0.7, and the unlock snackbar appears only
		// when a user lock was active and auto exposure is running.
		@Override
		public void onAeUnlocked() {
			ShootActivity.this.updateAimRings(false);
			if (ShootActivity.introShown) {
				ShootActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ShootActivity.this.exposureDetails.setAlpha(0.7F);
					}
				});
			}
			// This check reads aeLocked before clearAeLocked runs, so the reset must stay
			// after it.
			if (ShootActivity.aeLocked && ShootActivity.this.cameraController.isAutoExposureActive()) {
				ShootActivity.this.showSnackbar(R.string.snackbar_ae_unlocked);
			}
			ShootActivity.clearAeLocked();
		}

		// With flash, the shutter sound and blink play here, when the flash capture starts; the
		// key and touch handlers skip them in that case.
		@Override
		public void onCaptureStarted() {
			if (ShootActivity.this.cameraController.isFlashFiring()) {
				ShootActivity.this.playFeedback(1, false, true);
			}
			ShootActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
				}
			});
		}

		// Ends a single capture: vibration only (sound 0 plays nothing), reopens the exposure
		// compensation pane if the press set it up, releases auto focus always and auto exposure
		// and white balance unless the user locked exposure, returns to idle and counts the
		// exposure.
		@Override
		public void onCaptureCompleted() {
			ShootActivity.this.playFeedback(0, true, false);
			if (ShootActivity.exposureCompensationActive) {
				ShootActivity.this.showOverrideDetails("exposurecompensation");
			}
			try {
				if (ShootActivity.this.cameraController.isAutoFocusActive()) {
					ShootActivity.this.cameraController.unlockAutoFocus();
				}
				if (!ShootActivity.aeLocked) {
					if (ShootActivity.this.cameraController.isAutoWhiteBalanceActive()) {
						ShootActivity.this.cameraController.unlockAutoWhiteBalance();
					}
					if (ShootActivity.this.cameraController.isAutoExposureActive()) {
						ShootActivity.this.cameraController.unlockAutoExposure();
					}
				}
			} catch (ShootException e) {
				e.printStackTrace();
			}
			ShootActivity.captureState = CAPTURE_STATE_NONE;
			// The running exposure count lives in preferences; burst frames and recordings add to
			// the same counter.
			ShootActivity.this.preferences.edit().putInt("exposures", ShootActivity.this.preferences.getInt("exposures", 0) + 1).apply();
			if (ShootActivity.limitedEdition) {
				// Every tenth exposure, or after the first week, point to the full version
				if (ShootActivity.this.preferences.getInt("exposures", 1) % 10 == 0) {
					new AlertDialog.Builder(ShootActivity.this).setIcon(R.drawable.ic_information).setTitle(R.string.limited_edition_exposures_dialog_title).setMessage(R.string.limited_edition_exposures_dialog_message).setNeutralButton(R.string.limited_edition_dialog_google_play, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ShootActivity.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.dranevo.shoot")));
						}
					})
						.setPositiveButton(android.R.string.ok, null).setCancelable(false).create()
						.show();
				} else {
					try {
						// Milliseconds since first install divided by 8.64e7, the milliseconds in
						// a day, gives days. After seven days this dialog appears on each capture
						// whose count is not a multiple of ten.
						if ((System.currentTimeMillis() - PackageUtils.fetchPackageInfo(ShootActivity.this.getPackageManager(), ShootActivity.this.getPackageName(), 0).firstInstallTime) / 8.64e7F > 7.0F) {
							new AlertDialog.Builder(ShootActivity.this).setIcon(R.drawable.ic_information).setTitle(R.string.limited_edition_time_dialog_title).setMessage(R.string.limited_edition_time_dialog_message).setNeutralButton(R.string.limited_edition_dialog_google_play, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									ShootActivity.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.dranevo.shoot")));
								}
							})
									.setPositiveButton(android.R.string.ok, null).setCancelable(false).create()
									.show();
						}
					} catch (PackageManager.NameNotFoundException ignored) {
						ignored.printStackTrace();
					}
				}
			}
		}

		// A failed capture releases the same locks as a completed one and returns to idle, but is
		// not counted and gives no feedback.
		@Override
		public void onCaptureFailed() {
			if (ShootActivity.exposureCompensationActive) {
				ShootActivity.this.showOverrideDetails("exposurecompensation");
			}
			try {
				if (ShootActivity.this.cameraController.isAutoFocusActive()) {
					ShootActivity.this.cameraController.unlockAutoFocus();
				}
				if (!ShootActivity.aeLocked) {
					if (ShootActivity.this.cameraController.isAutoWhiteBalanceActive()) {
						ShootActivity.this.cameraController.unlockAutoWhiteBalance();
					}
					if (ShootActivity.this.cameraController.isAutoExposureActive()) {
						ShootActivity.this.cameraController.unlockAutoExposure();
					}
				}
			} catch (ShootException e) {
				e.printStackTrace();
			}
			ShootActivity.captureState = CAPTURE_STATE_NONE;
			ShootActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
				}
			});
		}

		// Plays the shutter sound and blink when the burst capture starts.
		@Override
		public void onPhotoBurstCaptureStarted() {
			ShootActivity.this.playFeedback(1, false, true);
		}

		// Counts completed frames and shows the running number at once over any current text, from
		// the second frame on; each frame also adds to the exposure counter.
		@Override
		public void onPhotoBurstCaptureCompleted() {
			ShootActivity.this.burstCount++;
			if (ShootActivity.this.burstCount > 1) {
				ShootActivity.this.showOverlayText("" + ShootActivity.this.burstCount, false);
			}
			ShootActivity.this.preferences.edit().putInt("exposures", ShootActivity.this.preferences.getInt("exposures", 0) + 1).apply();
		}

		@Override
		public void onPhotoBurstCaptureFailed() {
			Log.d("ShootActivity", "onPhotoBurstCaptureFailed()");
		}

		// A stopped burst releases the metering locks as a single capture does and returns to
		// idle.
		@Override
		public void onPhotoBurstStopped() {
			try {
				if (ShootActivity.this.cameraController.isAutoFocusActive()) {
					ShootActivity.this.cameraController.unlockAutoFocus();
				}
				if (!ShootActivity.aeLocked) {
					if (ShootActivity.this.cameraController.isAutoWhiteBalanceActive()) {
						ShootActivity.this.cameraController.unlockAutoWhiteBalance();
					}
					if (ShootActivity.this.cameraController.isAutoExposureActive()) {
						ShootActivity.this.cameraController.unlockAutoExposure();
					}
				}
			} catch (ShootException e) {
				e.printStackTrace();
			}
			ShootActivity.captureState = CAPTURE_STATE_NONE;
		}

		// Recording start: the histogram is suspended, the exposure label fades out and the
		// recording label fades in, and a timer thread updates the elapsed time once a second.
		@Override
		public void onVideoStarted() {
			ShootActivity.beginHistogramUpdate(ShootActivity.this);
			ShootActivity.this.exposureDetails.animate().alpha(0f).setStartDelay(0L).setDuration(200L).setInterpolator(new DecelerateInterpolator()).withEndAction(new Runnable() {
				@Override
				public void run() {
					ShootActivity.this.infoLabel.animate().alpha(0.7F).setStartDelay(0L).setDuration(200L).setInterpolator(new DecelerateInterpolator()).start();
				}
			}).start();
			ShootActivity.this.recordingStartTime = SystemClock.elapsedRealtime();
			// Updates the recording time once a second until interrupted
			ShootActivity.this.recordingTimer = new Thread() {
				@Override
				public void run() {
					try {
						while (!isInterrupted()) {
							ShootActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Worked example: 3725 s since start gives hours 1, minutes
									// (3725 - 3600) / 60 = 2 and seconds 5, shown as 1:02:05 under
									// the REC line.
									int seconds = (int) ((SystemClock.elapsedRealtime() - ShootActivity.this.recordingStartTime) / 1000L);
									int hours = seconds / 3600;
									int minutes = (seconds - hours * 60 * 60) / 60;
									seconds = seconds - hours * 60 * 60 - minutes * 60;
									SpannableStringBuilder prefix = new SpannableStringBuilder();
									prefix.append("●", new TextAppearanceSpan(ShootActivity.this.getApplicationContext(), R.style.TextAppearance_ExposureDetails_Rec), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
									prefix.append(" " + ShootActivity.this.getString(R.string.details_rec) + "\n" + "\n" + hours + (minutes >= 10 ? ":" : ":0") + minutes + (seconds >= 10 ? ":" : ":0") + seconds);
									ShootActivity.this.infoLabel.setText(prefix);
								}
							});
							// An interrupt from onVideoStopped either ends the loop test or throws
							// out of this sleep into the catch, ending the thread.
							Thread.sleep(1000L);
						}
					} catch (InterruptedException ignored) {
					}
				}
			};
			ShootActivity.this.recordingTimer.start();
		}

		// Recording stop: feedback, histogram resumed, labels crossfaded back, duration rounded to
		// whole seconds and shown, timer thread interrupted, and the exposure counter increased.
		@Override
		public void onVideoStopped() {
			ShootActivity.this.playFeedback(0, true, false);
			ShootActivity.this.endHistogramUpdate();
			ShootActivity.this.infoLabel.animate().alpha(0f).setStartDelay(0L).setDuration(200L).setInterpolator(new DecelerateInterpolator()).withEndAction(new Runnable() {
				@Override
				public void run() {
					ShootActivity.this.exposureDetails.animate().alpha(0.7F).setStartDelay(0L).setDuration(200L).setInterpolator(new DecelerateInterpolator()).start();
				}
			}).start();
			if (ShootActivity.this.recordingTimer != null) {
				Log.i("ShootActivity", "Captured " + Math.round((SystemClock.elapsedRealtime() - ShootActivity.this.recordingStartTime) / 1000F) + " seconds of video");
				ShootActivity.this.showOverlayText(ShootActivity.this.getString(R.string.snackbar_captured_video, Math.round((SystemClock.elapsedRealtime() - ShootActivity.this.recordingStartTime) / 1000F)), true);
				ShootActivity.this.recordingTimer.interrupt();
				ShootActivity.this.recordingTimer = null;
			}
			ShootActivity.this.preferences.edit().putInt("exposures", ShootActivity.this.preferences.getInt("exposures", 0) + 1).apply();
		}

		// A failed write only informs the user; capture state is handled by the other callbacks.
		@Override
		public void onFileWriteFailed() {
			ShootActivity.this.showSnackbar(R.string.snackbar_save_fail);
		}

	};

	/**
	 * A new capture session starts without exposure compensation, so a stored
	 * "exposurecompensation" override is applied again, converted from EV into compensation steps
	 * as OverrideManager does.
	 */
	private void initExposureCompensation() {
		if (this.overrides.hasOverride("exposurecompensation")) {
			Rational value = Rational.parseRational(this.overrides.getValue("exposurecompensation"));
			Rational step = CameraController.getExposureCompensationStep();
			// Worked example: a stored 2/3 EV with a step of 1/3 EV gives Rational(2 × 3, 1 × 3) =
			// 6/3, which Rational reduces to 2/1, so 2 steps are set; a step of 1/6 with 1/2 EV
			// gives 6/2, reduced to 3.
			this.cameraController.setExposureCompensation(new Rational(value.getNumerator() * step.getDenominator(), step.getNumerator() * value.getDenominator()).getNumerator());
		}
	}

	/**
	 * Takes the newest photo or video in the capture folder as the last capture, with its URI
	 * unknown, and shows it as the thumbnail. With none found the thumbnail stays hidden.
	 */
	private void findLastCapture() {
		File newest = null;
		// listFiles returns null when the folder is missing or unreadable, which leaves no last
		// capture.
		File[] files = CameraController.captureDirectory.listFiles();
		if (files != null) {
			for (File file : files) {
				String name = file.getName().toLowerCase(Locale.US);
				// Names are compared in lower case with the US locale, so .JPG and .MP4 match too;
				// the file with the latest modification time wins.
				if ((name.endsWith(".jpg") || name.endsWith(".mp4")) && (newest == null || file.lastModified() > newest.lastModified())) {
					newest = file;
				}
			}
		}
		this.lastCaptureFile = newest;
		this.lastCaptureUri = null;
		showLastCaptureThumbnail();
	}

	/**
	 * Shows a small picture of lastCaptureFile as the thumbnail, made as the controller makes the
	 * capture thumbnails, with the thumbnail icon over it only for a video, as after a capture.
	 * Without a file, or when no picture can be made from it, both are hidden.
	 */
	private void showLastCaptureThumbnail() {
		// The bitmap is decoded on the calling thread and only the view update is posted to the UI
		// thread.
		final File file = this.lastCaptureFile;
		final boolean isVideo = file != null && file.getName().toLowerCase(Locale.US).endsWith(".mp4");
		Bitmap bitmap = null;
		if (isVideo) {
			bitmap = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
		} else if (file != null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A sample size of 8 keeps one pixel in eight along each side, so a 4000 × 3000 photo
			// loads as 500 × 375.
			options.inSampleSize = 8;
			bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		}
		final Bitmap thumbnailBitmap = bitmap;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (thumbnailBitmap == null) {
					ShootActivity.this.thumbnail.setVisibility(View.INVISIBLE);
					ShootActivity.this.thumbnailIcon.setVisibility(View.GONE);
					return;
				}
				ShootActivity.this.thumbnail.setImageBitmap(thumbnailBitmap);
				ShootActivity.this.rotateView(ShootActivity.this.thumbnail, true);
				ShootActivity.updateThumbnailScaling(ShootActivity.this, true);
				ShootActivity.this.thumbnail.setVisibility(View.VISIBLE);
				ShootActivity.this.thumbnailIcon.setVisibility(isVideo ? View.VISIBLE : View.GONE);
			}
		});
	}

	/**
	 * Opens the capture review panel. It hides itself after a while through hideCaptureReviewRunnable on the
	 * background handler, unless a touch on it cancels that.
	 */
	private void showCaptureReview() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ShootActivity.this.captureReview.setVisibility(View.VISIBLE);
			}
		});
		// Any earlier hide is cancelled, so each capture restarts the 3 s countdown; without
		// backgroundHandler the panel stays until closed.
		if (this.backgroundHandler != null) {
			this.backgroundHandler.removeCallbacks(this.hideCaptureReviewRunnable);
			this.backgroundHandler.postDelayed(this.hideCaptureReviewRunnable, 3000L);
		}
	}

	/**
	 * Shows the full-size capture in the capture review panel.
	 */
	private void showFullSizeImage(final Bitmap image) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((ImageView) ShootActivity.this.captureReview.findViewById(R.id.capture_review_image)).setImageBitmap(image);
			}
		});
	}

    /**
     * Removing before posting keeps at most one pending refresh of the last capture, so bursts of
     * calls collapse into one run.
     */
    private void scheduleUpdate() {
        if (this.backgroundHandler != null) {
            this.backgroundHandler.removeCallbacks(this.lastCaptureRunnable);
            this.backgroundHandler.post(this.lastCaptureRunnable);
        }
    }

    /**
     * On the front camera a torch override means lighting the scene with the screen, so the
     * display mode and grid are switched here; the aim rings are refreshed either way.
     */
    private void applyFlashOverride() {
        if (this.overrides.hasOverride("flash")) {
            if (getString(R.string.override_flash_torch).equals(this.overrides.getValue("flash"))) {
                if (!CameraController.isRearFacing()) {
                    applyDisplayMode(true);
                    updateGridOverlay(false);
                }
            }
        }
        updateAimRings(true);
    }

    /**
     * Setting the flag before setHistogramVisible keeps the hide out of the histogram preference,
     * so endHistogramUpdate can restore the user's choice; a second call while suspended does
     * nothing.
     */
    static void beginHistogramUpdate(ShootActivity activity) {
        if (!histogramSuspended) {
            histogramSuspended = true;
            if (activity.preferences.getBoolean("histogram", false)) {
                activity.setHistogramVisible(false, false);
            }
        }
    }

    /**
     * Opens the camera with the saved camera ID and video mode once the controller and preview
     * texture both exist. Returns true only when open did not throw; a failure shows the error
     * dialog, and missing preconditions are only logged.
     */
    private boolean openCamera() {
        String failureMessage = "";
        if (this.cameraController != null && this.textureView.isAvailable()) {
            try {
                this.cameraController.open(this.preferences.getString("cameraid", null), this.preferences.getBoolean("videomode", false), this.textureView.getSurfaceTexture(), this.cameraListener);
                return true;
            } catch (ShootException e) {
                showConnectionError(new RuntimeException("Error connecting to camera " + this.preferences.getString("cameraid", null), e));
            }
        } else {
            if (this.cameraController == null) {
                failureMessage = "as camera controller is null";
            } else if (!this.textureView.isAvailable()) {
                failureMessage = "as camera preview texture is not available";
            }
            Log.w("ShootActivity", "Won't connect to camera " + this.preferences.getString("cameraid", null) + " " + failureMessage);
        }
        return false;
    }

    /**
     * Moves metering back to the centre and releases the focus, exposure and white balance locks;
     * false if there is no controller or a release throws.
     */
    private boolean restartCamera() {
        if (this.cameraController != null) {
            clearMeteringHotSpot();
            try {
                this.cameraController.unlockAutoFocus();
                this.cameraController.unlockAutoExposure();
                this.cameraController.unlockAutoWhiteBalance();
                return true;
            } catch (ShootException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * The flag is cleared before setHistogramVisible, so the shown state is written back to the
     * preference and the histogram loop restarts.
     */
    private void endHistogramUpdate() {
        if (histogramSuspended) {
            histogramSuspended = false;
            if (this.preferences.getBoolean("histogram", false)) {
                setHistogramVisible(true, false);
            }
        }
    }

    /**
     * Returns the aim ring's centre as a fraction of the preview, or the centre when the ring is
     * hidden. Worked example: a preview at x 100 and 1000 wide with a 100 wide ring at x 550 gives
     * (550 + 50 - 100) / 1000 = 0.5.
     */
    final PointF getFocusPoint() {
        if (this.aimView.getVisibility() == View.VISIBLE) {
            return new PointF((this.aimView.getX() + this.aimView.getWidth() / 2 - this.textureView.getX()) / this.textureView.getWidth(), (this.aimView.getY() + this.aimView.getHeight() / 2 - this.textureView.getY()) / this.textureView.getHeight());
        }
        return new PointF(0.5f, 0.5f);
    }

    /**
     * Resets metering to the default centre spot and hides the aim ring; without region support
     * only the ring is hidden.
     */
    private void clearMeteringHotSpot() {
        CameraController controller = this.cameraController;
        if (CameraController.supportsMeteringRegions()) {
            // Worked example: a 4000 × 3000 active array gives a region at x 1000, y 750, 2000 ×
            // 1500, at the maximum weight of 1000; unsupported regions are passed as null.
            Rect rect = CameraController.getActiveArraySize();
            // Regions covering the central half of the sensor
            MeteringRectangle afRegion = CameraController.getMaxAfRegions() == 0 ? null
                    : new MeteringRectangle(rect.width() / 4, rect.height() / 4, rect.width() / 2,
                    rect.height() / 2, 1000);
            MeteringRectangle aeRegion = CameraController.getMaxAeRegions() == 0 ? null
                    : new MeteringRectangle(rect.width() / 4, rect.height() / 4, rect.width() / 2,
                    rect.height() / 2, 1000);
            MeteringRectangle awbRegion = CameraController.getMaxAwbRegions() == 0 ? null
                    : new MeteringRectangle(rect.width() / 4, rect.height() / 4, rect.width() / 2,
                    rect.height() / 2, 1000);
            // The request builder is changed and the repeating request reissued under sessionLock,
            // the same lock setFocusAt takes.
            synchronized (controller.sessionLock) {
                CameraController.setMeteringRegions(controller.requestBuilder, afRegion, aeRegion, awbRegion);
                controller.updateRepeatingRequest();
            }
        }
        runOnUiThread(new Runnable() {
            public final void run() {
                ShootActivity.this.aimView.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Refreshes the camera menu: switch items show the camera or mode they switch to, and each
     * item is enabled only when the camera supports it and no conflicting override or recording
     * forbids it.
     */
    private void updateOverrideUi() {
        if (CameraController.hasMultipleCameras()) {
            LinearLayout cameraView = (LinearLayout) findViewById(R.id.override_switch_camera);
            ((ImageView) cameraView.getChildAt(0)).setImageResource(CameraController.isRearFacing() ? R.drawable.ic_camera_front_variant : R.drawable.ic_camera_rear_variant);
            ((TextView) cameraView.getChildAt(1)).setText(CameraController.isRearFacing() ? R.string.override_switch_camera_front : R.string.override_switch_camera_rear);
        }
        if (CameraController.supportsVideo()) {
            LinearLayout modeView = (LinearLayout) findViewById(R.id.override_switch_mode);
            ((ImageView) modeView.getChildAt(0)).setImageResource(CameraController.isVideoMode() ? R.drawable.ic_switch_mode_camera : R.drawable.ic_switch_mode_video);
            ((TextView) modeView.getChildAt(1)).setText(CameraController.isVideoMode() ? R.string.override_switch_mode_photo : R.string.override_switch_mode_video);
        }
        rotateView(findViewById(R.id.camera_menu_content), true);
        boolean isVideoMode = CameraController.isVideoMode();
        boolean isRecordingVideo = CameraController.isRecordingVideo();
        setMenuItemEnabled(R.id.override_switch_camera, CameraController.hasMultipleCameras() && !isRecordingVideo);
        // Flash is always offered on the front camera, where torch means the screen light; on the
        // rear camera it needs a flash unit and, in video mode, flash support.
        setMenuItemEnabled(R.id.override_flash, !CameraController.isRearFacing() || CameraController.hasFlash() && (!isVideoMode || CameraController.supportsFlash()));
        setMenuItemEnabled(R.id.override_focus, CameraController.supportsManualFocus());
        setMenuItemEnabled(R.id.override_white_balance, CameraController.hasMultipleAwbModes());
        setMenuItemEnabled(R.id.override_switch_mode, CameraController.supportsVideo() && !isRecordingVideo);
        setMenuItemEnabled(R.id.override_timer, !this.overrides.hasOverride("burst") && !isVideoMode);
        // Burst is blocked by capture-intent mode, a secure capture intent, video mode, forced flash
        // or an active timer. Timer is likewise blocked by burst, so the two are never enabled
        // together.
        setMenuItemEnabled(R.id.override_burst, !captureIntentMode && !externalCapture && !isVideoMode && !(this.overrides.hasOverride("flash") && this.overrides.getValue("flash").equals(getString(R.string.override_flash_on))) && !this.overrides.hasOverride("timer"));
        // Output options need edge-off or RAW support and photo mode; exposure compensation is off
        // while a manual shutter speed or ISO is set.
        setMenuItemEnabled(R.id.override_output, (CameraController.supportsEdgeOffMode() || CameraController.supportsRaw()) && !isVideoMode);
        setMenuItemEnabled(R.id.override_exposure_compensation, CameraController.hasExposureCompensation() && !this.overrides.hasOverride("shutterspeed") && !this.overrides.hasOverride("iso"));
        setMenuItemEnabled(R.id.override_shutter_speed, CameraController.supportsManualSensor() && !isVideoMode);
        setMenuItemEnabled(R.id.override_iso, CameraController.supportsManualSensor() && !isVideoMode);
        setMenuItemEnabled(R.id.override_clear_all, this.overrides.hasOverrides());
        setMenuItemEnabled(R.id.override_load_preset, this.presets.presets.size() > 0);
        setMenuItemEnabled(R.id.override_save_preset, this.overrides.hasOverrides());
    }

    /**
     * Menu state 1 means the menu is open. Any other value counts as closed.
     */
    private static boolean isMenuOpen() {
        return menuState == 1;
    }

    /**
     * overrideDetailsLayout is nulled only after the collapse animation ends, so the null check also skips
     * a second hide while one is running.
     */
    private void hideOverrideDetails() {
        overrideDetailsShown = false;
        runOnUiThread(new Runnable() {
            public final void run() {
                if (ShootActivity.this.overrideDetailsLayout != null) {
                    ShootActivity.this.overrideDetailsLayout.animate().scaleX(0.0f).setInterpolator(new DecelerateInterpolator()).setDuration(100).setStartDelay(0).withEndAction(new Runnable() {
                        public final void run() {
                            ShootActivity.this.overrideDetailsLayout.removeAllViews();
                            ShootActivity.this.overrideDetailsLayout = null;
                        }
                    }).start();
                }
            }
        });
    }

    /**
     * Starts an asynchronous licence check with a server-managed policy built from SALT, the
     * package name and the text "android_id"; results arrive in LicenseCallback. The checker is
     * kept so onDestroy can release it.
     */
    static void startLicenseCheck(ShootActivity activity) {
        activity.licenseChecker = new LicenseChecker(activity,
                new ServerManagedPolicy(activity, new AESObfuscator(SALT, activity.getPackageName(), "android_id")),
                "REPLACE_WITH_LICENSE_PUBLIC_KEY");
        activity.licenseChecker.checkAccess(activity.new LicenseCallback());
    }

    /**
     * Reloads overrides for the current state. The key joins mode, camera
     * id and stealth flag, e.g. "overridesphoto" + "0" + "stealthmode". It is skipped during
     * capture-intent mode or a secure capture intent so those sessions don't swap settings
     * underneath.
     */
    private void reloadOverrides() {
        if (!captureIntentMode && !externalCapture) {
            runOnUiThread(new Runnable() {
                public final void run() {
                    ShootActivity.this.overrides.loadOverrides(new StringBuilder().append(CameraController.isVideoMode() ? "overridesvideo" : "overridesphoto").append(CameraController.getCameraId()).append(ShootActivity.stealthMode ? "stealthmode" : "").toString());
                    ShootActivity.this.overrideAdapter.notifyDataSetChanged();
                    ShootActivity.this.applyFlashOverride();
                }
            });
        }
    }

    /**
     * Removes each override key in turn with fromMenu false, so no removal snackbars appear; keys
     * that are not set are skipped by onOverrideChanged.
     */
    private void resetOverrides() {
        onOverrideChanged("flash", false);
        onOverrideChanged("focus", false);
        onOverrideChanged("whitebalance", false);
        onOverrideChanged("timer", false);
        onOverrideChanged("burst", false);
        onOverrideChanged("output", false);
        onOverrideChanged("exposurecompensation", false);
        onOverrideChanged("shutterspeed", false);
        onOverrideChanged("iso", false);
    }

    /**
     * Views are set to GONE only in the end action, so the fade stays visible. A missing menu
     * view is tolerated.
     */
    private void hideGalleryMenu() {
        final View view = findViewById(R.id.gallery_context_menu);
        if (view != null) {
            view.animate().alpha(0.0f).setInterpolator(new DecelerateInterpolator()).setDuration(200).setStartDelay(0).withEndAction(new Runnable() {
                public final void run() {
                    view.setVisibility(View.GONE);
                }
            }).start();
        }
        if (this.switchOverlay != null) {
            this.switchOverlay.animate().alpha(0.0f).setInterpolator(new AccelerateInterpolator()).setDuration(200).setStartDelay(0).withEndAction(new Runnable() {
                public final void run() {
                    ShootActivity.this.switchOverlay.setVisibility(View.GONE);
                }
            }).start();
        }
    }

    /**
     * The menu exists only after its stub has been inflated, so a missing view counts as hidden.
     */
    private boolean isGalleryMenuVisible() {
        View menu = findViewById(R.id.gallery_context_menu);
        return menu != null && menu.getVisibility() == View.VISIBLE;
    }

    /**
     * Clears the burst frame count when a burst starts; the return value is always 0.
     */
    static int resetBurstCount(ShootActivity activity) {
        activity.burstCount = 0;
        return 0;
    }

    private boolean isCaptureReviewVisible() {
        return this.captureReview.getVisibility() == View.VISIBLE;
    }

    /**
     * Sounds play only in normal mode; vibrate and silent modes both mute them.
     */
    final boolean isRingerModeNormal() {
        return AudioManager.RINGER_MODE_NORMAL == this.ringerMode;
    }

    /**
     * Publishes the camera state to the wearable as a /config data item: orientation plus one
     * feature state per control. Worked example: on the rear camera of a two-camera device, front
     * is FEATURE_AVAILABLE and rear FEATURE_ENABLED; with one camera, front becomes
     * FEATURE_DISABLED.
     */
    private void sendConfigToWear() {
        Log.d("ShootActivity", "Updating data item /config");
        PutDataMapRequest wearDataMapRequest = PutDataMapRequest.create("/config");
        DataMap wearDataMap = wearDataMapRequest.getDataMap();
        wearDataMap.putInt("orientation", orientation);
        wearDataMap.putInt("front", featureState(!CameraController.isRearFacing(), CameraController.hasMultipleCameras()));
        wearDataMap.putInt("rear", featureState(CameraController.isRearFacing(), CameraController.hasMultipleCameras()));
        wearDataMap.putInt("photo", featureState(!CameraController.isVideoMode(), true));
        wearDataMap.putInt("video", featureState(CameraController.isVideoMode(), CameraController.supportsVideo()));
        wearDataMap.putInt("video-rec", featureState(CameraController.isRecordingVideo(), CameraController.isVideoMode()));
        wearDataMap.putInt("flash-auto", featureState(this.cameraController.isFlashAutoEnabled(), CameraController.hasFlash()));
        wearDataMap.putInt("flash-on", featureState(this.cameraController.isFlashForced(), CameraController.hasFlash()));
        wearDataMap.putInt("flash-off", featureState(this.cameraController.isFlashDisabled(), CameraController.hasFlash()));
        // Timer and burst exclude each other here as in the menu: each is available only in photo
        // mode while the other is unset.
        wearDataMap.putInt("timer", featureState(this.overrides.hasOverride("timer"), !CameraController.isVideoMode() && !this.overrides.hasOverride("burst")));
        wearDataMap.putInt("burst", featureState(this.overrides.hasOverride("burst"), !CameraController.isVideoMode() && !this.overrides.hasOverride("timer")));
        PutDataRequest request = wearDataMapRequest.asPutDataRequest();
        // Urgent requests ask for immediate delivery rather than batched syncing.
        request.setUrgent();
        Wearable.DataApi.putDataItem(this.apiClient, request);
    }

    /**
     * Alpha and scale are set to zero before the view becomes visible, so it grows from
     * nothing instead of flashing at full size.
     */
    static void showGalleryMenu(ShootActivity activity) {
        activity.switchOverlay.setAlpha(0.0F);
        activity.switchOverlay.setVisibility(View.VISIBLE);
        activity.switchOverlay.animate().alpha(1.0F).setInterpolator(new AccelerateInterpolator()).setDuration(200L)
                .setStartDelay(0L).start();
        View view = activity.findViewById(R.id.gallery_context_menu);
        // The menu turns to the device orientation only with the rotatingui preference; otherwise
        // it keeps its layout rotation.
        if (activity.preferences.getBoolean("rotatingui", true)) {
            view.setRotation(orientation);
        }
        view.setAlpha(0.0F);
        view.setScaleX(0.0F);
        view.setScaleY(0.0F);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1.0F).scaleX(1.0F).scaleY(1.0F).setInterpolator(new DecelerateInterpolator())
                .setDuration(200L).setStartDelay(0L).start();
    }

    /**
     * Moves the aim ring and the metering regions to a touch point given in preview pixels. It
     * only acts while backlightOn is false; otherwise the call does nothing.
     */
    private void setFocusAt(float x, float y, boolean autoFocus) {
        if (!backlightOn) {
            float halfSize = this.aimView.getWidth() / 2;
            int width = this.textureView.getWidth();
            int height = this.textureView.getHeight();
            // The touch point is clamped so the whole aim ring stays inside the preview. Worked
            // example: a 1000 wide preview with a 120 px ring keeps x between 60 and 940.
            if (x < halfSize) {
                x = halfSize;
            }
            if (x > width - halfSize) {
                x = width - halfSize;
            }
            if (y < halfSize) {
                y = halfSize;
            }
            if (y > height - halfSize) {
                y = height - halfSize;
            }
            this.aimView.setX((this.textureView.getX() + x) - this.aimView.getWidth() / 2);
            this.aimView.setY((this.textureView.getY() + y) - this.aimView.getHeight() / 2);
            this.aimView.setVisibility(View.VISIBLE);
            try {
                CameraController controller = this.cameraController;
                // The clamped point as a fraction of the preview is mapped onto the sensor's
                // active array.
                float relativeX = x / width;
                float relativeY = y / height;
                if (CameraController.supportsMeteringRegions()) {
                    Rect rect = CameraController.getActiveArraySize();
                    // Region sides are 120 and 240 times the display density, used as sensor
                    // pixels: at density 3.0 the focus square is 360 and the exposure and white
                    // balance squares 720.
                    int afSize = Math.round(120.0F * CameraController.displayDensity);
                    int aeSize = Math.round(240.0F * CameraController.displayDensity);
                    int awbSize = Math.round(240.0F * CameraController.displayDensity);
                    // Keep the region center inside the sensor area
                    int centerX = Math.round(rect.width() * relativeX);
                    // Clamping uses half the exposure size for all three regions. Worked example:
                    // on a 4000 wide array a touch at 2% maps to 80, which moves to 360 so the 720
                    // exposure square starts at 0.
                    if (centerX - aeSize / 2 < 0) {
                        centerX = aeSize / 2;
                    }
                    if (aeSize / 2 + centerX > rect.width() - 1) {
                        centerX = rect.width() - 1 - aeSize / 2;
                    }
                    int centerY = Math.round(rect.height() * relativeY);
                    if (centerY - aeSize / 2 < 0) {
                        centerY = aeSize / 2;
                    }
                    if (aeSize / 2 + centerY > rect.height() - 1) {
                        centerY = rect.height() - 1 - aeSize / 2;
                    }
                    MeteringRectangle afRegion = CameraController.getMaxAfRegions() == 0 ? null
                            : new MeteringRectangle(centerX - afSize / 2, centerY - afSize / 2, afSize, afSize, 1000);
                    MeteringRectangle aeRegion = CameraController.getMaxAeRegions() == 0 ? null
                            : new MeteringRectangle(centerX - aeSize / 2, centerY - aeSize / 2, aeSize, aeSize, 1000);
                    MeteringRectangle awbRegion = CameraController.getMaxAwbRegions() == 0 ? null
                            : new MeteringRectangle(centerX - awbSize / 2, centerY - awbSize / 2, awbSize, awbSize, 1000);
                    synchronized (controller.sessionLock) {
                        CameraController.setMeteringRegions(controller.requestBuilder, afRegion, aeRegion, awbRegion);
                        controller.updateRepeatingRequest();
                    }
                }
                // Focus is retriggered only when asked; dragging the aim ring moves the regions
                // without starting a focus scan.
                if (autoFocus) {
                    this.cameraController.refreshAutoFocus();
                }
            } catch (ShootException e) {
                e.printStackTrace();
                Log.e("ShootActivity", "Failed to set auto metering hot spot");
            }
        }
    }

  /**
   * Follows a two-finger drag: values between 0 and 1 move the hint overlay, camera icon and
   * shutter flip live, and exactly 1 performs the switch. The raw value goes into the shutter
   * button's tag, which onTouch reads on finger lift to choose between committing with 1 and
   * falling back with 0.
   */
  private void animateCameraSwitch(final float alpha, final boolean delay) {
    if (cameraController != null && CameraController.hasMultipleCameras()
        && CameraController.isConnected()) {
      shutterButton.setTag(alpha);
      // Values beyond ±1 are cut to their sign, so 1.3 becomes 1.
      final float targetAlpha = (Math.abs(alpha) > 1) ? Math.signum(alpha) : alpha;
      if (delay) {
        // The delayed branch animates back. A shutter rotated past 270 turns on to 270, jumps to
        // 90 and then moves to the target, continuing in one direction; otherwise it turns
        // straight to 180 × alpha.
        if (shutterButton.getRotationX() > 270) {
          final DecelerateInterpolator interpolator = new DecelerateInterpolator();
          shutterButton
              .animate()
              .rotationX(270)
              .setInterpolator(interpolator)
              .setStartDelay(0)
              .setDuration((int) (200 * targetAlpha))
              .withEndAction(
                  new Runnable() {
                    @Override
                    public void run() {
                      shutterButton.setRotationX(90);
                      shutterButton
                          .animate()
                          .rotationX(180 * targetAlpha)
                          .setInterpolator(interpolator)
                          .setStartDelay(0)
                          .setDuration(200)
                          .start();
                    }
                  })
              .start();
        } else {
          shutterButton
              .animate()
              .rotationX(180 * targetAlpha)
              .setInterpolator(new DecelerateInterpolator())
              .setStartDelay(0)
              .setDuration(200)
              .start();
        }
        switchOverlay
            .animate()
            .alpha(targetAlpha)
            .setInterpolator(new DecelerateInterpolator())
            .setStartDelay(0)
            .setDuration(500)
            .withEndAction(
                new Runnable() {
                  @Override
                  public void run() {
                    if (switchOverlay.getAlpha() == 0) switchOverlay.setVisibility(View.GONE);
                  }
                })
            .start();
        cameraIcon
            .animate()
            .alpha(targetAlpha)
            .setInterpolator(new DecelerateInterpolator())
            .setStartDelay(0)
            .setDuration(400)
            .withEndAction(
                new Runnable() {
                  @Override
                  public void run() {
                    if (cameraIcon.getAlpha() == 0) cameraIcon.setVisibility(View.GONE);
                  }
                })
            .start();
      } else {
        // Live drag: the shutter keeps its half-turn base, 0 or 180, and adds 180 × alpha. Worked
        // example: at rotation 0 and alpha 0.5 the button stands at 90, edge-on.
        shutterButton.setRotationX(
            (shutterButton.getRotationX() % 180 < 90 ? 0 : 180) + 180 * targetAlpha);
        switchOverlay.setVisibility((targetAlpha == 0) ? View.GONE : View.VISIBLE);
        switchOverlay.setAlpha(targetAlpha);
        cameraIcon.setVisibility((targetAlpha == 0) ? View.GONE : View.VISIBLE);
        cameraIcon.setAlpha(targetAlpha);
        // The hint shows the camera that a completed drag would switch to.
        if (targetAlpha > 0)
          cameraIcon.setImageResource(
              CameraController.isRearFacing()
                  ? R.drawable.ic_camera_front_variant
                  : R.drawable.ic_camera_rear_variant);
      }
      // Only a full drag switches. The hints fade 400 ms later, the exposure lock, metering spot,
      // screen light and pane are reset, and the override list is hidden until onPreviewReady
      // shows it again; a failed switch restores the list and reports it.
      if (targetAlpha == 1) {
        switchOverlay
            .animate()
            .alpha(0)
            .setInterpolator(new DecelerateInterpolator())
            .setStartDelay(400)
            .setDuration(500)
            .withEndAction(
                new Runnable() {
                  @Override
                  public void run() {
                    switchOverlay.setVisibility(View.GONE);
                  }
                })
            .start();
        cameraIcon
            .animate()
            .alpha(0)
            .setInterpolator(new DecelerateInterpolator())
            .setStartDelay(400)
            .setDuration(500)
            .withEndAction(
                new Runnable() {
                  @Override
                  public void run() {
                    cameraIcon.setVisibility(View.GONE);
                  }
                })
            .start();
        aeLocked = false;
        clearMeteringHotSpot();
        applyDisplayMode(false);
        hideOverrideDetails();
        overrideList.setAlpha(0);
        try {
          cameraController.switchCamera();
        } catch (ShootException ex) {
          Log.e("ShootActivity", "Unable to switch to " + (CameraController.isRearFacing() ? "rear" : "front") + " camera");
          overrideList.setAlpha(1);
          showSnackbar(R.string.override_switch_camera_error_snackbar);
        }
      }
    } else {
      // Each failed precondition is named in the log; nothing on screen changes.
      String reason = "";
      if (cameraController == null) {
        reason = "as camera controller is null";
      } else if (!CameraController.hasMultipleCameras()) {
        reason = "as there is no other camera";
      } else if (!CameraController.isConnected()) {
        reason = "as camera is not connected";
      }
      Log.w("ShootActivity", "Won't switch to other camera " + reason);
    }
  }

  /**
   * Sizes the panes and preview for the screen, sets the preview and overlay transforms for the
   * display rotation, flashes the switch overlay, redraws the grid, parks the menu and updates the
   * wearable. It runs when the surface appears or changes size and when the screen light changes.
   */
  private void layoutPreview(int previewWidth, int previewHeight) {
    final int rotation = getWindowManager().getDefaultDisplay().getRotation();
    if(textureView != null) {
      RelativeLayout.LayoutParams overridesPaneParams = (RelativeLayout.LayoutParams) overridesPane.getLayoutParams();
      RelativeLayout.LayoutParams textureViewParams = (RelativeLayout.LayoutParams) textureView.getLayoutParams();
      Point screenRealSize = new Point();
      getWindowManager().getDefaultDisplay().getRealSize(screenRealSize);
      // The overrides pane takes the screen width left after the details pane and a 4:3 preview of
      // full screen height, but no less than its minimum. Worked example: a 2560 × 1440 screen
      // with a 300 px details pane leaves 2560 - 300 - 1920 = 340.
      int fixedWidth = screenRealSize.x - findViewById(R.id.details_pane).getWidth() - (screenRealSize.y * 4/3);
      int minWidth = (int) getResources().getDimension(R.dimen.overrides_pane_min_width);
      overridesPaneParams.width = fixedWidth > minWidth ? fixedWidth : minWidth;

      // Previews wider than 3:2, such as 16:9 at about 1.78, drop their anchors to the two panes;
      // narrower ones are placed between them.
      if(textureView.getAspectRatio() > (3.0f/2.0f)) {
        textureViewParams.addRule(RelativeLayout.END_OF, -1);
        textureViewParams.addRule(RelativeLayout.START_OF, -1);
        Log.i("ShootActivity", "Configured wide preview mode");
      } else {
        textureViewParams.addRule(RelativeLayout.END_OF, R.id.overrides_pane);
        textureViewParams.addRule(RelativeLayout.START_OF, R.id.details_pane);
        Log.i("ShootActivity", "Configured normal preview mode");
      }
      textureView.setLayoutParams(textureViewParams);

      // The overlay is made visible at alpha 0 before the fade chain below, which ends by hiding
      // it.
      switchOverlay.setAlpha(0);
      switchOverlay.setVisibility(View.VISIBLE);
      // A 10 ms step to alpha 0.01 starts the chain. The overlay then fades in over 250 ms after
      // 100 ms, and fades out over 1000 ms after a further 100 ms; faded out, it leaves the
      // screen so that it takes no touches meant for the preview.
      switchOverlay
          .animate()
          .alpha(0.01f)
          .setInterpolator(new AccelerateInterpolator())
          .setDuration(10)
          .setStartDelay(0)
          .withEndAction(new Runnable() {
            @Override
            public void run() {
              switchOverlay.animate()
                  .alpha(1.0f)
                  .setInterpolator(new DecelerateInterpolator())
                  .setStartDelay(100)
                  .setDuration(250)
                  .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                      switchOverlay.animate()
                          .alpha(0.0f)
                          .setInterpolator(new DecelerateInterpolator())
                          .setStartDelay(100)
                          .setDuration(1000)
                          .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                              if (switchOverlay.getAlpha() == 0) switchOverlay.setVisibility(View.GONE);
                            }
                          })
                          .start();
                    }
                  })
                  .start();
            }
          })
          .start();


      // While the screen backlight is on the preview is drawn at a quarter of the fill scale;
      // otherwise it fills the view.
      final float minZoom = backlightOn ? 0.25f : 1.0f;
      Matrix matrix = new Matrix();
      // ROTATION_90 and ROTATION_270 are the display rotations where the buffer axes
      // are swapped against the view. With no rotation the identity matrix is kept.
      if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
        // The buffer rectangle is mapped onto the view with width and height swapped and centred
        // on the buffer centre, then scaled to cover the view and rotated.
        RectF textureRectF = new RectF(0, 0, previewWidth, previewHeight);
        float centerX = textureRectF.centerX();
        float centerY = textureRectF.centerY();
        RectF previewRectF =
            new RectF(0, 0, textureView.getHeight(), textureView.getWidth());
        previewRectF.offset(centerX - previewRectF.centerX(), centerY - previewRectF.centerY());
        matrix.setRectToRect(textureRectF, previewRectF, Matrix.ScaleToFit.FILL);
        // Worked example: a 1440 × 1080 buffer in a 1440 × 1080 view gives a scale of max(1, 1) =
        // 1, or 0.25 with the screen light on.
        float scale =
            Math.max(
                    (float) previewWidth / textureView.getWidth(),
                    (float) previewHeight / textureView.getHeight())
                * minZoom;
        matrix.postScale(scale, scale, centerX, centerY);
        // ROTATION_90 gives (360 - 90) % 360 = 270 degrees and ROTATION_270 gives 90, turning the
        // image against the display.
        matrix.postRotate((360 - 90 * rotation) % 360, centerX, centerY);
      }
      textureView.setTransform(matrix);
      // Stored for the wearable preview, which derives the frame height from it.
      aspectRatio = (float) textureView.getWidth() / textureView.getHeight();
      matrix = new Matrix();
      // The clipping overlay bitmap from updateHistogram is one eighth of the view in each
      // dimension, so this matrix maps that size back onto the full view.
      float originalWidth = textureView.getWidth() / 8.0f;
      float originalHeight = textureView.getHeight() / 8.0f;
      float scaledWidth = textureView.getWidth();
      float scaledHeight = textureView.getHeight();
      matrix.setRectToRect(
          new RectF(0, 0, originalWidth, originalHeight),
          new RectF(0, 0, scaledWidth, scaledHeight),
          Matrix.ScaleToFit.FILL);
      if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
        // On sideways rotations the overlay gets the same zoom, axis swap and rotation as the
        // preview, so the warnings line up with the image.
        matrix.postScale(
            minZoom * originalHeight / originalWidth,
            minZoom * originalWidth / originalHeight,
            scaledWidth / 2,
            scaledHeight / 2);
        matrix.postRotate((360 - 90 * rotation) % 360, scaledWidth / 2, scaledHeight / 2);
      }
      cameraOverlay.setImageMatrix(matrix);
      // The grid bitmap depends on the view size, so it is rebuilt after every layout.
      updateGridOverlay(!backlightOn && preferences.getBoolean("previewgrid", false));

      // With menuState 1 the menu stays in place; with 0 it is moved left by its own left edge
      // plus its width, which takes it fully off screen.
      cameraMenu.setTranslationX(-(cameraMenu.getLeft() + cameraMenu.getWidth()) * (1-menuState));

      // Orientation and layout feed the wearable's /config item, so it is republished after each
      // layout.
      sendConfigToWear();
    }
  }


  /**
   * Turns a menu item or slider value into an override and adds it to the list. A snackbar appears
   * only when the key is first set. Flash on and timer are refused while burst is set, burst while
   * timer is set, and exposure compensation while shutter speed or ISO is set; unknown IDs are
   * logged and change nothing.
   */
  private void addOverride(final int menuItem, final Object value) {
    boolean initialOverride = false;
    OverrideManager.Override newOverride = null;
    switch (menuItem) {
      case R.id.override_flash_off:
        if (!overrides.hasOverride("flash"))
          showSnackbar(R.string.override_flash_add_snackbar);
        newOverride =
            new OverrideManager.Override("flash", getString(R.string.override_flash_off));
        break;
      case R.id.override_flash_on:
        if (!overrides.hasOverride("burst")) {
          if (!overrides.hasOverride("flash"))
            showSnackbar(R.string.override_flash_add_snackbar);
          newOverride =
              new OverrideManager.Override("flash", getString(R.string.override_flash_on));
        }
        break;
      case R.id.override_flash_torch:
        if (!overrides.hasOverride("flash"))
          showSnackbar(R.string.override_flash_add_snackbar);
        // On the front camera the torch override lights the scene with the screen straight away.
        if (!CameraController.isRearFacing()) {
          applyDisplayMode(true);
          updateGridOverlay(false);
        }
        newOverride =
            new OverrideManager.Override("flash", getString(R.string.override_flash_torch));
        break;
      case R.id.override_focus:
        // initialOverride makes updateAimRings swap in the manual ring and pulse it only on the
        // first focus override, not on every slider move.
        if (!overrides.hasOverride("focus")) {
          initialOverride = true;
          showSnackbar(R.string.override_focus_add_snackbar);
        }
        newOverride =
            new OverrideManager.Override("focus", value.toString());
        break;
      case R.id.override_shutter_speed:
        newOverride =
            new OverrideManager.Override("shutterspeed", value.toString());
        break;
      case R.id.override_iso:
        newOverride = new OverrideManager.Override("iso", value.toString());
        break;
      case R.id.override_white_balance:
        if (!overrides.hasOverride("whitebalance"))
          showSnackbar(R.string.override_white_balance_add_snackbar);
        newOverride =
            new OverrideManager.Override("whitebalance", value.toString());
        break;
      case R.id.override_timer:
        if (!overrides.hasOverride("burst")) {
          if (!overrides.hasOverride("timer"))
            showSnackbar(R.string.override_timer_add_snackbar);
          newOverride =
              new OverrideManager.Override("timer", value.toString());
        }
        break;
      case R.id.override_burst_on:
        if (!overrides.hasOverride("timer")) {
          if (!overrides.hasOverride("burst"))
            showSnackbar(R.string.override_burst_add_snackbar);
          newOverride =
              new OverrideManager.Override(
                  "burst", getString(R.string.override_burst));
        }
        break;
      case R.id.override_exposure_compensation:
        if (!overrides.hasOverride("shutterspeed") && !overrides.hasOverride("iso"))
        {
          if (!exposureCompensationActive
              && !overrides.hasOverride("exposurecompensation"))
            showSnackbar(R.string.override_exposure_compensation_add_snackbar);
          newOverride =
              new OverrideManager.Override("exposurecompensation", value.toString());
        }
        break;
      case R.id.override_output_low_processing_on:
        if (!overrides.hasOverride("output"))
          showSnackbar(R.string.override_output_low_processing_on_snackbar);
        newOverride =
            new OverrideManager.Override("output", getString(R.string.override_output_low_processing_on));
        break;
      case R.id.override_output_raw_on:
        if (!overrides.hasOverride("output"))
          showSnackbar(R.string.override_output_raw_on_snackbar);
        newOverride =
            new OverrideManager.Override("output", getString(R.string.override_output_raw_on));
        break;
      default:
        Log.w(
            "ShootActivity", "Not adding unknown override '" + getResources().getResourceName(menuItem) + "'");
    }
    final OverrideManager.Override override = newOverride;
    // Nothing to add when the override is blocked by another one or unknown
    if (override == null) return;
    // The list change runs on the UI thread, while the ring and wearable updates below follow at
    // once on the calling thread.
    runOnUiThread(
        new Runnable() {
          @Override
          public void run() {
            // Output modes replace each other: the existing output row is removed first, so RAW
            // and low processing are not both listed.
            if ("output".equals(override.key)) overrideAdapter.removeOverride("output");
            overrideAdapter.addOverride(override);
          }
        });
    // Keys that change focus or exposure also refresh the aim rings.
    if ("focus".equals(newOverride.key)
        || "exposurecompensation".equals(newOverride.key)
        || "shutterspeed".equals(newOverride.key)
        || "iso".equals(newOverride.key)) updateAimRings(initialOverride);

    sendConfigToWear();
  }

  /**
   * Disabled items lose clicks and background and drop to 30% alpha; enabling restores the
   * standard item background.
   */
  private void setMenuItemEnabled(int menuItem, boolean enabled) {
    View item = findViewById(menuItem);
    item.setClickable(enabled);
    item.setBackgroundResource(
        enabled ? R.drawable.btn_menu_item_bg : 0);
    item.setAlpha(enabled ? 1.0f : 0.3f);
  }

  /**
   * Sets clickability on the group itself and fades its children to 30% when disabled; the
   * children's own click state is left as it is.
   */
  private void setMenuGroupEnabled(int menuGroup, boolean enabled) {
    ViewGroup group = (ViewGroup) findViewById(menuGroup);
    group.setClickable(enabled);
    for (int i = 0; i < group.getChildCount(); i++) {
      group.getChildAt(i).setAlpha(enabled ? 1.0f : 0.3f);
    }
  }

  /**
   * mediaSound 1 is the shutter sound, 2 the record sound, anything else silent. With animate, the
   * exposure frame blinks and the same mediaSound goes to cameraController.playSound on the
   * background thread. Vibration lasts 50 ms.
   */
  private void playFeedback(final int mediaSound, boolean vibrate, final boolean animate) {
    // Silent ringer mode suppresses vibration only. Sound is governed by the ringer mode, the
    // disablesound preference and stealth mode.
    boolean silentMode = ringerMode == AudioManager.RINGER_MODE_SILENT;
    if (isRingerModeNormal()
        && !preferences.getBoolean("disablesound", false)
        && !stealthMode) {
      switch (mediaSound) {
        case 1:
          soundPool.play(shutterSoundId, 1f, 1f, 0, 0, 1f);
          break;
        case 2:
          soundPool.play(recordSoundId, 1f, 1f, 0, 0, 1f);
          break;
        default:
          break;
      }
    }
    if (animate) {
      runOnUiThread(
          new Runnable() {
            @Override
            public void run() {
              exposureBlinkAnimator.start();
            }
          });
      backgroundHandler.post(
          new Runnable() {
            @Override
            public void run() {
              cameraController.playSound(mediaSound);
            }
          });
    }
    if (vibrate
        && !silentMode
        && !preferences.getBoolean("disablevibration", false)
        && !stealthMode) {
      vibrator.vibrate(50);
    }
  }

  /**
   * Turns a view to the current orientation, or to 0 without rotatingui, by the shorter way.
   * Worked example: from 270 to 0 the raw delta is -270, larger than 180, so it becomes +90 and
   * the view ends at 360, which looks the same.
   */
  private void rotateView(View view, boolean instant) {
    if (view != null) {
      float delta =
          -view.getRotation()
              + (preferences.getBoolean("rotatingui", true)
                  ? orientation
                  : 0);
      if (Math.abs(delta) > 180) {
        delta = -Math.signum(delta) * (360 - Math.abs(delta));
      }
      view.animate()
          .rotationBy(delta)
          .setInterpolator(new DecelerateInterpolator())
          .setDuration(instant ? 0 : 200)
          .setStartDelay(0)
          .start();
    } else {
      Log.w("ShootActivity", "Unable to update rotation of view");
    }
  }

  /**
   * Clears the saved per-camera photo and video overrides and the saved camera and mode so the
   * next start uses defaults, starts the wearable service, and shows a dialog that cannot be
   * cancelled. Its button throws the error again as an uncaught RuntimeException, which ends the
   * process with that error as cause.
   */
  private void showConnectionError(final Exception error) {
    if(preferences != null) {
      for(String cameraId : CameraController.getCameraIds()) {
        preferences.edit().remove("overridesphoto" + cameraId).apply();
        preferences.edit().remove("overridesvideo" + cameraId).apply();
      }
      preferences.edit().remove("cameraid").apply();
      preferences.edit().remove("videomode").apply();
      Log.i("ShootActivity", "Reset all override preferences");
    }
    Intent intent = new Intent(this, NotifyWearableService.class);
    startService(intent);
    new AlertDialog.Builder(this)
        .setIcon(R.drawable.ic_error)
        .setTitle(R.string.connection_error_dialog_title)
        .setMessage(R.string.connection_error_dialog_message)
        .setPositiveButton(
            R.string.connection_error_dialog_button,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                throw new RuntimeException(error);
              }
            })
        .setCancelable(false)
        .create()
        .show();
  }

    // Shows the details pane for the given override key
    private void showOverrideDetails(final String key) {
        // Does nothing if this key's pane is already open. Otherwise the pane is built on the UI
        // thread: a layout and delete button are chosen for the key, the pane is inflated or
        // refilled, the key's controls are wired to addOverride and set from current values, and
        // the pane grows in horizontally.
        if (key != null && !isOverrideVisible(key)) {
            overrideDetailsShown = true;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int layoutId = 0;
                    int deleteId = -1;

                    switch (key) {
                        case "flash":
                            layoutId = R.layout.override_details_flash;
                            // Flash and output get a delete button only when set; the other keys
                            // always have one, as opening their pane sets an override.
                            if (overrides.hasOverride(key)) {
                                deleteId = R.id.override_flash_delete;
                            }

                            break;
                        case "whitebalance":
                            layoutId = R.layout.override_details_white_balance;
                            deleteId = R.id.override_details_white_balance_delete;

                            break;
                        case "timer":
                            layoutId = R.layout.override_details_timer;
                            deleteId = R.id.override_details_timer_delete;

                            break;
                        case "exposurecompensation":
                            layoutId = R.layout.override_details_exposure_compensation;
                            deleteId = R.id.override_details_exposure_compensation_delete;

                            break;
                        case "shutterspeed":
                            layoutId = R.layout.override_details_shutter_speed;
                            deleteId = R.id.override_details_shutter_speed_delete;

                            break;
                        case "iso":
                            layoutId = R.layout.override_details_iso;
                            deleteId = R.id.override_details_iso_delete;

                            break;
                        case "focus":
                            layoutId = R.layout.override_details_focus;
                            deleteId = R.id.override_details_focus_delete;

                            break;
                        case "burst":
                            layoutId = R.layout.override_details_burst;
                            deleteId = R.id.override_burst_delete;

                            break;
                        case "output":
                            layoutId = R.layout.override_details_output;
                            if (overrides.hasOverride(key)) {
                                deleteId = R.id.override_output_delete;
                            }

                            break;
                        // Clear all is routed to addOverride and returns before any pane is
                        // inflated.
                        case "clearall":
                            addOverride(
                                    R.id.override_clear_all,
                                    null);
                            return;
                        default:
                            Log.w(
                                    "ShootActivity",
                                    "Unable to show override details for unknown key '"
                                            + key
                                            + "'");

                            return;
                    }

                    // The stub exists only until its first inflate; later calls find null and
                    // reuse the inflated layout, swapping its content for this key's layout.
                    ViewStub overrideDetails =
                            (ViewStub)findViewById(
                                    R.id.override_details_stub);

                    if (overrideDetails != null) {
                        overrideDetails.setLayoutResource(layoutId);
                        overrideDetails.inflate();
                        overrideDetailsLayout =
                                (ViewGroup)findViewById(
                                    R.id.override_details_layout);
                    } else {
                        overrideDetailsLayout =
                                (ViewGroup)findViewById(
                                        R.id.override_details_layout);

                        overrideDetailsLayout.removeAllViews();
                        overrideDetailsLayout.addView(
                                getLayoutInflater()
                                        .inflate(
                                                layoutId,
                                                null));
                    }

                    // The key is stored as the pane's tag, which isOverrideVisible and
                    // onOverrideListClick compare against.
                    overrideDetailsLayout.setTag(key);

                    boolean hasOverride = overrides.hasOverride(key);
                    String overrideValue = overrides.getValue(key);
                    final SeekBar seekBar =
                            (SeekBar)findViewById(
                                    R.id.override_details_seekbar);

                    switch (key) {
                        case "exposurecompensation":
                            View maxClick =
                                findViewById(
                                        R.id.override_details_seekbar_max);

                            maxClick.setOnClickListener(
                                    new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    seekBar.setProgress(
                                            seekBar.getMax());

                                    showSnackbar(
                                            R.string.override_exposure_compensation_max_snackbar);
                                }
                            });

                            View minClick =
                                findViewById(
                                        R.id.override_details_seekbar_min);

                            minClick.setOnClickListener(
                                    new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    seekBar.setProgress(0);

                                    showSnackbar(
                                            R.string.override_exposure_compensation_min_snackbar);
                                }
                            });

                            // The slider works in compensation steps. Worked example: a range of
                            // -6 to 6 steps, a 1/3 EV step and an override of 2/3 EV give 2 × 3 /
                            // (3 × 1) = 2 steps, so progress 2 - (-6) = 8 of a maximum 12; moving
                            // to 8 stores (8 - 6) × 1 / 3 = 2/3 again.
                            final Range<Integer> range =
                                    cameraController
                                            .getExposureCompensationRange();

                            final Rational rational =
                                    cameraController
                                            .getExposureCompensationStep();

                            final Rational overrideRational = hasOverride
                                    ? Rational.parseRational(overrideValue)
                                    : new Rational(0, 1);

                            int progress = hasOverride
                                    ? (int)(overrideRational.getNumerator()
                                    * rational.getDenominator()
                                    / (overrideRational.getDenominator()
                                    * rational.getNumerator())
                                    - range.getLower())
                                    : 0;

                            seekBar.setMax(
                                    range.getUpper()
                                            - range.getLower());

                            seekBar.setOnSeekBarChangeListener(
                                    new SeekBar.OnSeekBarChangeListener() {
                                @Override
                                public void onProgressChanged(
                                        SeekBar seekBar,
                                        int progress,
                                        boolean fromUser) {
                                    addOverride(
                                            R.id.override_exposure_compensation,
                                            new Rational(
                                                    (progress
                                                        + range.getLower())
                                                            * rational.getNumerator(),
                                                    rational.getDenominator()));
                                }

                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {}

                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {}
                            });

                            // setProgress runs after the listener is attached, so a change of
                            // value stores an override. With none set the slider starts in the
                            // middle, 0 EV, stored as 0/1, which onExposureDetailsClick treats as
                            // removable.
                            seekBar.setProgress(hasOverride
                                    ? progress
                                    : seekBar.getMax() / 2);

                            break;
                        case "iso":
                            // The ISO slider indexes an ascending list of supported values rather
                            // than ISO itself.
                            final List<Integer> isoValues =
                                    getIsoValuesInRange(
                                            cameraController
                                                    .getSensitivityRange());

                            final Integer maxAnalogIso =
                                    cameraController
                                            .getMaxAnalogSensitivity();

                            View isoMaxClick =
                                    findViewById(
                                            R.id.override_details_seekbar_max);

                            isoMaxClick.setOnClickListener(
                                    new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Max first stops at the highest analog ISO when below it, and
                                    // the next press goes to the top. Worked example: with analog
                                    // 800 in a list ending at 3200, a press at 400 goes to 800 and
                                    // a press at 800 goes to 3200.
                                    if (maxAnalogIso != null
                                        && isoValues.get(
                                                seekBar.getProgress())
                                            < maxAnalogIso
                                        && isoValues.indexOf(
                                                maxAnalogIso)
                                            >= 0) {

                                        seekBar.setProgress(
                                                isoValues.indexOf(
                                                        maxAnalogIso));

                                        showSnackbar(
                                                R.string.override_iso_max_analog_snackbar);
                                    } else {
                                        seekBar.setProgress(seekBar.getMax());
                                        showSnackbar(R.string.override_iso_max_snackbar);
                                    }
                                }
                            });

                            View isoMinClick =
                                    findViewById(
                                            R.id.override_details_seekbar_min);

                            isoMinClick.setOnClickListener(
                                    new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Min likewise stops at ISO 100 before going to the lowest
                                    // value.
                                    if (isoValues.get(seekBar.getProgress()) > 100
                                            && isoValues.indexOf(100) >= 0) {
                                        seekBar.setProgress(
                                                isoValues.indexOf(100));

                                        showSnackbar(R.string.override_iso_base_snackbar);
                                    } else {
                                        seekBar.setProgress(0);
                                        showSnackbar(R.string.override_iso_min_snackbar);
                                    }
                                }
                            });

                            seekBar.setMax(
                                isoValues.size() - 1);

                            seekBar.setOnSeekBarChangeListener(
                                    new SeekBar.OnSeekBarChangeListener() {
                                @Override
                                public void onProgressChanged(
                                        SeekBar seekBar,
                                        int progress,
                                        boolean fromUser) {
                                    addOverride(
                                            R.id.override_iso,
                                            isoValues.get(progress));
                                }

                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {}

                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {}
                            });

                            // Opening the pane pins the current auto ISO, snapped to the list, as
                            // the override.
                            if (isoValue != null) {
                                final Integer supportedValue =
                                        nearestIso(isoValue);

                                if (supportedValue != null) {
                                    // indexOf returns -1 if the snapped value is not in isoValues;
                                    // this relies on nearestIso returning only listed
                                    // values.
                                    seekBar.setProgress(
                                            isoValues.indexOf(
                                                    supportedValue));

                                    addOverride(
                                            R.id.override_iso,
                                            supportedValue);
                                }
                            }

                            // The ring shows the locked image as soon as a manual ISO is set.
                            exposureRing.setImageDrawable(
                                    getDrawable(
                                            R.drawable.aim_exposure_ring_locked));

                            break;
                        case "shutterspeed":
                            View ssMaxClick =
                                    findViewById(
                                            R.id.override_details_seekbar_max);

                            ssMaxClick.setOnClickListener(
                                    new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    seekBar.setProgress(
                                            seekBar.getMax());

                                    showSnackbar(
                                            R.string.override_shutter_speed_max_snackbar);
                                }
                            });

                            View ssMinClick =
                                    findViewById(
                                            R.id.override_details_seekbar_min);

                            ssMinClick.setOnClickListener(
                                    new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    seekBar.setProgress(0);

                                    showSnackbar(
                                            R.string.override_shutter_speed_min_snackbar);
                                }
                            });

                            final Range<Long> ssRange =
                                    cameraController
                                            .getExposureTimeRange();

                            // The list is sorted ascending in nanoseconds, so progress 0 is the
                            // shortest time and Max the longest.
                            final List<Long> exposureValues =
                                    getShutterSpeedValues(ssRange);

                            seekBar.setMax(
                                    exposureValues.size() - 1);

                            seekBar.setOnSeekBarChangeListener(
                                    new SeekBar.OnSeekBarChangeListener() {
                                @Override
                                public void onProgressChanged(
                                        SeekBar seekBar,
                                        int progress,
                                        boolean fromUser) {
                                    addOverride(
                                            R.id.override_shutter_speed,
                                            exposureValues.get(progress));
                                }

                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {}

                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {}
                            });

                            // As with ISO, the current exposure time is snapped to the list and
                            // pinned as the override.
                            if (exposureTimeNs != null) {
                                final Long supportedValue =
                                        nearestShutterSpeed(exposureTimeNs);

                                if (supportedValue != null) {
                                    seekBar.setProgress(
                                            exposureValues.indexOf(
                                                    supportedValue));

                                    addOverride(
                                            R.id.override_shutter_speed,
                                            supportedValue);
                                }
                            }

                            exposureRing.setImageDrawable(
                                    getDrawable(
                                            R.drawable.aim_exposure_ring_locked));

                            break;
                        case "whitebalance":
                            View wbMaxClick =
                                    findViewById(
                                            R.id.override_details_seekbar_max);

                            wbMaxClick.setOnClickListener(
                                    new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    seekBar.setProgress(
                                            seekBar.getMax());

                                    showSnackbar(
                                            R.string.override_white_balance_max_snackbar);
                                }
                            });

                            View wbMinClick =
                                    findViewById(
                                            R.id.override_details_seekbar_min);

                            wbMinClick.setOnClickListener(
                                    new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    seekBar.setProgress(0);

                                    showSnackbar(
                                            R.string.override_white_balance_min_snackbar);
                                }
                            });

                            // The slider walks the camera's white balance modes in the order
                            // getAwbModes returns them.
                            final List<Integer> wb = new ArrayList<>();

                            // Off and auto are left out of the slider
                            for (int wbMode : cameraController
                                    .getAwbModes()) {

                                if (wbMode != CaptureRequest.CONTROL_AWB_MODE_OFF && wbMode != CaptureRequest.CONTROL_AWB_MODE_AUTO) {
                                    wb.add(wbMode);
                                }
                            }

                            seekBar.setMax(
                                    wb.size() - 1);

                            seekBar.setOnSeekBarChangeListener(
                                    new SeekBar.OnSeekBarChangeListener() {
                                @Override
                                public void onProgressChanged(
                                        SeekBar seekBar,
                                        int progress,
                                        boolean fromUser) {
                                    addOverride(
                                            R.id.override_white_balance,
                                            wb.get(progress));
                                }

                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {}

                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {}
                            });


                            // Without an override the middle mode is chosen: six modes give a
                            // maximum of 5 and (int)(5 / 2f) = 2. The chosen mode is stored at
                            // once, so opening the pane sets white balance.
                            int wbProgress = (int)(seekBar.getMax() / 2f);

                            // A stored override is the mode number as text, looked up in the
                            // filtered list.
                            seekBar.setProgress(hasOverride
                                ? wb.indexOf(
                                        Integer.parseInt(
                                                overrideValue
                                                    .toString()))
                                : wbProgress);

                            addOverride(
                                    R.id.override_white_balance,
                                    wb.get(hasOverride
                                            ? seekBar.getProgress()
                                            : wbProgress));

                            break;
                        case "timer":
                            View timerMaxClick =
                                    findViewById(
                                            R.id.override_details_seekbar_max);

                            timerMaxClick.setOnClickListener(
                                    new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    seekBar.setProgress(seekBar.getMax());
                                    showSnackbar(R.string.override_timer_max_snackbar);
                                }
                            });

                            View timerMinClick =
                                    findViewById(
                                            R.id.override_details_seekbar_min);

                            timerMinClick.setOnClickListener(
                                    new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    seekBar.setProgress(0);
                                    showSnackbar(R.string.override_timer_min_snackbar);
                                }
                            });

                            // Timer seconds are progress + 1, so 0 to 19 covers 1 to 20 s.
                            seekBar.setMax(19);
                            seekBar.setOnSeekBarChangeListener(
                                    new SeekBar.OnSeekBarChangeListener() {
                                @Override
                                public void onProgressChanged(
                                        SeekBar seekBar,
                                        int progress,
                                        boolean fromUser) {
                                    addOverride(
                                            R.id.override_timer,
                                            progress + 1);
                                }

                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {}

                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {}
                            });

                            // Without an override the timer starts at 3 s, progress 2, and the
                            // value is stored at once.
                            seekBar.setProgress(
                                    (hasOverride
                                        ? Integer.parseInt(
                                                overrideValue
                                                    .toString())
                                        : 3) - 1);

                            addOverride(
                                    R.id.override_timer,
                                    seekBar.getProgress() + 1);

                            break;
                        case "focus":
                            // Without a focus range no buttons or slider listener are wired.
                            if (focusRange != null) {
                                findViewById(
                                        R.id.override_details_seekbar_max)
                                            .setOnClickListener(
                                                new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // focusDistance holds the current focus value here (null until
                                    // the camera reports one). When it already equals the lower
                                    // end of focusRange, Max goes to the far end of the bar;
                                    // otherwise the first press sets the lower end, which the
                                    // snackbar calls hyperfocal.
                                    if (focusDistance != null && Math.abs(focusDistance - focusRange.getLower()) < 0.001f) {
                                        seekBar.setProgress(
                                                seekBar.getMax());

                                        showSnackbar(R.string.override_focus_max_snackbar);
                                    } else {
                                        seekBar.setProgress(
                                                seekBar.getMax()
                                                    - Math.round(
                                                            focusRange
                                                                .getLower()
                                                                * 1000));

                                        addOverride(
                                                R.id.override_focus,
                                                focusRange.getLower());

                                        showSnackbar(R.string.override_focus_hyperfocal_snackbar);
                                    }
                                }
                            });

                            findViewById(
                                    R.id.override_details_seekbar_min)
                                        .setOnClickListener(
                                                new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    seekBar.setProgress(0);
                                    showSnackbar(R.string.override_focus_min_snackbar);
                                }
                            });

                            // The focus slider is inverted: progress = maximum - distance × 1000.
                            // Worked example: an upper bound of 10 gives a maximum of 10000;
                            // progress 0 stores the upper bound, progress 10000 stores 0, and
                            // progress 7500 stores (10000 - 7500) / 1000 = 2.5.
                            seekBar.setMax(
                                    Math.round(
                                            focusRange.getUpper() * 1000));
                            seekBar.setOnSeekBarChangeListener(
                                    new SeekBar.OnSeekBarChangeListener() {
                                        @Override
                                        public void onProgressChanged(
                                                SeekBar seekBar,
                                                int progress,
                                                boolean fromUser) {
                                            if (progress == 0) {
                                                addOverride(
                                                        R.id.override_focus,
                                                        focusRange.getUpper());
                                            } else if (seekBar.getMax() == progress) {
                                                addOverride(
                                                        R.id.override_focus,
                                                        0f);
                                            } else {
                                                addOverride(
                                                        R.id.override_focus,
                                                        (float)(seekBar.getMax() - progress)
                                                            / 1000);
                                            }
                                        }

                                        @Override
                                        public void onStartTrackingTouch(SeekBar seekBar) {}

                                        @Override
                                        public void onStopTrackingTouch(SeekBar seekBar) {}
                                    });
                                }

                                // Opening the pane pins the last reported focus distance as a
                                // manual override at the matching slider position.
                                if (focusDistance != null) {
                                    seekBar.setProgress(
                                            seekBar.getMax()
                                                    - Math.round(
                                                            focusDistance * 1000));

                                    addOverride(
                                            R.id.override_focus,
                                            focusDistance);
                                }

                            break;
                        case "output":
                            // Each output choice is enabled only if the camera supports it, and
                            // the active one gets the highlighted background.
                            setMenuItemEnabled(
                                    R.id.override_output_low_processing_on,
                                    cameraController.supportsEdgeOffMode());

                            setMenuItemEnabled(
                                    R.id.override_output_raw_on,
                                    cameraController.supportsRaw());

                            if (overrides.hasOverride(key)) {
                                String mode =
                                        overrides
                                                .getValue(key);

                                if (mode.equals(
                                        getString(
                                                R.string.override_output_low_processing_on))) {

                                    findViewById(
                                            R.id.override_output_low_processing_on)
                                                .setBackgroundResource(
                                                        R.drawable.override_details_item_active_bg);
                                } else if (mode.equals(
                                        getString(
                                                R.string.override_output_raw_on))) {

                                    findViewById(
                                            R.id.override_output_raw_on)
                                                .setBackgroundResource(
                                                        R.drawable.override_details_item_active_bg);
                                }
                            }

                            break;
                        case "burst":
                            // Burst has one choice, always enabled and highlighted when set.
                            setMenuItemEnabled(
                                    R.id.override_burst_on,
                                    true);

                            if (overrides.hasOverride(key)) {
                                String burstMode =
                                        overrides
                                                .getValue(key);

                                if (burstMode.equals(getString(R.string.override_burst))) {
                                    findViewById(
                                            R.id.override_burst_on)
                                                .setBackgroundResource(
                                                        R.drawable.override_details_item_active_bg);
                                }
                            }

                            break;
                        case "flash":
                            // Flash on and off need the rear camera in photo mode, and on also
                            // needs burst unset. Torch is always offered on the front camera,
                            // where it means the screen light, and on the rear needs flash support
                            // and no burst.
                            boolean disableFlashForVideo = CameraController.isVideoMode();

                            setMenuItemEnabled(
                                    R.id.override_flash_on,
                                    CameraController.isRearFacing()
                                        && !overrides.hasOverride("burst")
                                        && !disableFlashForVideo);

                            setMenuItemEnabled(
                                    R.id.override_flash_off,
                                    CameraController.isRearFacing()
                                        && !disableFlashForVideo);

                            setMenuItemEnabled(
                                    R.id.override_flash_torch,
                                    CameraController.isRearFacing()
                                            ? CameraController.supportsFlash()
                                                && !overrides.hasOverride("burst")
                                            : true);

                            if (overrides.hasOverride("flash")) {
                                String flash =
                                        overrides
                                                .getValue("flash");

                                if (flash.equals(getString(R.string.override_flash_on))) {
                                    findViewById(
                                            R.id.override_flash_on)
                                                .setBackgroundResource(
                                                        R.drawable.override_details_item_active_bg);
                                } else if (flash.equals(getString(R.string.override_flash_off))) {
                                    findViewById(
                                            R.id.override_flash_off)
                                                .setBackgroundResource(
                                                        R.drawable.override_details_item_active_bg);
                                } else if (flash.equals(getString(R.string.override_flash_torch))) {
                                    findViewById(
                                            R.id.override_flash_torch)
                                                .setBackgroundResource(
                                                        R.drawable.override_details_item_active_bg);
                                }
                            }

                            break;
                        default:
                            break;
                    }

                    View slider = findViewById(R.id.override_details_slider);

                    // The exposure compensation slider is turned 180 degrees at orientations 90
                    // and 180 under rotatingui, so its ends swap with the device.
                    if (slider != null
                        && preferences.getBoolean("rotatingui", true)
                        && (90 == orientation || 180 == orientation)
                        && "exposurecompensation".equals(key)) {

                        slider.setRotation(180f);
                    }

                    // The hide button shows only when a delete button was chosen; flash and output
                    // without an override have none.
                    findViewById(
                            R.id.override_details_hide)
                                .setVisibility(
            -1 == deleteId ? View.GONE : View.VISIBLE);

                    // The new pane's buttons are rotated at once to the current orientation.
                    updateUiRotation(true);

                    // The list scrolls so this key's row is visible.
                    overrideList.scrollToPosition(
                            overrideAdapter
                                    .indexOf(key));

                    // Animate the details pane open.
                    overrideDetailsLayout.setScaleX(0);
                    overrideDetailsLayout
                            .animate()
                            .scaleX(1)
                            .setInterpolator(new DecelerateInterpolator())
                            .setDuration(200)
                            .setStartDelay(0)
                            .start();
                }
            });
        }
    }

    /**
     * Removes an override if it is set, otherwise does nothing. The pane closes, the row is
     * removed on the UI thread, side effects are undone (front screen light for flash, a pending
     * timer shot), the wearable is updated, and a snackbar appears when the removal came from the
     * menu. Shutter speed and ISO share one snackbar, shown when the second goes.
     */
    private void onOverrideChanged(String override, boolean fromMenu) {
        if (overrides.hasOverride(override)) {
            if (isOverrideVisible(override)) {
                hideOverrideDetails();
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    overrideAdapter.removeOverride(override);
                }
            });
            switch (override) {
                case "flash":
                    if (!CameraController.isRearFacing()) {
                        // With the screen light off, the grid returns according to its preference.
                        applyDisplayMode(false);
                        updateGridOverlay(preferences.getBoolean("previewgrid", false));
                    }
                    break;
                case "timer":
                    // Removing the timer posts cancelTimerRunnable.
                    backgroundHandler.post(cancelTimerRunnable);
                    break;
            }

            // update wear
            sendConfigToWear();

            switch (override) {
                case "flash":
                    if (fromMenu) {
                        showSnackbar(R.string.override_flash_remove_snackbar);
                    }
                    break;
                case "whitebalance":
                    if (fromMenu) {
                        showSnackbar(R.string.override_white_balance_remove_snackbar);
                    }
                    break;
                case "focus":
                    updateAimRings(true);
                    if (fromMenu) {
                        showSnackbar(R.string.override_focus_remove_snackbar);
                    }
                    break;
                case "burst":
                    if (fromMenu) {
                        showSnackbar(R.string.override_burst_remove_snackbar);
                    }
                    break;
                case "exposurecompensation":
                    updateAimRings(false);
                    if (!exposureCompensationActive && fromMenu) {
                        showSnackbar(R.string.override_exposure_compensation_remove_snackbar);
                    }
                    break;
                case "iso":
                    updateAimRings(false);
                    if (!overrides.hasOverride("shutterspeed") && fromMenu) {
                        showSnackbar(R.string.override_shutter_speed_and_iso_remove_snackbar);
                    }
                    break;
                case "shutterspeed":
                    updateAimRings(false);
                    if (!overrides.hasOverride("iso") && fromMenu) {
                        showSnackbar(R.string.override_shutter_speed_and_iso_remove_snackbar);
                    }
                    break;
                case "timer":
                    if (fromMenu) {
                        showSnackbar(R.string.override_timer_remove_snackbar);
                    }
                    break;
                case "output":
                    if (fromMenu) {
                        showSnackbar(R.string.override_output_remove_snackbar);
                    }
                    break;
            }
        }
    }

    /**
     * Switches the histogram between the live graph and a plain icon. The icon folds to zero
     * width, changes image and unfolds, taking no time on startup. Showing it also starts the
     * histogram loop, the overlay and its blink; hiding it clears the overlay and stops the loop.
     */
    private void setHistogramVisible(boolean visible, boolean onStartup) {
        if (!histogramSuspended) {
            // The preference is written only while histogramSuspended is false.
            preferences.edit().putBoolean("histogram", visible).apply();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The overlay and the pending histogramRunnable are always cleared first, so
                // repeated calls never stack overlays or runnables.
                cameraOverlay.setImageBitmap(null);
                cameraOverlay.clearAnimation();
                cameraOverlay.setVisibility(View.GONE);
                backgroundHandler.removeCallbacks(histogramRunnable);

                DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
                histogramView.animate().scaleX(0F).setInterpolator(decelerateInterpolator).setDuration(onStartup ? 0 : 200).setStartDelay(0).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if (visible) {
                            histogramView.setImageBitmap(histogramBitmap);
                            // Once the intro has run the icon is dimmed, to 0.7 for the histogram
                            // and 0.3 for the plain icon.
                            if (introShown) {
                                histogramView.setAlpha(0.7F);
                            }
                        } else {
                            histogramView.setImageDrawable(getResources().getDrawable(R.drawable.ic_histogram));
                            if (introShown) {
                                histogramView.setAlpha(0.3F);
                            }
                        }
                        histogramView.animate().scaleX(1F).setInterpolator(decelerateInterpolator).setDuration(onStartup ? 0 : 200).setStartDelay(0).start();

                    }
                }).start();

                // The loop posted here reschedules itself every 50 ms while the histogram is
                // shown.
                if (visible) {
                    backgroundHandler.post(histogramRunnable);
                    highlightsBlinkAnimator.setTarget(cameraOverlay);
                    highlightsBlinkAnimator.start();
                    cameraOverlay.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    // Builds the luminance histogram of a downscaled preview frame and marks clipped highlights and shadows
    static void updateHistogram(final ShootActivity activity) {
        // Only no capture or an armed shutter gets a histogram; any other state just clears the clipping overlay.
        if (captureState != CAPTURE_STATE_NONE && CAPTURE_STATE_IMAGE_MANUAL != captureState) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.cameraOverlay.setImageBitmap(null);
                }
            });
        } else {
            // The preview is sampled at one eighth of its size. Worked example: a 1440 × 1080
            // preview gives 180 × 135 = 24300 pixels.
            final Bitmap bitmap = activity.textureView.getBitmap(activity.textureView.getWidth() / 8, activity.textureView.getHeight() / 8);
            if (bitmap != null) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                int[] pixels = new int[width * height];
                bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                int[] counts = new int[256];
                boolean highlightsWarning = activity.preferences.getBoolean("highlightswarning", false);
                boolean shadowsWarning = activity.preferences.getBoolean("shadowswarning", false);
                int highlightColor = activity.getResources().getColor(R.color.red);
                int shadowColor = activity.getResources().getColor(R.color.orange);
                for (int i = 0; i < pixels.length; i++) {
                    // Luminance uses the 0.2126, 0.7152 and 0.0722 weights plus 0.5 for rounding;
                    // white gives 255 × 1.0 + 0.5 = 255.5, cut to 255, so the index stays inside
                    // counts.
                    int luminance = (int) (((pixels[i] & 0xff0000) >> 16) * 0.2126F + ((pixels[i] & 0xff00) >> 8) * 0.7152F
                            + (pixels[i] & 0xff) * 0.0722F + 0.5F);
                    counts[luminance]++;
                    // The pixel array is reused as the overlay: clipped highlights turn red,
                    // crushed shadows orange, everything else transparent.
                    if (highlightsWarning && luminance >= 253) {
                        pixels[i] = highlightColor;
                    } else if (shadowsWarning && luminance <= 1) {
                        pixels[i] = shadowColor;
                    } else {
                        pixels[i] = 0;
                    }
                }
                // Warnings need more than 0.1% of the pixels, 24 of 24300. Shadows also count only
                // below 65% of the frame, 15795 pixels here, so a frame that is mostly black shows
                // no shadow warning.
                int threshold = (int) (0.001F * pixels.length);
                if (shadowsWarning && counts[0] + counts[1] < 0.65F * pixels.length && counts[0] + counts[1] > threshold
                        || highlightsWarning && counts[255] + counts[254] + counts[253] > threshold) {
                    bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.cameraOverlay.setImageBitmap(bitmap);
                        }
                    });
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.cameraOverlay.setImageBitmap(null);
                        }
                    });
                }
                int maxCount = 0;
                for (int i = 0; i < 256; i++) {
                    if (counts[i] > maxCount) {
                        maxCount = counts[i];
                    }
                }
                // Bars are scaled to the tallest count but at most 1% of the pixels, 243 here, so
                // a large spike is cut off at the top and the rest stays readable.
                int cap = (int) (pixels.length * 0.01F);
                int scale = maxCount > cap ? cap : maxCount;
                // A 2 px white band between rows 147 and 149 is the baseline.
                activity.histogramCanvas.drawRect(0.0F, 147.0F, 255.0F, 149.0F, activity.baselinePaint);
                for (int i = 0; i < 256; i++) {
                    float value = counts[i];
                    // Inner levels are averaged with their two neighbours; levels 0 and 255 use
                    // their own count.
                    if (i > 0 && i + 1 < 256) {
                        value = (counts[i - 1] + counts[i] + counts[i + 1]) / 3.0F;
                    }
                    // Average with the previous frame to smooth the bars
                    float top = 150.0F * (1.0F - (value + activity.histogram[i]) / 2.0F / scale);
                    // Worked example: a smoothed count of 100, a previous count of 140 and a scale
                    // of 243 give top = 150 × (1 - 120 / 243), about 76. The column is cleared
                    // from the baseline up to top, then painted white from the top edge down to
                    // just above it.
                    activity.histogramCanvas.drawLine(i, 147.0F, i, top, activity.barTopPaint);
                    activity.histogramCanvas.drawLine(i, 0.0F, i, top > 0.0F ? top - 1.0F : 0.0F, activity.strokePaint);
                }
                // The raw counts, not the smoothed ones, are kept for averaging with the next
                // frame.
                activity.histogram = counts;
            }
        }
    }

    /**
     * Enabled takes precedence over available: (true, true) gives FEATURE_ENABLED, (false, true)
     * gives FEATURE_AVAILABLE, and (false, false) gives FEATURE_DISABLED.
     */
    private static int featureState(boolean enabled, boolean available){
        int state = WearApiService.FEATURE_DISABLED;
        if(enabled){
            state = WearApiService.FEATURE_ENABLED;
        }else if(available){
            state = WearApiService.FEATURE_AVAILABLE;
        }
        return state;
    }

    /**
     * Follows a three-finger drag as animateCameraSwitch follows a two-finger one: intermediate
     * values fade the overlay and mode icon, 1 toggles photo and video, and the raw value goes
     * into the shutter tag for the finger-lift check. switchIcon true animates the hints to the
     * value instead of setting them.
     */
    @SuppressWarnings("ConstantConditions")
    private void switchMode(float fade, boolean switchIcon) {

        if ((cameraController != null) && (CameraController.supportsVideo()) && (CameraController.isConnected()) ) {
            shutterButton.setTag(fade);
            if (Math.abs(fade) > 1f) {
                fade = Math.signum(fade);
            }
            if (switchIcon) {
                switchOverlay.animate().alpha(fade).setInterpolator(new DecelerateInterpolator()).setStartDelay(0).setDuration(500)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                if (switchOverlay.getAlpha() == 0) {
                                    switchOverlay.setVisibility(View.GONE);
                                }
                            }
                        }).start();
                cameraIcon.animate().alpha(fade).setInterpolator(new DecelerateInterpolator()).setStartDelay(0).setDuration(400)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                if (cameraIcon.getAlpha() == 0) {
                                    cameraIcon.setVisibility(View.GONE);
                                }
                            }
                        }).start();
            } else {
                switchOverlay.setVisibility(fade == 0 ? View.GONE : View.VISIBLE);
                switchOverlay.setAlpha(fade);
                cameraIcon.setVisibility(fade == 0 ? View.GONE : View.VISIBLE);
                cameraIcon.setAlpha(fade);
                if (fade > 0) {
                    cameraIcon.setImageResource(CameraController.isVideoMode() ? R.drawable.ic_switch_mode_camera : R.drawable.ic_switch_mode_video);
                }
            }
            // Toggling the mode resets the exposure lock, metering spot, screen light and pane,
            // plays the shutter open or close animation and hides the override list until the new
            // preview is ready.
            if (fade == 1) {
                switchOverlay.animate().alpha(0).setInterpolator(new DecelerateInterpolator()).setStartDelay(400).setDuration(500)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                switchOverlay.setVisibility(View.GONE);
                            }
                        }).start();
                cameraIcon.animate().alpha(0).setInterpolator(new DecelerateInterpolator()).setStartDelay(400).setDuration(500)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                cameraIcon.setVisibility(View.GONE);
                            }
                        }).start();
                aeLocked = false;
                clearMeteringHotSpot();
                applyDisplayMode(false);
                hideOverrideDetails();
                overrideList.setAlpha(0);
                shutterButton.setImageResource(CameraController.isVideoMode() ? R.drawable.ic_shutter_open_anim : R.drawable.ic_shutter_close_anim);
                ((Animatable) shutterButton.getDrawable()).start();
                try {
                    cameraController.toggleVideoMode();
                    showSnackbar(CameraController.isVideoMode() ? R.string.snackbar_switched_to_video : R.string.snackbar_switched_to_photo);
                } catch (ShootException e) {
                    Log.e("ShootActivity", "Unable to switch to " + (CameraController.isVideoMode() ? "video" : "photo") + " mode");
                    overrideList.setAlpha(1f);
                    showSnackbar(R.string.override_switch_mode_error_snackbar);
                }
            }
        } else {
            String message = "";
            if (cameraController == null) {
                message = "as camera controller is null";
            } else if (!CameraController.supportsVideo()) {
                message = "as there is no video camera";
            } else if(!CameraController.isConnected()) {
                message = "as camera is not connected";
            }
            Log.w("ShootActivity", "Won't switch camera mode " + message);
        }
    }

    /**
     * Fills the presets list for loading or saving. Each row is tagged with the action and its
     * index, which onMenuClick reads, and shows one icon per override; with no presets a single
     * non-clickable placeholder row appears. For load and save the panel opens with a circular
     * reveal from the pressed button unless skipAnimation is set.
     */
    private void showPresets(int presetAction, boolean skipAnimation) {
        View actionView = findViewById(presetAction);
        if (actionView != null) {
            ViewGroup presetsView = findViewById(R.id.override_presets_list);
            presetsView.removeAllViews();
            ArrayList<PresetManager.Preset> presets = this.presets.presets;
            int presetId = 0;
            if (presets.size() > 0) {
                for (PresetManager.Preset preset : presets) {
                    @SuppressLint("InflateParams")
                    View presetView = getLayoutInflater().inflate(R.layout.override_preset, null);
                    presetView.findViewById(R.id.override_preset).setTag(R.string.override_preset_tag_action, presetAction);
                    presetView.findViewById(R.id.override_preset).setTag(R.string.override_preset_tag_id, presetId);
                    ((TextView) presetView.findViewById(R.id.override_preset_title)).setText(preset.name);
                    LinearLayout overrideIcons = presetView.findViewById(R.id.override_preset_icons);
                    for (OverrideManager.Override override : preset.overrides) {
                        @SuppressLint("InflateParams")
                        ImageView overrideIcon = (ImageView) getLayoutInflater().inflate(R.layout.override_preset_icon, null);
                        if (R.id.override_save_preset == presetAction) {
                            overrideIcon.setAlpha(0.3F);
                        }
                        switch (override.key) {
                            case "burst":
                                overrideIcon.setImageResource(R.drawable.ic_burst_mode);
                                break;
                            case "exposurecompensation":
                                overrideIcon.setImageResource(R.drawable.ic_exposure_compensation);
                                break;
                            case "flash":
                                if (override.value.equals(getString(R.string.override_flash_on))) {
                                    overrideIcon.setImageResource(R.drawable.ic_flash_on);
                                } else if (override.value.equals(getString(R.string.override_flash_off))) {
                                    overrideIcon.setImageResource(R.drawable.ic_flash_off);
                                } else if (override.value.equals(getString(R.string.override_flash_torch))) {
                                    overrideIcon.setImageResource(R.drawable.ic_flash_torch);
                                }
                                break;
                            case "focus":
                                overrideIcon.setImageResource(R.drawable.ic_focus);
                                break;
                            case "output":
                                if (override.value.equals(getString(R.string.override_output_raw_on))) {
                                    overrideIcon.setImageResource(R.drawable.ic_raw);
                                } else if (override.value.equals(getString(R.string.override_output_low_processing_on))) {
                                    overrideIcon.setImageResource(R.drawable.ic_view_comfy);
                                }
                                break;
                            case "timer":
                                overrideIcon.setImageResource(R.drawable.ic_timer);
                                break;
                            case "shutterspeed":
                                overrideIcon.setImageResource(R.drawable.ic_clock_fast);
                                break;
                            case "iso":
                                overrideIcon.setImageResource(R.drawable.ic_iso);
                                break;
                            case "whitebalance":
                                overrideIcon.setImageResource(R.drawable.ic_thermometer);
                                break;
                        }
                        overrideIcons.addView(overrideIcon);
                    }
                    presetsView.addView(presetView);
                    presetId++;
                }
            } else {
                @SuppressLint("InflateParams")
                View presetView = getLayoutInflater().inflate(R.layout.override_preset, null);
                ((TextView) presetView.findViewById(R.id.override_preset_title)).setText(getString(R.string.override_preset_no_data));
                presetView.findViewById(R.id.override_preset).setClickable(false);
                presetsView.addView(presetView);
            }

            overrideControls.findViewById(R.id.override_presets_section_add).setVisibility(View.GONE);

            if (R.id.override_save_preset == presetAction) {
                ((TextView) overrideControls.findViewById(R.id.override_presets_title)).setText(R.string.override_save_preset);
                if (presetId < getResources().getInteger(R.integer.override_preset_max)) {
                    overrideControls.findViewById(R.id.override_presets_section_add).setVisibility(View.VISIBLE);
                }
            } else if (R.id.override_load_preset == presetAction) {
                ((TextView) overrideControls.findViewById(R.id.override_presets_title)).setText(R.string.override_load_preset);
            } else {
                return;
            }

            if (!skipAnimation) {
                int[] location = new int[2];
                actionView.getLocationOnScreen(location);
                Point point = new Point();
                getWindowManager().getDefaultDisplay().getRealSize(point);

                float rotation = findViewById(R.id.camera_menu_content).getRotation();
                Animator animator = ViewAnimationUtils.createCircularReveal(
                        cameraMenuContentReveal,
                        location[0] - overridesPane.getWidth() + (rotation % 180 == 0 ? actionView.getWidth() : actionView.getHeight()) / 2,
                        location[1] + (rotation % 180 == 0 ? actionView.getHeight() : -actionView.getWidth()) / 2, 0, point.y);
                cameraMenuContentReveal.setAlpha(1F);
                cameraMenuContentReveal.setVisibility(View.VISIBLE);

                animator.setDuration(200);
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        overrideSelectorContent.setVisibility(View.INVISIBLE);
                        overrideControls.setRotation(overrideSelectorContent.getRotation());
                        overrideControls.setAlpha(0F);
                        overrideControls.setVisibility(View.VISIBLE);
                        overrideControls.animate().alpha(1F).setInterpolator(new DecelerateInterpolator()).setDuration(100).setStartDelay(0).start();
                        cameraMenuContentReveal.animate().alpha(0F).setInterpolator(new DecelerateInterpolator()).setDuration(200).setStartDelay(0).withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                cameraMenuContentReveal.setVisibility(View.INVISIBLE);
                            }
                        }).start();
                    }
                });
                animator.start();
            }
        }
    }

    static void updateWearThumbnailData(ShootActivity activity, Bitmap bitmap)
    {
        Log.d("ShootActivity",
                "updateWearThumbnailData(): thumbnail=" + bitmap + ", mWearableScreenMaxSize=" + activity.wearableScreenMaxSize);
        if (bitmap != null && activity.wearableScreenMaxSize > 0)
        {
            Log.d("ShootActivity",
                    "updateWearThumbnailData(): thumbnail=" + bitmap + ", thumbwidth=" + bitmap.getWidth()
                    + ", thumbheight=" + bitmap.getHeight() + ", mWearableScreenMaxSize=" + activity.wearableScreenMaxSize);
            activity.backgroundHandler.post(new WearThumbnailSender(activity, bitmap));
        } else if (activity.wearableScreenMaxSize <= 0)
        {
            Log.d("ShootActivity", "Skipping wear thumbnail message as device screen size is unknown");
        } else
        {
            Log.w("ShootActivity", "Skipping wear thumbnail message as thumbnail bitmap was null");
        }
    }

    /**
     * Scales a capture thumbnail so its longer side fits the wearable's screen size, compresses it
     * to JPEG and sends it on "/thumbnail" to every connected node, like the "/frame" preview loop.
     */
    private static final class WearThumbnailSender implements Runnable
    {
        private final ShootActivity activity;
        private final Bitmap bitmap;

        WearThumbnailSender(ShootActivity activity, Bitmap bitmap)
        {
            this.activity = activity;
            this.bitmap = bitmap;
        }

        @Override
        public void run()
        {
            try
            {
                float scale = (float) activity.wearableScreenMaxSize / Math.max(bitmap.getWidth(), bitmap.getHeight());
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                        Math.round(bitmap.getHeight() * scale), true);

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                scaled.compress(Bitmap.CompressFormat.JPEG, 50, stream);

                NodeApi.GetConnectedNodesResult connectedDevices = Wearable.NodeApi.getConnectedNodes(activity.apiClient).await();
                for (Node node : connectedDevices.getNodes())
                {
                    Wearable.MessageApi.sendMessage(activity.apiClient, node.getId(), "/thumbnail", stream.toByteArray()).await();
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    static void saveRequestedCapture(ShootActivity activity, File file)
    {
        if (activity.outputUri != null)
        {
            try (InputStream input = new FileInputStream(file);
                 OutputStream output = activity.getContentResolver().openOutputStream(activity.outputUri))
            {
                byte[] buffer = new byte[1024];
                int read;
                // The loop ends when read returns 0 or -1; a failure partway closes the streams and
                // sets no result.
                while ((read = input.read(buffer)) > 0)
                {
                    output.write(buffer, 0, read);
                }
                Log.i("ShootActivity", "Saved requested capture to uri: '" + activity.outputUri + "'");
                activity.setResult(RESULT_OK);
            } catch (IOException e)
            {
                Log.w("ShootActivity", "Error saving requested capture to uri '" + activity.outputUri + "'", e);
            }
        } else
        {
            // Without an output uri the capture is returned as a downsampled bitmap
            Log.w("ShootActivity", "Not fully supporting bitmaps for requested captures");
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 4;
            options.inDither = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            try
            {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
                Log.i("ShootActivity", "Adding bitmap to capture intent result");
                activity.setResult(RESULT_OK, new Intent("inline-data").putExtra("data", bitmap));
            } catch (OutOfMemoryError e)
            {
                activity.showConnectionError(new RuntimeException("Out of memory decoding requested capture to be attached to intent result",
                        e));
            }
        }
    }

    static void reportError(ShootActivity activity, Exception e)
    {
        activity.showConnectionError(e);
    }

    static void postMessage(ShootActivity activity, String message)
    {
        activity.showOverlayText(message, true);
    }

    private void showOverlayText(final String text, boolean waitForHidden)
    {
        if (overlayText.getVisibility() == View.VISIBLE && waitForHidden)
        {
            // Retry until the text currently shown has faded out
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (overlayText.getVisibility() != View.VISIBLE)
                    {
                        showOverlayText(text, true);
                    } else
                    {
                        mainHandler.postDelayed(this, 50L);
                    }
                }
            });
        } else if (text.length() > 0)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    overlayText.setText(text);
                    rotateView(overlayText, true);
                    overlayText.setTranslationX(0.0f);
                    overlayText.setTranslationY(0.0f);
                    switch (preferences.getBoolean("rotatingui", true) ? ShootActivity.orientation : 0)
                    {
                        case 0:
                            overlayText.setTranslationY(-textureView.getHeight() / 2 + overlayText.getHeight());
                            break;
                        case 90:
                        case 270:
                        {
                            int offset = overlayText.getHeight() + -textureView.getWidth() / 2;
                            float translation = (textureView.getX() == 0.0f ? overridesPane.getWidth() : 0) + offset;
                            overlayText.setTranslationX((ShootActivity.overrideDetailsShown
                                    ? getResources().getDimension(R.dimen.override_details_margin)
                                    + overrideDetailsLayout.getWidth() : 0.0f) + translation);
                            break;
                        }
                        case 180:
                            overlayText.setTranslationY(textureView.getHeight() / 2 - overlayText.getHeight());
                            break;
                        default:
                            break;
                    }
                    overlayText.setVisibility(View.VISIBLE);
                    overlayText.animate().alpha(1.0f).setInterpolator(new DecelerateInterpolator())
                            .setDuration(200).setStartDelay(0).withEndAction(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Longer texts stay visible longer before fading out
                            overlayText.animate().alpha(0.0f).setInterpolator(new DecelerateInterpolator())
                                    .setDuration(200).setStartDelay(text.length() * 50 + 400)
                                    .withEndAction(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    overlayText.setVisibility(View.GONE);
                                }
                            }).start();
                        }
                    }).start();
                }
            });
        }
    }

    private void fadeOverlay(float mode, boolean withAnimation)
    {
                // Only no capture or a running recording allows the overlay to be faded.
                if (ShootActivity.captureState == CAPTURE_STATE_NONE || CAPTURE_STATE_VIDEO_MANUAL == ShootActivity.captureState)
        {
            mode = Math.abs(Math.abs(mode) > 1.0f ? Math.signum(mode) : mode);

            if (ShootActivity.overrideDetailsShown)
            {
                hideOverrideDetails();
            }

            if (withAnimation)
            {
                                switchOverlay.setVisibility(View.VISIBLE);
                // The interpolator is chosen by the state before this call, since menuState is
                // updated only at the end of the method.
                switchOverlay.animate().alpha(mode).setInterpolator(ShootActivity.menuState == 0 ? new AccelerateInterpolator() : new DecelerateInterpolator()).setDuration(500).setStartDelay(0).withLayer().withEndAction(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (0 == switchOverlay.getAlpha())
                        {
                            switchOverlay.setVisibility(View.GONE);
                        }
                    }
                }).start();
                cameraMenu.setVisibility(View.VISIBLE);
                cameraMenu.animate().translationX(-(cameraMenu.getLeft() + cameraMenu.getWidth()) * (1 - mode))
                        .setInterpolator(ShootActivity.menuState == 0 ? new DecelerateInterpolator() : new AccelerateInterpolator()).setDuration(200).
                        setStartDelay(0).withLayer().withEndAction(new Runnable()
                {
                    @Override
                    public void run()
                    {
                                                // The end action reads menuState after the update
                                                // below has run, so this branch sees the state just
                                                // committed.
                                                if (ShootActivity.menuState == 0)
                        {
                            cameraMenu.setVisibility(View.GONE);
                            overrideSelectorContent.setVisibility(View.VISIBLE);
                            overrideControls.setVisibility(View.INVISIBLE);
                            cameraMenuContentReveal.setVisibility(View.INVISIBLE);
                        }
                    }
                }).start();
            } else
            {
                switchOverlay.setAlpha(mode);
                switchOverlay.setVisibility(View.VISIBLE);
                cameraMenu.setTranslationX(-(cameraMenu.getLeft() + cameraMenu.getWidth()) * (1 - mode));
                cameraMenu.setVisibility(View.VISIBLE);
                cameraMenuContent.setVisibility(View.VISIBLE);
                if (0 == mode)
                {
                    overrideSelectorContent.setVisibility(View.VISIBLE);
                    overrideControls.setVisibility(View.GONE);
                }
            }
            // Only the end points commit a mode. Intermediate values from a drag leave menuState
            // unchanged, and the cast turns 0.0 and 1.0 into 0 and 1.
            if (.0f == mode || 1.0f == mode)
            {
                ShootActivity.menuState = (int) mode;
            }
        }
    }

    private boolean isOverrideVisible(String tag)
    {
        // This assumes overrideDetailsLayout carries a tag whenever overrideDetailsShown is set; a null tag here
        // would throw.
        return ShootActivity.overrideDetailsShown && overrideDetailsLayout != null && overrideDetailsLayout.getTag().equals(tag);
    }

    public static ShootActivity getInstance()
    {
        return instance;
    }

    public static int getOrientation()
    {
        return orientation;
    }

    @SuppressWarnings("SpellCheckingInspection")
    private static Long nearestShutterSpeed(long currentValue)
    {
        Long speed = null;

        List<Long> shutterSpeedValues = getShutterSpeedValues(CameraController.getExposureTimeRange());
        if (shutterSpeedValues.size() > 0)
        {
            int i = 0;
            for (; i < shutterSpeedValues.size() - 1; i++)
            {
                if (shutterSpeedValues.get(i) >= currentValue)
                {
                    break;
                }
            }

            if (i > 0 &&
                    Math.abs(currentValue - shutterSpeedValues.get(i - 1)) < Math.abs(currentValue - shutterSpeedValues.get(i)))
            {
                i--;
            }

            speed = shutterSpeedValues.get(i);
        }

        return speed;
    }

    private void updateUiRotation(final boolean newVisibility)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                RecyclerView.ViewHolder viewHolder;

                for (int i = overrideList.getChildCount() - 1; i >= 0; --i)
                {
                    if (null != (viewHolder = overrideList.findViewHolderForLayoutPosition(i)))
                    {
                        rotateView(((OverridesAdapter.OverrideHolder) viewHolder).icon, newVisibility);
                        rotateView(((OverridesAdapter.OverrideHolder) viewHolder).text, newVisibility);
                    }
                }

                                if (ShootActivity.overrideDetailsShown)
                {
                    if (isOverrideVisible("flash"))
                    {
                        rotateView(findViewById(R.id.override_flash_on), newVisibility);
                        rotateView(findViewById(R.id.override_flash_off), newVisibility);
                        rotateView(findViewById(R.id.override_flash_torch), newVisibility);
                        rotateView(findViewById(R.id.override_flash_delete), newVisibility);
                    }

                    if (isOverrideVisible("focus"))
                    {
                        rotateView(findViewById(R.id.override_details_seekbar_max), newVisibility);
                        rotateView(findViewById(R.id.override_details_seekbar_min), newVisibility);
                        rotateView(findViewById(R.id.override_details_focus_delete), newVisibility);
                    }

                    if (isOverrideVisible("whitebalance"))
                    {
                        rotateView(findViewById(R.id.override_details_seekbar_max), newVisibility);
                        rotateView(findViewById(R.id.override_details_seekbar_min), newVisibility);
                        rotateView(findViewById(R.id.override_details_white_balance_delete), newVisibility);
                    }

                    if (isOverrideVisible("timer"))
                    {
                        rotateView(findViewById(R.id.override_details_seekbar_max), newVisibility);
                        rotateView(findViewById(R.id.override_details_seekbar_min), newVisibility);
                        rotateView(findViewById(R.id.override_details_timer_delete), newVisibility);
                    }

                    if (isOverrideVisible("burst"))
                    {
                        rotateView(findViewById(R.id.override_burst_on), newVisibility);
                        rotateView(findViewById(R.id.override_burst_delete), newVisibility);
                    }

                    if (isOverrideVisible("output"))
                    {
                        rotateView(findViewById(R.id.override_output_low_processing_on), newVisibility);
                        rotateView(findViewById(R.id.override_output_raw_on), newVisibility);
                        rotateView(findViewById(R.id.override_output_delete), newVisibility);
                    }

                    if (isOverrideVisible("exposurecompensation"))
                    {
                        rotateView(findViewById(R.id.override_details_exposure_compensation_delete), newVisibility);
                    }

                    if (isOverrideVisible("shutterspeed"))
                    {
                        rotateView(findViewById(R.id.override_details_seekbar_max), newVisibility);
                        rotateView(findViewById(R.id.override_details_seekbar_min), newVisibility);
                        rotateView(findViewById(R.id.override_details_shutter_speed_delete), newVisibility);
                    }

                    if (isOverrideVisible("iso"))
                    {
                        rotateView(findViewById(R.id.override_details_seekbar_max), newVisibility);
                        rotateView(findViewById(R.id.override_details_seekbar_min), newVisibility);
                        rotateView(findViewById(R.id.override_details_iso_delete), newVisibility);
                    }
                }

                rotateView(exposureDetails, newVisibility);
                rotateView(infoLabel, newVisibility);
                rotateView(histogramView, newVisibility);
                rotateView(progress, newVisibility);
                rotateView(thumbnail, newVisibility);
                rotateView(thumbnailIcon, newVisibility);
                rotateView(cameraIcon, newVisibility);

                updateThumbnailScaling(ShootActivity.this, newVisibility);
            }
        });

        sendConfigToWear();
    }


    @SuppressWarnings({"unchecked", "SpellCheckingInspection"})
    private static List<Long> getShutterSpeedValues(Range<Long> possibleShutterSpeedsRange)
    {
        final float EXPOSURE_LIST[] = {
                60, 50, 40, 30, 25, 20, 15, 13,
                10, 8, 6, 5, 4, 3.2f, 2.5f, 2,
                1.6666667f, 1.3333334f, 1,
                0.8333334f, 0.6666667f, 0.5f,
                0.4166667f, 0.33333334f,
                0.25f, 0.2f, 0.16666667f,
                0.125f, 0.1f, 0.07692308f,
                0.06666667f, 0.05f, 0.04f,
                0.033333335f, 0.025f, 0.02f,
                0.016666668f, 0.0125f, 0.01f,
                0.008f, 0.00625f, 0.005f,
                0.004f, 0.003125f, 0.0025f,
                0.002f, 0.0015625f, 0.00125f,
                0.001f, 0.0008f, 0.000625f,
                0.0005f, 0.0004f, 0.0003125f,
                0.00025f, 0.0002f, 0.00015625f,
                0.000125f, 0.0001f, 0.00008f,
                0.00006250f, 0.00005f, 0.00004f,
                0.00003125f, 0.000025f, 0.00002f,
                0.000015625f, 0.00001250f, 0.00001f,
        };

        List<Long> shutterSpeeds = new ArrayList<>();

        if (null != possibleShutterSpeedsRange)
        {
            shutterSpeeds.add(possibleShutterSpeedsRange.getUpper());
            shutterSpeeds.add(possibleShutterSpeedsRange.getLower());

            for (int i = 0; i < EXPOSURE_LIST.length; i++)
            {
                long shutterSpeed = (long) (EXPOSURE_LIST[i] * 1000000000.0f);
                if (possibleShutterSpeedsRange.contains(shutterSpeed) &&
                        !shutterSpeeds.contains(shutterSpeed))
                {
                    shutterSpeeds.add(shutterSpeed);
                }
            }
        }

        Collections.sort(shutterSpeeds);

        return shutterSpeeds;
    }

    private static List<Integer> getIsoValuesInRange(Range<Integer> possibleSensitivityValuesRange)
    {
        final int ISO_VALUES[] = {10, 13, 16, 20, 25, 32, 40, 50,
                64, 80,
                100, 125, 160,
                200, 250,
                320, 400, 500,
                640, 800,
                1000, 1250, 1600,
                2000, 2500,
                3200, 4000, 5000,
                6400, 8000,
                10000, 12500,
                16000, 20000, 25000,
                32000, 40000, 50000,
                64000, 80000,
                100000, 125000,
                160000, 200000, 250000,
                320000, 400000, 500000,
                640000, 800000};

        List<Integer> isos = new ArrayList<>();

        if (null != possibleSensitivityValuesRange)
        {
            isos.add(possibleSensitivityValuesRange.getUpper());
            isos.add(possibleSensitivityValuesRange.getLower());

            if (!isos.contains(100))
            {
                isos.add(100);
            }

            Integer analogIso = CameraController.getMaxAnalogSensitivity();

            if (null != analogIso)
            {
                if (!isos.contains(analogIso))
                {
                    isos.add(analogIso);
                }
            }

            for (int i = 0; i < ISO_VALUES.length; i++)
            {
                int iso = ISO_VALUES[i];

                if (possibleSensitivityValuesRange.contains(iso) &&
                        !isos.contains(iso))
                {
                    isos.add(iso);
                }
            }
        }

        Collections.sort(isos);

        return isos;
    }

    private void updateAimRings(boolean flash) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (flash) {
                    focusRing.setProgressDrawable(getResources().getDrawable(overrides.hasOverride("focus") ? R.drawable.aim_focus_ring_manual : R.drawable.aim_focus_ring_auto));
                    // Nudge the progress up and back to flash the focus ring
                    int progress = focusRing.getProgress();
                    ObjectAnimator.ofInt(focusRing, "progress", progress + 1).setDuration(200).start();
                    ObjectAnimator.ofInt(focusRing, "progress", progress).setDuration(200).start();
                }
                focusRing.setProgressTintList(cameraController.isAutoFocusLocked() || overrides.hasOverride("focus") ? getResources().getColorStateList(R.color.teal) : null);
                focusRing.setVisibility(CameraController.supportsAutoFocus() && !CameraController.isRecordingVideo() ? View.VISIBLE : View.INVISIBLE);
                // Use locked exposure ring when exposure is locked or overridden
                exposureRing.setImageDrawable(getDrawable(cameraController.isAutoExposureLocked() || overrides.hasOverride("shutterspeed") || overrides.hasOverride("iso") ? R.drawable.aim_exposure_ring_locked : R.drawable.aim_exposure_ring));
            }
        });
    }

    private void savePreset(int presetId) {
        if (presetId < getResources().getInteger(R.integer.override_preset_max)) {
            // The preset keeps copies, so later changes to the current overrides leave it as saved.
            ArrayList<OverrideManager.Override> copies = new ArrayList<>();
            for (OverrideManager.Override override : overrides.overrides) {
                copies.add(new OverrideManager.Override(override.key, override.value));
            }
            if (-1 == presetId) {
                PresetManager.Preset preset = new PresetManager.Preset(getString(R.string.override_preset_untitled), copies);
                presets.presets.add(preset);
                presets.save();
                Log.i("PresetManager", "Added preset '" + preset.name + "' with overrides: " + preset.serialize());
            } else {
                presets.setOverrides(presetId, copies);
            }
            setMenuItemEnabled(R.id.override_save_preset, true);
        }
    }

    private void setStealthMode(boolean enable) {
        blackFrame.setVisibility(enable ? View.VISIBLE : View.GONE);

        reloadOverrides();
        // Forcibly disable flash in stealth mode
        if (enable) {
            addOverride(R.id.override_flash_off, null);
        }
        Log.i("ShootActivity", "Stealth mode " + (enable ? "enabled" : "disabled"));
    }

    static boolean setCameraBusy() {
        skipReview = true;
        return true;
    }

    private void applyPreset(int which) {
        if (which >= 0 && which < presets.presets.size()) {
            resetOverrides();
            for (OverrideManager.Override override : presets.getPreset(which).overrides) {
                overrideAdapter.addOverride(new OverrideManager.Override(override.key, override.value));
            }
            applyFlashOverride();
        }
    }

    static void updateThumbnailScaling(ShootActivity activity, boolean immediate) {
        ImageView view = activity.thumbnail;
        Drawable drawable = view.getDrawable();
        if (drawable != null) {
            // Thumbnail aspect ratio, limited to between 9:16 and 16:9
            float ratio = (float) drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
            if (ratio > 1.7777778F) {
                ratio = 1.7777778F;
            } else if (ratio < 0.5625F) {
                ratio = 0.5625F;
            }
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
            params.width = view.getWidth();
            params.height = Math.round(params.width / ratio);
            // Scale and shift the thumbnail when the UI is rotated sideways
            boolean upright = (activity.preferences.getBoolean("rotatingui", true) ? orientation : 0.0F) % 180.0F == 0.0F;
            view.animate().scaleX(upright ? 1.0F : ratio).scaleY(upright ? 1.0F : ratio)
                    .translationY(upright ? 0.0F : (1.0F / ratio - ratio) * params.width / 2.0F)
                    .setInterpolator(new DecelerateInterpolator()).setDuration(immediate ? 0L : 200L).setStartDelay(0L).start();
            RelativeLayout.LayoutParams iconParams = (RelativeLayout.LayoutParams) activity.thumbnailIcon.getLayoutParams();
            iconParams.width = Math.round(params.width * (upright ? 1.0F : ratio));
            iconParams.height = Math.round(iconParams.width / ratio);
            activity.thumbnailIcon.requestLayout();
            activity.thumbnailIcon.animate().translationY(upright ? 0.0F : (iconParams.height - iconParams.width) / 2.0F)
                    .setInterpolator(new DecelerateInterpolator()).setDuration(immediate ? 0L : 200L).setStartDelay(0L).start();
        } else {
            Log.w("ShootActivity", "Unable to update thumbnail scaling and translation due to null thumbnail drawable");
        }
    }

    private void updateGridOverlay(final boolean show) {
        if (textureView != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Create grid bitmap at same resolution as camera textureView
                    int width = textureView.getWidth();
                    int height = textureView.getHeight();
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    Paint paint = new Paint();
                    paint.setColor(getResources().getColor(R.color.preview_grid));
                    float density = getResources().getDisplayMetrics().density;
                    int grid;
                    // Increase grid resolution with higher viewport width (in dp)
                    if ((int) (width / density) >= 720) {
                        grid = 8;
                    } else if ((int) (width / density) >= 400) {
                        grid = 6;
                    } else if ((int) (width / density) >= 360) {
                        grid = 4;
                    } else {
                        grid = 3;
                    }
                    // Draw vertical part of grid with even spacing between primary gridlines
                    for (int i = 1; i < grid; i++) {
                        int target = (int) ((float) i * width / grid);
                        canvas.drawRect(target - 1 * density / 2, 0, target + 1 * density / 2, height - 1, paint);
                    }
                    // Draw centre horizontal line
                    int half = width / grid;
                    int target = height / 2;
                    canvas.drawRect(0, target - 1 * density / 2, width - 1, target + 1 * density / 2, paint);
                    // Draw horizontal lines below the centre, spaced like the vertical ones
                    for (int i = 1; i * half + target + 1 * density / 2 < height; i++) {
                        canvas.drawRect(0, i * half + target - 1 * density / 2, width - 1, i * half + target + 1 * density / 2, paint);
                    }
                    // Draw horizontal lines above the centre
                    for (int i = -1; i * half + target - 1 * density / 2 >= 0; i--) {
                        canvas.drawRect(0, i * half + target - 1 * density / 2, width - 1, i * half + target + 1 * density / 2, paint);
                    }
                    ImageView image = (ImageView) findViewById(R.id.camera_grid);
                    image.setImageBitmap(bitmap);
                    image.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        }
    }

    private void showSnackbar(int id) {
        showOverlayText(getString(id), true);
    }

    private void applyDisplayMode(boolean forceBacklight) {
        if (!CameraController.isRearFacing()) {

            backlightOn = forceBacklight;
            clearMeteringHotSpot();
            layoutPreview(textureView.getWidth(), textureView.getHeight());

            findViewById(R.id.camera_background).setBackgroundColor(getResources().getColor(forceBacklight ? android.R.color.white : android.R.color.black));

            // Override display brightness to full or use system brightness setting when backlight is turned off
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.screenBrightness = forceBacklight || preferences.getBoolean("maxbrightness", false) ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            getWindow().setAttributes(params);
        }
    }

    /**
     * Finds the supported ISO sensitivity value closest to the given target.
     *
     * @param target The desired ISO value.
     * @return The closest ISO sensitivity value, or null if none are listed.
     */
    private static Integer nearestIso(int target) {
        List<Integer> iso = getIsoValuesInRange(CameraController.getSensitivityRange());
        Integer snap = null;
        if (iso.size() > 0) {
            int index = 0;
            while (index < iso.size() - 1 && iso.get(index) < target) {
                index++;
            }
            if (index > 0 && Math.abs(target - iso.get(index - 1)) < Math.abs(target - iso.get(index))) {
                index--;
            }
            snap = iso.get(index);
        }
        return snap;
    }

    static int resetConnectionRetries() {
        connectionRetries = 0;
        return 0;
    }

    static boolean setIntroShown() {
        introShown = true;
        return true;
    }

    static boolean clearAeLocked() {
        aeLocked = false;
        return false;
    }

    static void updateConnectedDataItem(ShootActivity activity) {
        Log.d("ShootActivity", "Updating data item /connected");
        PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/connected");
        PutDataRequest request = dataMapRequest.asPutDataRequest();
        // The request is marked urgent before it is sent.
        request.setUrgent();
        Wearable.DataApi.putDataItem(activity.apiClient, request);
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {

        if ("/request-preview".equals(messageEvent.getPath())) {
            // The payload is read as a big-endian two's-complement integer and kept in
            // wearableScreenMaxSize as the maximum preview width in pixels; intValue() keeps only
            // the low 32 bits if more bytes are sent.
            wearableScreenMaxSize = new BigInteger(messageEvent.getData()).intValue();
            Log.i(TAG, "Request from wearable for capture preview (" + wearableScreenMaxSize + " px max screen size)");
            // Each run reschedules itself in the finally block, so one request starts a loop on
            // backgroundHandler that repeats about every 50 ms for as long as backgroundHandler is
            // non-null; a second request starts a second loop alongside the first.
            backgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        int maxWidth = wearableScreenMaxSize;
                        int maxHeight = Math.round(maxWidth / aspectRatio);

                        // Create down-sampled bitmap with preview scaled to requested pixel size
                        Bitmap bitmap = textureView.getBitmap(maxWidth, maxHeight);
                        if (null != bitmap) {

                            // Convert Bitmap to byte array to send to wearable
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);

                            // Send image frame for next wearable app round trip
                            NodeApi.GetConnectedNodesResult connectedDevices = Wearable.NodeApi.getConnectedNodes(apiClient).await();
                            for (Node node : connectedDevices.getNodes()) {
                                Wearable.MessageApi.sendMessage(apiClient, node.getId(), "/frame", stream.toByteArray()).await();
                            }
                        } else {
                            Log.w("ShootActivity", "Failed to create preview bitmap for wearable");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Queue up next preview bitmap transmission
                        if (null != backgroundHandler) {
                            backgroundHandler.postDelayed(this, 50);
                        }
                    }
                }
            });
        } else if ("/request-capture".equals(messageEvent.getPath())) {
            Log.i(TAG, "Request from wearable for new capture");
            onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null);
            onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, null);
        } else if ("/request-front".equals(messageEvent.getPath())) {
            if (CameraController.hasMultipleCameras() && CameraController.isRearFacing()) {
                Log.i(TAG, "Request from wearable for switch to front camera");
                View view = new View(this);
                view.setId(R.id.override_switch_camera);
                onMenuClick(view);
            }
        } else if ("/request-rear".equals(messageEvent.getPath())) {
            if (CameraController.hasMultipleCameras() && !CameraController.isRearFacing()) {
                Log.i(TAG, "Request from wearable for switch to rear camera");
                View view = new View(this);
                view.setId(R.id.override_switch_camera);
                onMenuClick(view);
            }
        } else if ("/request-photo".equals(messageEvent.getPath())) {
            if (CameraController.isVideoMode()) {
                Log.i(TAG, "Request from wearable for switch to photo mode");
                View view = new View(this);
                view.setId(R.id.override_switch_mode);
                onMenuClick(view);
            }
        } else if ("/request-video".equals(messageEvent.getPath())) {
            if (CameraController.supportsVideo() && !CameraController.isVideoMode()) {
                Log.i(TAG, "Request from wearable for switch to video mode");
                View view = new View(this);
                view.setId(R.id.override_switch_mode);
                onMenuClick(view);
            }
        }
    }

    /**
     * Handles button clicks on the capture review window
     */
    public void onCaptureReviewClick(View view) {
        switch (view.getId()) {
            case R.id.capture_review_close:
                backgroundHandler.removeCallbacks(hideCaptureReviewRunnable);
                backgroundHandler.post(hideCaptureReviewRunnable);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.menu_button:
                if (!isMenuOpen()) {
                    updateOverrideUi();
                    fadeOverlay(1, true);
                }
                break;
            case R.id.histogram:
                if (!CameraController.isRecordingVideo()) {
                    setHistogramVisible(preferences.getBoolean("histogram", false) ? false : true, false);
                }
                break;
            case R.id.black_frame:
                if (preferences.getBoolean("stealthmode", false)) {
                    startActivity(new Intent(this, SettingsActivity.class));
                } else {
                    finish();
                }
                break;
            case R.id.media_thumbnail:
            case R.id.media_thumbnail_icon:
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                if (null != lastCaptureUri) {
                    intent.setAction("com.android.camera.action.REVIEW");
                    intent.setData(lastCaptureUri);
                } else {
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(lastCaptureFile), "image/*|video/*");
                }
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // Camera review action not available so fall back to VIEW intent
                    if (!Intent.ACTION_VIEW.equals(intent.getAction())) {
                        Log.w("ShootActivity", "Android camera review action not available");
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(lastCaptureFile), "image/*|video/*");
                    }
                    // Confirm VIEW intent can be resolved before trying to use it
                    if (null != intent.resolveActivity(getPackageManager())) {
                        startActivity(intent);
                    } else {
                        Log.w("ShootActivity", "No gallery application installed so can't open capture review");
                        showSnackbar(R.string.gallery_unavailable_snackbar);
                    }
                }
                break;
            default:
                Log.w("ShootActivity", "Click on unknown view '" + view.getId() + "'");
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);

        // Checks the orientation of the screen
        switch (configuration.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                Log.d("ShootActivity", "onConfigurationChanged(): orientation=landscape");
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                Log.d("ShootActivity", "onConfigurationChanged(): orientation=portrait");
                break;
            case Configuration.ORIENTATION_UNDEFINED:
                Log.d("ShootActivity", "onConfigurationChanged(): orientation=undefined");
                break;
        }
    }

    public void onContextMenuClick(View view) {
        switch (view.getId()) {
            case R.id.gallery_context_menu_view:
                thumbnail.callOnClick();
                break;
            case R.id.gallery_context_menu_share:
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType(lastCaptureFile.getAbsolutePath().matches(".*\\.jpe?g") ? "image/*" : "video/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(lastCaptureFile));
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share_chooser_title)));
                break;
            case R.id.gallery_context_menu_edit:
                Intent editIntent = new Intent(Intent.ACTION_EDIT);
                editIntent.setDataAndType(Uri.fromFile(lastCaptureFile), lastCaptureFile.getAbsolutePath().matches(".*\\.jpe?g") ? "image/*" : "video/*");
                try {
                    startActivity(editIntent);
                } catch (ActivityNotFoundException e) {
                    Log.w("ShootActivity", "No application installed that can edit this media");
                    showSnackbar(R.string.gallery_edit_unavailable_snackbar);
                }
                break;
            case R.id.gallery_context_menu_delete:
                new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_warning)
                        .setTitle(R.string.gallery_delete_dialog_title)
                        .setMessage(getString(R.string.gallery_delete_dialog_message, lastCaptureFile.getAbsolutePath()))
                        .setNegativeButton(android.R.string.no, null)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // After deletion, lastCaptureFile is set to null, so later share,
                                // edit or view actions depend on scheduleUpdate having supplied a
                                // new file.
                                lastCaptureFile.delete();
                                Log.i("ShootActivity", "Deleted '" + lastCaptureFile + "'");
                                lastCaptureFile = null;
                                scheduleUpdate();
                            }
                        })
                        .create().show();
                break;
            default:
                Log.w("ShootActivity", "Unknown context menu item clicked");
                break;
        }
        hideGalleryMenu();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityManager.TaskDescription taskDescription =
                new ActivityManager.TaskDescription(getString(R.string.application_label),
                        BitmapFactory.decodeResource(getResources(), R.mipmap.ic_application),
                        getResources().getColor(R.color.pink));
        setTaskDescription(taskDescription);

        instance = this;
        lastTouchTime = 1;

        // limitedEdition is false only under the package name "com.dranevo.shoot". Any other
        // package name sets it to true.
        limitedEdition = !getPackageName().equals("com.dranevo.shoot");

        burstStartRunnable = new Runnable() {
            @Override
            public void run() {
                if (captureState != CAPTURE_STATE_IMAGE_MANUAL) {
                    Log.d(TAG, "Capture state has changed, not starting burst");
                    return;
                }

                Log.d(TAG, "Starting burst capture");

                // Burst uses CAPTURE_STATE_BURST as its state value.
                captureState = CAPTURE_STATE_BURST;
                burstSequenceStart = orientation;
                focusPoint = getFocusPoint();

                ShootActivity.resetBurstCount(ShootActivity.this);

                try {
                    cameraController.triggerMetering();
                } catch (ShootException e) {
                    showConnectionError(new RuntimeException("Error locking auto metering for burst photo capture", e));
                }

                cameraController.startBurstCapture();
            }
        };
        focusLockRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    cameraController.triggerMetering();
                } catch (ShootException e) {
                    showConnectionError(new RuntimeException("Error locking auto metering", e));
                    return;
                }
                aeLocked = true;

                if (exposureCompensationActive) {
                    exposureCompensationActive = false;
                }

                setFocusAt(((FrameLayout.LayoutParams) aimView.getLayoutParams()).leftMargin,
                        ((FrameLayout.LayoutParams) aimView.getLayoutParams()).topMargin,
                        true);
            }
        };
        exposureRunnable = new Runnable() {
            @Override
            public void run() {
                if (cameraController != null) {
                    if (!aeLocked) {
                        focusPoint = getFocusPoint();
                        try {
                            cameraController.triggerMetering();
                        } catch (ShootException e) {
                            showConnectionError(new RuntimeException("Error metering", e));
                        }
                    }
                }

                setFocusAt(((FrameLayout.LayoutParams) aimView.getLayoutParams()).leftMargin,
                        ((FrameLayout.LayoutParams) aimView.getLayoutParams()).topMargin,
                        cameraController.isAutoFocusActive() || isOverrideVisible("focus"));
            }
        };
        resetRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (cameraController.isAutoExposureActive()) {
                        cameraController.unlockAutoExposure();
                    }
                    if (cameraController.isAutoFocusActive()) {
                        cameraController.unlockAutoFocus();
                    }
                    if (cameraController.isAutoWhiteBalanceActive()) {
                        cameraController.unlockAutoWhiteBalance();
                    }
                } catch (ShootException e) {
                    e.printStackTrace();
                }
            }
        };
        captureRunnable = new Runnable() {
            @Override
            public void run() {
                // timerSoundPlayed is cleared before the photo is taken, so countdownSoundRunnable can play its
                // sound again on the next timer run.
                timerSoundPlayed = false;

                try {
                    cameraController.takePhoto();
                } catch (ShootException e) {
                    ShootActivity.reportError(ShootActivity.this, new RuntimeException("Error capturing single photo", e));
                }
            }
        };
        timerCaptureRunnable = new Runnable() {
            @Override
            public void run() {
                timerSoundPlayed = false;

                try {
                    cameraController.takePhoto();
                } catch (ShootException e) {
                    ShootActivity.reportError(ShootActivity.this, new RuntimeException("Error capturing single photo", e));
                }

                if (!cameraController.isFlashFiring()) {
                    captureState = CAPTURE_STATE_IMAGE;

                    progress.setIndeterminate(false);
                    progress.setVisibility(View.INVISIBLE);
                }
            }
        };
        cancelTimerRunnable = new Runnable() {
            @Override
            public void run() {
                // a tap while the timer runs cancels the pending shot
                backgroundHandler.removeCallbacks(timerCaptureRunnable);
                backgroundHandler.removeCallbacks(countdownSoundRunnable);
                // a countdown sound already played belongs to this cancelled run only
                timerSoundPlayed = false;
                progress.setVisibility(View.INVISIBLE);
                captureState = CAPTURE_STATE_NONE;
            }
        };
        countdownSoundRunnable = new Runnable() {
            @Override
            public void run() {
                // timerSoundPlayed makes sure the countdown sound plays at most once per timer run.
                if (!timerSoundPlayed) {
                    timerSoundPlayed = true;
                    soundPool.play(recordSoundId, 1.0f, 1.0f, 0, 0, 1);
                }
            }
        };
        captureDoneRunnable = new Runnable() {
            @Override
            public void run() {
                audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
            }
        };
        shutterResetRunnable = new Runnable() {
            @Override
            public void run() {
                shutterButton.setImageResource(preferences.getBoolean("videomode", false)
                        ? R.drawable.ic_shutter_button_rec : R.drawable.ic_shutter_button);
                shutterButton.setVisibility(View.VISIBLE);

                shutterButton.setClickable(true);
            }
        };
        hideCaptureReviewRunnable = new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        captureReview.setVisibility(View.GONE);
                    }
                });
            }
        };
        histogramRunnable = new Runnable() {
            @Override
            public void run() {
                updateHistogram(ShootActivity.this);
                // The histogram bitmap is drawn in place, so its view has to be redrawn.
                histogramView.postInvalidate();
                // Repeats about every 50 ms, like the wearable preview loop, while the histogram is
                // shown and not suspended.
                if (backgroundHandler != null && !histogramSuspended
                        && preferences.getBoolean("histogram", false)) {
                    backgroundHandler.postDelayed(this, 50L);
                }
            }
        };
        lastCaptureRunnable = new Runnable() {
            @Override
            public void run() {
                findLastCapture();
            }
        };

        try {
            cameraController = new CameraController(this);
        } catch (ShootException e) {
            showConnectionError(new RuntimeException("Fatal error creating new camera controller", e));
        }

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        ringerMode = audioManager.getRingerMode();
        soundPool = new SoundPool.Builder().setMaxStreams(2)
                .setAudioAttributes(new AudioAttributes
                        .Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()).build();
        shutterSoundId = soundPool.load(this, R.raw.shutter, 1);
        recordSoundId = soundPool.load(this, R.raw.video_record, 1);
        timerIncrementSoundId = soundPool.load(this, R.raw.timer_increment, 1);
        timerFinalSecondSoundId = soundPool.load(this, R.raw.timer_final_second, 1);

        PreferenceManager.setDefaultValues(this, R.xml.pref_user_interface, false);
        PreferenceManager.setDefaultValues(this, R.xml.pref_camera_operation, false);
        PreferenceManager.setDefaultValues(this, R.xml.pref_extras, false);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        overrides = new OverrideManager(this, preferences, cameraController);
        presets = new PresetManager(preferences, null);

        setContentView(R.layout.activity_camera);
        textureView = (AutoFitTextureView) findViewById(R.id.camera_preview);
        textureView.setOnTouchListener(this);
        textureView.setOnLongClickListener(
                new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        // never consumes the event, passes it down to the onTouch event.
                        return false;
                    }
                }
        );
        cameraOverlay = (ImageView) findViewById(R.id.camera_overlay);

        highlightsBlinkAnimator = AnimatorInflater.loadAnimator(this, R.animator.blink_highlights);

        aimView = findViewById(R.id.aim);
        aimView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (captureState == CAPTURE_STATE_NONE || CAPTURE_STATE_VIDEO_MANUAL == captureState) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_UP:
                            if ((event.getEventTime() - lastTapTime) < ViewConfiguration.getDoubleTapTimeout()) {
                                clearMeteringHotSpot();
                            } else {
                                setFocusAt(aimView.getX() - textureView.getX() + event.getX(),
                                        aimView.getY() - textureView.getY() + event.getY(),
                                        cameraController.isAutoFocusActive() || isOverrideVisible("focus")); // if already in auto-focus mode, lock
                            }

                            lastTapTime = event.getEventTime();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            setFocusAt(aimView.getX() - textureView.getX() + event.getX(),
                                    aimView.getY() - textureView.getY() + event.getY(),
                                    false);
                            break;
                        default:
                            break;
                    }
                }
                return false;
            }
        });
        aimView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        focusRing = (ProgressBar) findViewById(R.id.aim_focus_ring);
        exposureRing = (ImageView) findViewById(R.id.aim_exposure_ring);
        overridesPane = (LinearLayout) findViewById(R.id.overrides_pane);
        cameraMenu = (FrameLayout) findViewById(R.id.camera_menu);
        cameraMenu.setOnTouchListener(this);
        cameraMenuContent = (FrameLayout) findViewById(R.id.camera_menu_content);
        overrideSelectorContent = (LinearLayout) findViewById(R.id.override_selector_content);
        overrideControls = (LinearLayout) findViewById(R.id.override_selector_content_preset);
        cameraMenuContentReveal = (LinearLayout) findViewById(R.id.camera_menu_content_reveal);
        exposureDetails = (TextView) findViewById(R.id.exposure_details);
        infoLabel = (TextView) findViewById(R.id.rec_details);

        final ImageButton menuBtn = (ImageButton) findViewById(R.id.menu_button);
        ((Animatable) menuBtn.getDrawable()).start();
        menuBtn.setOnClickListener(this);

        exposureBlinkAnimator = AnimatorInflater.loadAnimator(getApplicationContext(), R.animator.exposure_blink);
        exposureBlinkAnimator.setTarget(findViewById(R.id.camera_exposure_blink));

        shutterButton = (ImageButton) findViewById(R.id.shutter_button);
        shutterButton.setImageResource(preferences.getBoolean("videomode", false)
                ? R.drawable.ic_shutter_button_rec : R.drawable.ic_shutter_button);
        shutterButton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shutter_enter));

        shutterButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!CameraController.isConnected()) {
                    return false;
                }

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (CameraController.isVideoMode()) {
                            if (!isMenuOpen()) {
                                if (captureState == CAPTURE_STATE_NONE) {
                                    captureState = CAPTURE_STATE_IMAGE_MANUAL;
                                } else if (CAPTURE_STATE_VIDEO_MANUAL == captureState) {
                                    // already in video mode (handled in on up)
                                }
                            }
                        } else {
                            if (captureState == CAPTURE_STATE_NONE) {
                                if (!overrides.hasOverride("burst")) {
                                    // manual (tap) single photo capture
                                    captureState = CAPTURE_STATE_IMAGE_MANUAL;

                                    if (cameraController.isAutoExposureActive()) {
                                        exposureCompensationActive = !overrides.hasOverride("exposurecompensation");

                                        // enter burst capture if hold progresses (i.e. single capture requires quick tap)
                                        backgroundHandler.postDelayed(burstStartRunnable, SHOT_TO_BURST_DELAY);
                                    }

                                    try {
                                        cameraController.triggerMetering();
                                    } catch (ShootException e) {
                                        ShootActivity.reportError(ShootActivity.this,
                                                new RuntimeException("Error locking auto metering for single photo capture", e));
                                    }
                                } else {
                                    // burst photo capture
                                    Log.d(TAG, "Starting burst capture");

                                    captureState = CAPTURE_STATE_BURST;
                                    burstSequenceStart = orientation;
                                    focusPoint = getFocusPoint();

                                    ShootActivity.resetBurstCount(ShootActivity.this);

                                    try {
                                        cameraController.triggerMetering();
                                    } catch (ShootException e) {
                                        ShootActivity.reportError(ShootActivity.this,
                                                new RuntimeException("Error locking auto metering for burst photo capture", e));
                                    }

                                    cameraController.startBurstCapture();
                                }
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (CameraController.isVideoMode()) {
                            if (!isMenuOpen()) {
                                if (v.isPressed()) {
                                    if (captureState == CAPTURE_STATE_IMAGE_MANUAL) {
                                        // video recording started
                                        captureState = CAPTURE_STATE_VIDEO_MANUAL;
                                        playFeedback(2, true, true);

                                        shutterButton.setImageResource(R.drawable.ic_shutter_to_pause_anim);
                                        ((Animatable) shutterButton.getDrawable()).start();

                                        focusRing.setVisibility(View.INVISIBLE);

                                        cameraController.startVideoRecording();

                                        sendConfigToWear();
                                    } else if (CAPTURE_STATE_VIDEO_MANUAL == captureState) {
                                        playFeedback(2, false, false);

                                        shutterButton.setImageResource(R.drawable.ic_shutter_to_rec_anim);
                                        ((Animatable) shutterButton.getDrawable()).start();

                                        mainHandler.postDelayed(
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            cameraController.stopVideoRecording();
                                                        } catch (ShootException e) {
                                                            ShootActivity.reportError(ShootActivity.this,
                                                                    new RuntimeException("Error stopping video capture", e));
                                                        }
                                                    }
                                                },
                                                getResources().getInteger(R.integer.icon_anim_short_duration));

                                        captureState = CAPTURE_STATE_NONE;

                                        sendConfigToWear();
                                    }
                                } else {
                                    // cancelled hold
                                    if (captureState == CAPTURE_STATE_IMAGE_MANUAL) {
                                        captureState = CAPTURE_STATE_NONE;
                                    }
                                }
                            }
                        } else {
                            if (!overrides.hasOverride("burst")) {
                                backgroundHandler.removeCallbacks(burstStartRunnable);

                                if (captureState == CAPTURE_STATE_BURST) {
                                    // a burst started by holding ends on release
                                    cameraController.stopBurstCapture();
                                } else if (v.isPressed()) {
                                    if (captureState == CAPTURE_STATE_IMAGE_MANUAL) {
                                        if (overrides.hasOverride("timer")) {
                                            // timer single shot
                                            captureState = CAPTURE_STATE_IMAGE_AUTO;

                                            int seconds = Integer.parseInt(overrides.getValue("timer"));
                                            backgroundHandler.postDelayed(timerCaptureRunnable, seconds * 1000); // trigger shot after timer elapsed
                                            if (seconds >= 3)
                                                backgroundHandler.postDelayed(countdownSoundRunnable, (seconds - 3) * 1000);

                                            progress.setProgress(100);
                                            progress.setVisibility(View.VISIBLE);
                                            ObjectAnimator anim = ObjectAnimator.ofInt(progress, "progress", 0);
                                            anim.setDuration(seconds * 1000); // duration of whole animation (full progress to 0)
                                            anim.start();

                                            showSnackbar(R.string.override_timer_started);
                                        } else {
                                            captureState = CAPTURE_STATE_IMAGE;
                                            burstSequenceStart = orientation; // keep the orientation at the start of the sequence
                                            focusPoint = getFocusPoint();

                                            try {
                                                cameraController.takePhoto();
                                            } catch (ShootException e) {
                                                ShootActivity.reportError(ShootActivity.this,
                                                        new RuntimeException("Error capturing single photo", e));
                                            }

                                            if (!cameraController.isFlashFiring()) {
                                                playFeedback(1, false, true);
                                            }
                                        }
                                    } else if (captureState == CAPTURE_STATE_IMAGE_AUTO) {
                                        // tapped while the timer runs
                                        backgroundHandler.post(cancelTimerRunnable);
                                    }
                                } else {
                                    // released outside the button: undo the metering locks
                                    if (exposureCompensationActive) {
                                        onOverrideChanged("exposurecompensation", false);
                                    }

                                    try {
                                        if (cameraController.isAutoFocusActive()) {
                                            cameraController.unlockAutoFocus();
                                        }
                                        if (!aeLocked) {
                                            if (cameraController.isAutoExposureActive()) {
                                                cameraController.unlockAutoExposure();
                                            }

                                            if (cameraController.isAutoWhiteBalanceActive()) {
                                                cameraController.unlockAutoWhiteBalance();
                                            }
                                        }
                                    } catch (ShootException e) {
                                        e.printStackTrace();
                                    }

                                    captureState = CAPTURE_STATE_NONE;
                                }
                            } else {
                                cameraController.stopBurstCapture();
                            }
                        }
                        break;
                }

                return false;
            }
        });

        progress = (ProgressBar) findViewById(R.id.shutter_timer);

        View.OnLongClickListener galleryOnLongClick = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                vibrator.vibrate(20);

                ViewStub stub = (ViewStub) findViewById(R.id.context_menu_stub);
                // the stub is gone once it has been inflated
                if (stub != null) {
                    stub.setLayoutResource(R.layout.gallery_context_menu);
                    stub.inflate();
                }

                ShootActivity.showGalleryMenu(ShootActivity.this);

                return true;
            }
        };

        thumbnail = (ImageView) findViewById(R.id.media_thumbnail);
        thumbnail.setOnClickListener(this);
        thumbnail.setOnLongClickListener(galleryOnLongClick);
        thumbnailIcon = (ImageView) findViewById(R.id.media_thumbnail_icon);
        thumbnailIcon.setOnClickListener(this);
        thumbnailIcon.setOnLongClickListener(galleryOnLongClick);

        histogramBitmap = Bitmap.createBitmap(256, 150, Bitmap.Config.ARGB_8888);
        histogramCanvas = new Canvas(histogramBitmap);

        histogramView = (ImageView) findViewById(R.id.histogram);
        histogramView.setOnClickListener(this);

        baselinePaint = new Paint();
        baselinePaint.setColor(getResources().getColor(android.R.color.white));
        barTopPaint = new Paint();
        barTopPaint.setColor(Color.TRANSPARENT);
        barTopPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        strokePaint = new Paint();
        strokePaint.setColor(getResources().getColor(android.R.color.white));
        strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        strokePaint.setStrokeWidth(8.0f);
        strokePaint.setAntiAlias(true);

        switchOverlay = (FrameLayout) findViewById(R.id.shadow_frame);
        switchOverlay.setOnTouchListener(this);
        cameraIcon = (ImageView) findViewById(R.id.switch_camera_hint);
        blackFrame = (FrameLayout) findViewById(R.id.black_frame);
        blackFrame.setOnClickListener(this);

        captureReview = (RelativeLayout) findViewById(R.id.capture_review);
        captureReview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        backgroundHandler.removeCallbacks(hideCaptureReviewRunnable);
                        break;
                }
                return false;
            }
        });

        findViewById(R.id.overrides_pane).setOnTouchListener(this);

        overrideAdapter = new OverridesAdapter(overrides);

        overrideList = (RecyclerView) findViewById(R.id.override_list);
        overrideList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        overrideList.setAdapter(overrideAdapter);
        overrideList.setItemAnimator(itemAnimator);
        overrideList.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                // animate the icon and text of each newly added item
                rotateView(child.findViewById(R.id.override_list_item_icon), true);
                rotateView(child.findViewById(R.id.override_list_item_text), true);
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        itemTouchHelper.attachToRecyclerView(overrideList);

        overlayText = (TextView) findViewById(R.id.snackbar);

        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);

        GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult result) {
                // API_UNAVAILABLE means the Wearable API is unavailable. That case is logged
                // only, with no retry.
                if (result.getErrorCode() == ConnectionResult.API_UNAVAILABLE) {
                    // Play services unavailable for Wear
                    Log.e(TAG, "The Wearable API is unavailable");
                }
            }
        };

        builder.addOnConnectionFailedListener(onConnectionFailedListener);

        apiClient = builder
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle connectionHint) {
                        Log.d(TAG, "Connected to Wearable API: " + connectionHint);

                        Wearable.MessageApi.addListener(apiClient, ShootActivity.this);
                        updateConnectedDataItem(ShootActivity.this);
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                        Log.w(TAG, "onConnectionSuspended: " + cause);
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                        Log.e(TAG, "onConnectionFailed: " + result);
                    }
                })
                .addApi(Wearable.API)
                .build();

        try {
            PackageInfo info = PackageUtils.fetchPackageInfo(getPackageManager(), getPackageName(), 0);
            String desc = info.versionName;
            Log.i(TAG, "Created " + getPackageName() + " ShootActivity version " + desc);
            if (desc.toLowerCase().contains("alpha") || desc.toLowerCase().contains("beta")) {
                findViewById(R.id.application_version).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.application_version)).setText(desc);
            }
        } catch (PackageManager.NameNotFoundException x) {
        }

        startLicenseCheck(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.licenseChecker != null) {
            this.licenseChecker.onDestroy();
        }
        soundPool.release();
    }

    public void onExposureDetailsClick(View view) {
        if (overrideDetailsShown) {
            if (this.cameraController.isAutoExposureActive()) {
                if (isOverrideVisible("exposurecompensation")) {
                    if ("0/1".equals(this.overrides.getValue("exposurecompensation"))) {
                        onOverrideChanged("exposurecompensation", true);
                        return;
                    } else {
                        hideOverrideDetails();
                        return;
                    }
                }
                showOverrideDetails("exposurecompensation");
            } else if (isOverrideVisible("exposurecompensation") || isOverrideVisible("shutterspeed") || isOverrideVisible("iso")) {
                hideOverrideDetails();
            }
        } else if (this.cameraController.isAutoExposureActive()) {
            if (CameraController.hasExposureCompensation()) {
                showOverrideDetails("exposurecompensation");
            }
        } else {
            int shutterSpeedIndex = this.overrideAdapter.indexOf("shutterspeed");
            int isoIndex = this.overrideAdapter.indexOf("iso");
            if (shutterSpeedIndex >= 0 && (isoIndex < 0 || shutterSpeedIndex < isoIndex)) {
                showOverrideDetails("shutterspeed");
            } else if (isoIndex >= 0 && (shutterSpeedIndex < 0 || isoIndex < shutterSpeedIndex)) {
                showOverrideDetails("iso");
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        boolean handled = true;
        // Volume up, volume down and camera keys act as the shutter
        if (KeyEvent.KEYCODE_VOLUME_UP != keyCode && KeyEvent.KEYCODE_VOLUME_DOWN != keyCode && KeyEvent.KEYCODE_CAMERA != keyCode) {
            handled = super.onKeyDown(keyCode, keyEvent);
        } else if (SystemClock.elapsedRealtime() - lastTouchTime <= 1500L) {
            if (!stealthMode && ++touchCount > 1) {
                stealthMode = true;
                setStealthMode(stealthMode);
                Toast.makeText(this, R.string.snackbar_stealth_mode_enabled, Toast.LENGTH_SHORT).show();
            }
        } else if (!stealthMode || stealthKeyReleased) {
            if (CameraController.isVideoMode()) {
                if (!isMenuOpen() && captureState == CAPTURE_STATE_NONE) {
                    // CAPTURE_STATE_IMAGE_MANUAL means armed. Video recording starts on the matching
                    // key-up, not here.
                    captureState = CAPTURE_STATE_IMAGE_MANUAL;
                }
            } else if (captureState == CAPTURE_STATE_NONE && !isMenuOpen() && !isCaptureReviewVisible()) {
                if (!overrides.hasOverride("burst")) {
                    captureState = CAPTURE_STATE_IMAGE_MANUAL;
                    if (cameraController.isAutoExposureActive()) {
                        exposureCompensationActive = !overrides.hasOverride("exposurecompensation");
                        this.backgroundHandler.postDelayed(this.burstStartRunnable, SHOT_TO_BURST_DELAY);
                    }
                    try {
                        this.cameraController.triggerMetering();
                    } catch (ShootException e) {
                        showConnectionError(new RuntimeException("Error locking metering for single photo capture", e));
                    }
                } else {
                    Log.d("ShootActivity", "Starting burst capture");
                    // CAPTURE_STATE_BURST marks a burst. Orientation and focus point are fixed at
                    // the start so every frame of the sequence uses the same values.
                    captureState = CAPTURE_STATE_BURST;
                    burstSequenceStart = orientation;
                    focusPoint = getFocusPoint();
                    this.burstCount = 0;
                    try {
                        this.cameraController.triggerMetering();
                    } catch (ShootException e) {
                        showConnectionError(new RuntimeException("Error locking metering for burst photo capture", e));
                    }
                    this.cameraController.startBurstCapture();
                }
            }
        }
        return handled;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        if (KeyEvent.KEYCODE_VOLUME_UP != keyCode && KeyEvent.KEYCODE_VOLUME_DOWN != keyCode && KeyEvent.KEYCODE_CAMERA != keyCode) {
            if (KeyEvent.KEYCODE_BACK != keyCode) {
                return super.onKeyUp(keyCode, keyEvent);
            }
            if (!keyEvent.isCanceled()) {
                onBackPressed();
            }
            return true;
        } else if (stealthMode && !stealthKeyReleased) {
            if (stealthMode) {
                stealthKeyReleased = true;
            }
        } else if (CameraController.isVideoMode()) {
            if (!isMenuOpen()) {
                // CAPTURE_STATE_IMAGE_MANUAL means armed, so this key-up starts recording. In
                // CAPTURE_STATE_VIDEO_MANUAL recording is running and this key-up stops it.
                if (CAPTURE_STATE_IMAGE_MANUAL == captureState) {
                    captureState = CAPTURE_STATE_VIDEO_MANUAL;
                    playFeedback(2, true, true);
                    this.shutterButton.setImageResource(R.drawable.ic_shutter_to_pause_anim);
                    ((Animatable) this.shutterButton.getDrawable()).start();
                    this.focusRing.setVisibility(View.INVISIBLE);
                    this.cameraController.startVideoRecording();
                    sendConfigToWear();
                } else if (CAPTURE_STATE_VIDEO_MANUAL == captureState) {
                    playFeedback(2, false, false);
                    this.shutterButton.setImageResource(R.drawable.ic_shutter_to_rec_anim);
                    ((Animatable) this.shutterButton.getDrawable()).start();
                    // Recording stops only after the shutter icon animation has run, so the
                    // recording stops in step with the icon change. captureState is reset at
                    // once, so a quick new press is not read as another stop.
                    this.mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ShootActivity.this.cameraController.stopVideoRecording();
                            } catch (ShootException e) {
                                ShootActivity.this.showConnectionError(new RuntimeException("Error stopping video capture", e));
                            }
                        }
                    }, getResources().getInteger(R.integer.icon_anim_short_duration));
                    captureState = CAPTURE_STATE_NONE;
                    sendConfigToWear();
                }
            }
        } else if (overrides.hasOverride("burst")) {
            this.cameraController.stopBurstCapture();
        } else {
            this.backgroundHandler.removeCallbacks(this.burstStartRunnable);
            // Only an armed key with no capture running takes a picture. A release during a
            // running timer posts cancelTimerRunnable instead.
            if (captureState != CAPTURE_STATE_IMAGE_MANUAL || isMenuOpen()) {
                if (CAPTURE_STATE_IMAGE_AUTO == captureState) {
                    this.backgroundHandler.post(this.cancelTimerRunnable);
                } else if (CAPTURE_STATE_BURST == captureState) {
                    // a burst started by holding the key ends on release
                    this.cameraController.stopBurstCapture();
                }
            } else if (overrides.hasOverride("timer")) {
                captureState = CAPTURE_STATE_IMAGE_AUTO;
                // The timer value is parsed as whole seconds. Text that is not a number throws
                // NumberFormatException here. For example, 10 s fires the capture after 10000 ms
                // and countdownSoundRunnable after 7000 ms.
                int seconds = Integer.parseInt(overrides.getValue("timer"));
                this.backgroundHandler.postDelayed(this.timerCaptureRunnable, seconds * 1000);
                // Timers shorter than 3 seconds never post countdownSoundRunnable, because the delay would
                // be negative.
                if (seconds >= 3) {
                    this.backgroundHandler.postDelayed(this.countdownSoundRunnable, (seconds - 3) * 1000);
                }
                this.progress.setProgress(100);
                this.progress.setVisibility(View.VISIBLE);
                ObjectAnimator.ofInt(this.progress, "progress", 0).setDuration(seconds * 1000).start();
                showSnackbar(R.string.override_timer_started);
            } else {
                // CAPTURE_STATE_IMAGE marks a single photo in progress. Orientation and focus
                // point are taken before takePhoto so the capture uses the values from the moment
                // of release.
                captureState = CAPTURE_STATE_IMAGE;
                burstSequenceStart = orientation;
                focusPoint = getFocusPoint();
                try {
                    this.cameraController.takePhoto();
                } catch (ShootException e) {
                    showConnectionError(new RuntimeException("Error capturing single photo", e));
                }
                if (!this.cameraController.isFlashFiring()) {
                    playFeedback(1, false, true);
                }
            }
        }
        return true;
    }

    public void onMenuClick(View view) {
        switch (view.getId()) {
            case R.id.override_switch_camera:
                fadeOverlay(0.0f, true);
                clearMeteringHotSpot();
                applyDisplayMode(false);
                this.shutterButton.setRotationX(0.0f);
                this.shutterButton.animate().rotationX(90.0f).setInterpolator(new DecelerateInterpolator()).setDuration(200).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        ShootActivity.this.shutterButton.setRotationX(270.0f);
                        ShootActivity.this.shutterButton.animate().rotationX(360.0f).setInterpolator(new DecelerateInterpolator()).setDuration(200).start();
                    }
                }).start();
                try {
                    this.overrideList.setAlpha(0.0f);
                    this.cameraController.switchCamera();
                    return;
                } catch (ShootException e) {
                    Log.e("ShootActivity", "Unable to switch to " + (CameraController.isRearFacing() ? "rear" : "front") + " camera");
                    this.overrideList.setAlpha(1.0f);
                    showSnackbar(R.string.override_switch_camera_error_snackbar);
                    return;
                }
            case R.id.override_switch_mode:
                fadeOverlay(0.0f, true);
                clearMeteringHotSpot();
                applyDisplayMode(false);
                this.shutterButton.setImageResource(CameraController.isVideoMode() ? R.drawable.ic_shutter_open_anim : R.drawable.ic_shutter_close_anim);
                ((Animatable) this.shutterButton.getDrawable()).start();
                try {
                    this.overrideList.setAlpha(0.0f);
                    this.cameraController.toggleVideoMode();
                    return;
                } catch (ShootException e) {
                    Log.e("ShootActivity", "Unable to switch to " + (CameraController.isVideoMode() ? "video" : "photo") + " mode");
                    this.overrideList.setAlpha(1.0f);
                    showSnackbar(R.string.override_switch_mode_error_snackbar);
                    return;
                }
            case R.id.override_burst:
                fadeOverlay(0.0f, true);
                if (overrides.hasOverride("burst")) {
                    showOverrideDetails((String) view.getTag());
                    return;
                } else {
                    addOverride(R.id.override_burst_on, null);
                    return;
                }
            case R.id.override_clear_all:
                fadeOverlay(0.0f, true);
                resetOverrides();
                showSnackbar(R.string.override_clear_all_add_snackbar);
                return;
            case R.id.override_load_preset:
                showPresets(R.id.override_load_preset, false);
                return;
            case R.id.override_save_preset:
                showPresets(R.id.override_save_preset, false);
                return;
            case R.id.override_selector_quit:
                finish();
                return;
            case R.id.override_selector_action_settings:
                fadeOverlay(0.0f, true);
                startActivity(new Intent(this, SettingsActivity.class));
                return;
            case R.id.override_shutter_speed:
                fadeOverlay(0.0f, true);
                if (overrides.hasOverride("shutterspeed") || overrides.hasOverride("iso")) {
                    if (!overrides.hasOverride("shutterspeed")) {
                        showSnackbar(R.string.override_shutter_speed_add_snackbar);
                    }
                    showOverrideDetails((String) view.getTag());
                    return;
                }
                Long snappedSpeed = this.exposureTimeNs != null ? nearestShutterSpeed(this.exposureTimeNs.longValue()) : null;
                long manualShutterSpeed = snappedSpeed != null ? snappedSpeed : 0;
                Integer snappedIso = this.isoValue != null ? nearestIso(this.isoValue) : null;
                int manualIso = snappedIso != null ? snappedIso : 0;
                // Auto exposure and auto white balance are unlocked before manual values are
                // added.
                this.cameraController.unlockAutoExposure();
                this.cameraController.unlockAutoWhiteBalance();
                showSnackbar(R.string.override_shutter_speed_and_iso_add_snackbar);
                if (manualShutterSpeed > 0 && !overrides.hasOverride("shutterspeed")) {
                    addOverride(R.id.override_shutter_speed, Long.valueOf(manualShutterSpeed));
                }
                if (manualIso > 0 && !overrides.hasOverride("iso")) {
                    addOverride(R.id.override_iso, Integer.valueOf(manualIso));
                }
                showOverrideDetails((String) view.getTag());
                return;
            case R.id.override_iso:
                fadeOverlay(0.0f, true);
                if (overrides.hasOverride("iso") || overrides.hasOverride("shutterspeed")) {
                    if (!overrides.hasOverride("iso")) {
                        showSnackbar(R.string.override_iso_add_snackbar);
                    }
                    showOverrideDetails((String) view.getTag());
                    return;
                }
                Long snappedShutterSpeed = this.exposureTimeNs != null ? nearestShutterSpeed(this.exposureTimeNs.longValue()) : null;
                long shutterSpeed = snappedShutterSpeed != null ? snappedShutterSpeed : 0;
                int iso = 0;
                if (this.isoValue != null) {
                    Integer snappedIsoValue = nearestIso(this.isoValue);
                    iso = snappedIsoValue != null ? snappedIsoValue : 0;
                }
                this.cameraController.unlockAutoExposure();
                this.cameraController.unlockAutoWhiteBalance();
                showSnackbar(R.string.override_shutter_speed_and_iso_add_snackbar);
                if (iso > 0 && !overrides.hasOverride("iso")) {
                    addOverride(R.id.override_iso, Integer.valueOf(iso));
                }
                if (shutterSpeed > 0 && !overrides.hasOverride("shutterspeed")) {
                    addOverride(R.id.override_shutter_speed, Long.valueOf(shutterSpeed));
                }
                showOverrideDetails((String) view.getTag());
                return;
            case R.id.override_preset_back:
                int[] location = new int[2];
                View presetButton = findViewById(((TextView) this.overrideControls.findViewById(R.id.override_presets_title))
                        .getText().equals(getString(R.string.override_load_preset))
                        ? R.id.override_load_preset
                        : R.id.override_save_preset);
                presetButton.getLocationOnScreen(location);
                Point point = new Point();
                getWindowManager().getDefaultDisplay().getRealSize(point);
                float rotation = findViewById(R.id.camera_menu_content).getRotation();
                // The menu may be rotated, so the button's width and height swap roles
                int centerX = location[0] - this.overridesPane.getWidth()
                        + (rotation % 180.0f == 0.0f ? presetButton.getWidth() : presetButton.getHeight()) / 2;
                int centerY = (rotation % 180.0f == 0.0f ? presetButton.getHeight() : -presetButton.getWidth()) / 2 + location[1];
                final Animator reveal = ViewAnimationUtils.createCircularReveal(this.cameraMenuContentReveal, centerX, centerY,
                        (float) this.cameraMenu.getWidth() / (float) Math.sqrt(2.0), 0.0f);
                this.overrideControls.animate().alpha(0.0f).setInterpolator(new DecelerateInterpolator()).setDuration(100).setStartDelay(0).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        reveal.start();
                    }
                }).start();
                return;
            case R.id.override_preset_manage:
                fadeOverlay(0.0f, true);
                startActivity(new Intent(this, ManagePresetsActivity.class));
                return;
            case R.id.override_preset_add:
                savePreset(-1);
                fadeOverlay(0.0f, true);
                return;
            case R.id.override_preset:
                switch (((Integer) view.getTag(R.string.override_preset_tag_action)).intValue()) {
                    case R.id.override_save_preset:
                        savePreset(((Integer) view.getTag(R.string.override_preset_tag_id)).intValue());
                        fadeOverlay(0.0f, true);
                        showSnackbar(R.string.override_preset_save_snackbar);
                        return;
                    case R.id.override_load_preset:
                        fadeOverlay(0.0f, true);
                        applyPreset(((Integer) view.getTag(R.string.override_preset_tag_id)).intValue());
                        showSnackbar(R.string.override_preset_load_snackbar);
                        return;
                    default:
                        return;
                }
            default:
                fadeOverlay(0.0f, true);
                showOverrideDetails((String) view.getTag());
                return;
        }
    }

    public void onOverrideDetailsClick(View view) {
        hideOverrideDetails();
        switch (view.getId()) {
            case R.id.override_burst_delete:
                onOverrideChanged("burst", true);
                return;
            case R.id.override_details_exposure_compensation_delete:
                onOverrideChanged("exposurecompensation", true);
                return;
            case R.id.override_flash_delete:
                onOverrideChanged("flash", true);
                return;
            case R.id.override_details_focus_delete:
                onOverrideChanged("focus", true);
                return;
            case R.id.override_details_iso_delete:
                onOverrideChanged("iso", true);
                return;
            case R.id.override_output_delete:
                onOverrideChanged("output", true);
                return;
            case R.id.override_details_shutter_speed_delete:
                onOverrideChanged("shutterspeed", true);
                return;
            case R.id.override_details_timer_delete:
                onOverrideChanged("timer", true);
                return;
            case R.id.override_details_white_balance_delete:
                onOverrideChanged("whitebalance", true);
                return;
            case R.id.override_details_hide:
                return;
            default:
                addOverride(view.getId(), null);
                return;
        }
    }

    public void onOverrideListClick(View view) {
        if (overrideDetailsShown) {
            hideOverrideDetails();
        }
        if (this.overrideDetailsLayout == null || !view.getTag().equals(this.overrideDetailsLayout.getTag())) {
            showOverrideDetails((String) view.getTag());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!stealthMode) {
            this.preferences.edit().putString("cameraid", CameraController.getCameraId()).apply();
            this.preferences.edit().putBoolean("videomode", CameraController.isVideoMode()).apply();
        }
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
        endHistogramUpdate();
        // A recording still running when the activity pauses is stopped right away, before the
        // controller shuts down below; the icon animation plays alongside.
        if (CAPTURE_STATE_VIDEO_MANUAL == captureState) {
            this.shutterButton.setImageResource(R.drawable.ic_shutter_to_rec_anim);
            ((Animatable) this.shutterButton.getDrawable()).start();
            try {
                this.cameraController.stopVideoRecording();
            } catch (ShootException e) {
                showConnectionError(new RuntimeException("Error stopping video capture", e));
            }
            captureState = CAPTURE_STATE_NONE;
        }
        fadeOverlay(0.0f, true);
        hideOverrideDetails();
        this.cameraController.shutdown();
        if (this.accelerometer != null && this.magnetometer != null) {
            this.sensorManager.unregisterListener(this.sensorListener);
        }
        introShown = false;
    }

	/**
	 * Responsible for handling licensing callbacks.
	 */
	private final class LicenseCallback implements LicenseCheckerCallback {

		@Override
		public final void allow(final int reason) {

			if (isFinishing()) {
				return; // Don't care, we're no longer in control.
			}

			Log.d("ShootActivity", "LicenseCheckerCallback:allow:" + reason);

			enableApplicationStart();
		}

		@Override
		public final void dontAllow(final int reason) {

			if (isFinishing()) {
				return; // Don't care, we're no longer in control.
			}

			// 291: the check should be retried, no dialog in that case
			if (reason != 291) {
				new AlertDialog.Builder(ShootActivity.this)
						.setIcon(R.drawable.ic_error)
						.setTitle(R.string.license_error_dialog_title)
						.setMessage(R.string.license_error_dialog_message)
						.setNeutralButton(
								R.string.license_error_dialog_neutral_button,
								new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(
											final DialogInterface dialog,
											final int which) {
										finish();
									}
								})
						.setPositiveButton(
								R.string.license_error_dialog_positive_button,
								new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(
											final DialogInterface dialog,
											final int which) {
										startActivity(new Intent(
												Intent.ACTION_VIEW,
												Uri.parse("market://details?id="
														+ getApplicationContext()
																.getPackageName())));
										finish();
									}
								}).setCancelable(false).create().show();
			}

			Log.d("ShootActivity", "LicenseCheckerCallback:dontAllow:" + reason);
		}

		@Override
		public final void applicationError(final int reason) {

			if (isFinishing()) {
				return; // Don't care, we're no longer in control.
			}

			Log.d("ShootActivity", "LicenseCheckerCallback:applicationError:" + reason);
		}

		private LicenseCallback() {
		}
	}

	/**
	 * Called when the licence check allows the application. Nothing in the startup waits for the
	 * result, so this only logs.
	 */
	private void enableApplicationStart() {
		Log.i("ShootActivity", "Licence check passed, application start enabled");
	}

	public static class RemoteControlReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {

				KeyEvent e = intent
						.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
				if (e.getAction() == KeyEvent.ACTION_UP) {
					if (e.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK
							|| e.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY) {
						// A headset button acts like the camera key
						getInstance().onKeyDown(KeyEvent.KEYCODE_CAMERA, e);
						getInstance().onKeyUp(KeyEvent.KEYCODE_CAMERA, e);
					}
				}
			}
		}
	}

	@Override
	public boolean onTouch(final View v, final MotionEvent event) {

		final int viewId = v.getId();
		final boolean requestNoScrolling;

		if (isCaptureReviewVisible()) {
			requestNoScrolling = true;
		} else {

			switch (event.getActionMasked()) {
			case (MotionEvent.ACTION_DOWN): {

				downEvent = MotionEvent.obtain(event);
				lastDownEvent = MotionEvent.obtain(event);
				if (!isMenuOpen()) updateOverrideUi();
				break;
			}
			case (MotionEvent.ACTION_UP): {

				if (downEvent != null) {

					if (gestureActive) {

						final float swipeFraction = ((event.getRawX() - downEvent
								.getRawX()) / getResources()
								.getDisplayMetrics().heightPixels);
						if (menuState == 0) {
							fadeOverlay(
									(swipeSpeed >= 500.0f && swipeFraction > 0.0f)
											|| swipeFraction >= 0.5f ? 1.0f
											: 0.0f, true);

						} else {
							fadeOverlay(
									(swipeSpeed >= 500.0f && swipeFraction < 0.0f)
											|| swipeFraction <= -0.5f ? 0.0f
											: 1.0f, true);
						}

					} else {

						switch (viewId) {
						case (R.id.overrides_pane): {
							if (overrideDetailsShown) hideOverrideDetails();
							break;
						}
						case (R.id.shadow_frame): {
							// Tap on the shadow frame
							fadeOverlay(0.0f, true);
							hideGalleryMenu();
							break;
						}
						case (R.id.camera_preview): {
							// Tap on the screen
							if (v.isPressed() && event.getEventTime()
									- event.getDownTime() < ViewConfiguration
										.getLongPressTimeout() &&
									(captureState == CAPTURE_STATE_NONE || CAPTURE_STATE_VIDEO_MANUAL == captureState) &&
									(CameraController.getMaxAfRegions() > 0 ||
											CameraController.getMaxAeRegions() > 0 ||
											CameraController.getMaxAwbRegions() > 0)) {
								setFocusAt(event.getX(), event.getY(),
										cameraController.isAutoFocusActive() || isOverrideVisible("focus"));
							}

							break;
						}
						}
					}

				}

				// Every finger lift resets gestureActive, so a gesture that began a swipe or pinch
				// cannot leave tap handling blocked.
				gestureActive = false;

				lastTapTime = event.getEventTime();

				break;
			}
			case (MotionEvent.ACTION_POINTER_UP): {

				if (viewId == R.id.camera_preview || viewId == R.id.overrides_pane) {
					if (lastTouchDown != null &&
							CameraController.hasMultipleCameras()) {

						final Float alphaTag = (Float) shutterButton.getTag();
						if (alphaTag == null || Math.abs(alphaTag) < 0.999f) {
							animateCameraSwitch(0.0f, true);
						} else {
							animateCameraSwitch(1.0f, false);
						}

					} else if (lastEvent != null &&
							CameraController.supportsVideo()) {

						final Float alphaTag = (Float) shutterButton.getTag();
						if (alphaTag == null || Math.abs(alphaTag) < 0.999f) {
							switchMode(0.0f, true);
						} else {
							switchMode(1.0f, false);
						}

					}

					lastTouchDown = null;
					lastEvent = null;
					downEvent = null;
				}

				break;
			}
			case (MotionEvent.ACTION_POINTER_DOWN): {

				if ((viewId == R.id.camera_preview || viewId == R.id.overrides_pane) &&
						captureState == CAPTURE_STATE_NONE && !gestureActive && !isGalleryMenuVisible()) {
					switch (event.getPointerCount()) {
					case (2): {
						lastTouchDown = MotionEvent.obtain(event);
						lastEvent = null;
						break;
					}
					case (3): {
						lastTouchDown = null;
						lastEvent = MotionEvent.obtain(event);
						break;
					}
					}
				}

				break;
			}
			case (MotionEvent.ACTION_MOVE): {

				if (lastEvent != null && event.getPointerCount() == 3 &&
						lastEvent.getPointerCount() == 3) {

					final float pinchDistance = (float) Math.sqrt(Math.pow(
							(lastEvent.getRawX() - event.getRawX()),
							2.0d)
							+ Math.pow(
							(lastEvent.getRawY() - event.getRawY()),
							2.0d))
							/ getResources().getDisplayMetrics().density;

					if (captureState == CAPTURE_STATE_NONE && pinchDistance >= 8.0f) {
						gestureActive = true;
					}

					final float pinchSpanDistance = (float) Math.abs(Math
							.sqrt(Math
									.pow((lastEvent.getX(0) - lastEvent
											.getX(2)), 2.0d)
									+ Math.pow(
									(lastEvent.getY(0) - lastEvent
											.getY(2)),
									2.0d))
									-
									Math
											.sqrt(Math
													.pow(
															(event
																	.getX(0) - event
																	.getX(2)),
															2.0d)
															+ Math.pow(
															(event
																	.getY(0) - event
																	.getY(2)),
															2.0d)));

					if (gestureActive
							&& pinchSpanDistance <= 80.0f
							* getResources().getDisplayMetrics().density) {

						float value = pinchDistance / 150.0f;
						if (value >= 1.0f) {

							value = 0.999f;
							lastTouchDown = null;
							downEvent = null;

						}

						switchMode(value, false);

					}

					break;

				}

				if (lastTouchDown != null && event.getPointerCount() == 2 &&
						lastTouchDown.getPointerCount() == 2) {

					final float pinchDistance = (float) Math.sqrt(Math.pow(
							(lastTouchDown.getRawX() - event.getRawX()),
							2.0d)
							+ Math.pow(
							(lastTouchDown.getRawY() - event.getRawY()),
							2.0d))
							/ getResources().getDisplayMetrics().density;

					if (captureState == CAPTURE_STATE_NONE && pinchDistance >= 8.0f) {
						gestureActive = true;
					}

					final float pinchSpanDistance = (float) Math.abs(Math
							.sqrt(Math
									.pow((lastTouchDown.getX(0) - lastTouchDown
											.getX(1)), 2.0d)
									+ Math.pow(
									(lastTouchDown.getY(0) - lastTouchDown
											.getY(1)),
									2.0d))
									-
									Math
											.sqrt(Math
													.pow(
															(event
																	.getX(0) - event
																	.getX(1)),
															2.0d)
															+ Math.pow(
															(event
																	.getY(0) - event
																	.getY(1)),
															2.0d)));

					if (gestureActive
							&& pinchSpanDistance <= 80.0f
							* getResources().getDisplayMetrics().density) {

						float value = pinchDistance / 150.0f;
						if (value >= 1.0f) {

							value = 0.999f;
							lastEvent = null;
							downEvent = null;

						}

						animateCameraSwitch(value, false);

					}

					break;

				}
				if (downEvent != null) {

					if (event.getEventTime() > lastDownEvent.getEventTime()) {
						swipeSpeed = Math.abs(
								((event.getRawX() - lastDownEvent.getRawX()) /
										getResources().getDisplayMetrics().density) *
										1000f /
										(event.getEventTime() - lastDownEvent.getEventTime()));
					}

					lastDownEvent = MotionEvent.obtain(event);

					final boolean horizontalSwipe = Math.abs(event.getRawX()
							- downEvent.getRawX()) > Math.abs(event.getRawY()
							- downEvent.getRawY());
					final float swipeDistanceH = Math.abs(event.getRawX()
							- downEvent.getRawX())
							/ getResources().getDisplayMetrics().density;

					if ((captureState == CAPTURE_STATE_NONE || CAPTURE_STATE_VIDEO_MANUAL == captureState) &&
							!isGalleryMenuVisible() &&
							horizontalSwipe &&
							swipeDistanceH >= 16.0f) {
						gestureActive = true;
					}

					if (gestureActive) {

						float swipeFraction = ((event.getRawX() - downEvent
								.getRawX()) / getResources()
								.getDisplayMetrics().heightPixels);
						if (Math.abs(swipeFraction) > 1.0f) {
							swipeFraction = Math.signum(swipeFraction);
						}

						if (menuState == 0
								&& swipeFraction >= 0.0f) {
							fadeOverlay(Math.abs(swipeFraction), false);

						} else if (menuState == 1
								&& swipeFraction <= 0.0f) {
							fadeOverlay(1.0f - Math.abs(swipeFraction), false);
						}

					}

				}

				break;
			}
			}

			// only touches on the preview are passed on to its other listeners
			requestNoScrolling = (viewId != R.id.camera_preview);
		}

		return requestNoScrolling;
	}

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		// This is the immersive-sticky fullscreen flag set. It is applied again on focus and on
		// every visibility change because the system clears it.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

	@Override
	protected void onResume() {

		super.onResume();

		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				Log.i("ShootActivity", "Updating system ui flags due to visibility change");
				// immersive sticky fullscreen, navigation hidden
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			}
		});

		if (textureView.isAvailable())
		    openCamera();
		else
            textureView.setSurfaceTextureListener(surfaceListener);

		if (accelerometer != null && magnetometer != null) {
			sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL, backgroundHandler);
			sensorManager.registerListener(sensorListener, magnetometer, SensorManager.SENSOR_DELAY_NORMAL, backgroundHandler);
		}

		final WindowManager.LayoutParams	layout;

		layout				= getWindow().getAttributes();
		layout.screenBrightness		= preferences.getBoolean("maxbrightness",
											false) ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		getWindow().setAttributes(layout);

		captureState = CAPTURE_STATE_NONE;
        overrideList.setAlpha(0f);
        infoLabel.setAlpha(0f);
		hideOverrideDetails();
		hideGalleryMenu();

		updateUiRotation(true);

		setHistogramVisible(preferences.getBoolean("histogram", true), true);

		// stealthKeyReleased keeps the persisted value so later toggles can compare against it.
		// The tap counter and timer restart on each resume.
		stealthKeyReleased = stealthMode = preferences.getBoolean("stealthmode", false);
		lastTouchTime = SystemClock.elapsedRealtime();
		touchCount = 0;
		setStealthMode(stealthMode);
		scheduleUpdate();
	}

	  @Override
	    protected void onStart() {
	        super.onStart();
	        if (backgroundThread == null) {
	            backgroundThread = new HandlerThread("ShootBackgroundThread");
	            backgroundThread.start();
	            backgroundHandler = new Handler(backgroundThread.getLooper());
	            Log.i("ShootActivity", "Background thread 'ShootBackgroundThread' started");
	        }

	        registerReceiver(
	                ringerReceiver,
	                new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION));

	        audioManager
					.registerMediaButtonEventReceiver(new ComponentName(this
							.getPackageName(), RemoteControlReceiver.class
							.getName()));

	        apiClient.connect();

			captureIntentMode = false;
			externalCapture = false;

			// Handle camera Intents

			final Intent intent = getIntent();
			// An intent without an action (an explicit start) is a plain start.
			final String action = intent.getAction() == null ? "" : intent.getAction();
			if (action.equals(MediaStore.ACTION_IMAGE_CAPTURE) ||
					action.equals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA)) {

				captureIntentMode = true;
				Log.i("ShootActivity", "Running in capture intent mode");

				final Uri output = intent
						.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
				if (output != null) {
					outputUri = output;
				}

			} else if (action.equals(MediaStore.ACTION_IMAGE_CAPTURE_SECURE) ||
					action.equals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE)) {

				// Secure capture intents set externalCapture rather than captureIntentMode. The
				// output URI is replaced only when one is supplied, so a previous value can
				// remain.
				externalCapture = true;
				Log.i("ShootActivity", "Running in capture secure intent mode");

				final Uri output = intent
						.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
				if (output != null) {
					outputUri = output;
				}

			}

	        if (preferences.getBoolean("firststart", true)) {

			startActivity(new Intent(this, IntroActivity.class));
			try {
				final PackageInfo pInfo = PackageUtils
						.fetchPackageInfo(getPackageManager(), getPackageName(),
								0);
				final int version = pInfo.versionCode;
				Editor edit = preferences.edit();
				edit.putInt("installedversion", version);
				edit.apply();
			} catch (final PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

		}

			try {

				final PackageInfo pInfo = PackageUtils.fetchPackageInfo(
						getPackageManager(), getPackageName(), 0);
				final int version = pInfo.versionCode;
				if (preferences.getInt("installedversion", 0) != version) {

					new AlertDialog.Builder(this)
							.setIcon(R.drawable.ic_information)
							.setTitle(R.string.new_version_dialog_title)
							.setMessage(R.string.new_version_dialog_message)
							.setNeutralButton(
									R.string.new_version_dialog_neutral_button,
									new DialogInterface.OnClickListener() {
										@Override
										public final void onClick(
												final DialogInterface dialog,
												final int which) {
											startActivity(new Intent(
													ShootActivity.this,
													AboutActivity.class));
											dialog.dismiss();
										}
									})
							.setPositiveButton(android.R.string.ok, null)
							.create().show();

					Editor edit = preferences.edit();
					edit.putInt("installedversion", version);
					edit.apply();

				}

			} catch (final PackageManager.NameNotFoundException e) {
			}

		}

		/** Called when the activity is being stopped.
		 */
		@Override
		protected void onStop () {
			super.onStop();

			unregisterReceiver(ringerReceiver);

			audioManager
			.unregisterMediaButtonEventReceiver(new ComponentName(this
					.getPackageName(), RemoteControlReceiver.class
					.getName()));

	        Wearable.MessageApi.removeListener(apiClient, this);

			apiClient.disconnect();

	        if (backgroundHandler != null) {
	            backgroundHandler.removeCallbacksAndMessages(null);
	            backgroundHandler = null;
	        }
	        if (backgroundThread != null) {
	            backgroundThread.quitSafely();
	            try {
	                backgroundThread.join();
	            } catch (InterruptedException e) {
	                e.printStackTrace();
	            } finally {
	                backgroundThread = null;
	                Log.i("ShootActivity", "Background thread 'ShootBackgroundThread' stopped");
	            }
	        }

			startService(new Intent(this, NotifyWearableService.class));

	}
}
