package com.dranevo.shoot;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Animatable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.g;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.t;
import com.google.android.gms.wearable.h;
import com.google.android.gms.wearable.m;

import app.security.PackageUtils;

public class ShootActivity extends g implements View.OnClickListener, View.OnTouchListener, h.a {
    private static final String TAG = "ShootActivity";

    private static final int CAPTURE_STATE_NONE = 0;
    private static final int CAPTURE_STATE_IMAGE_MANUAL = 1;
    private static final int CAPTURE_STATE_VIDEO_MANUAL = 5;
    private static final int CAPTURE_STATE_IMAGE_AUTO = 2;
    private static final int CAPTURE_STATE_IMAGE = 3;
    private static final int CAPTURE_STATE_VIDEO_AUTO = 4;

    private static final long SHOT_TO_BURST_DELAY = 1500L;

    private static ShootActivity instance;
    static int captureMode2 = 0;
    private static boolean active = true;
    private static boolean isPaused = false;
    private static boolean busy = false;
    static int orientation = 0;
    static int burstSequenceStart = 0;
    private static int connectionRetries = 0;
    private static boolean cameraBusy = false;
    static boolean aeLocked = false;
    static boolean exposureCompensationActive = false;
    private static boolean cameraReady = false;
    private static boolean captureIntentMode = false;
    private static int lastDocumentLength = 0;
    private static boolean stateFlag = false;
    private static long lastTouchTime = 0L;
    private static long lastTapTime = 0L;
    static PointF focusPoint = new PointF(0.5F, 0.5F);
    CameraController cameraController;
    private Exception lastError;
    Handler uiHandler;
    SharedPreferences preferences;
    OverrideManager overrides;
    private PresetManager presets;
    Uri mediaUri;
    private Uri outputUri;
    ImageView gridView;
    private ImageButton shutterButton;
    ProgressBar progress;
    private View aimView;
    private ProgressBar exposureProgress;
    private ImageView exposureRing;
    private TextView snackbar;
    FrameLayout switchOverlay;
    private ImageView cameraIcon;
    private FrameLayout blackFrame;
    private FrameLayout cameraMenu;
    private FrameLayout blendPanel;
    LinearLayout cameraMenu2;
    LinearLayout overrideControls;
    LinearLayout cameraMenuContentReveal;
    private Bitmap histogramBitmap;
    Canvas histogramCanvas;
    Paint baselinePaint;
    Paint barTopPaint;
    Paint strokePaint;
    RelativeLayout captureReview;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;
    private float[] accelerometerValues;
    private float[] accelerometerValues2;
    private Vibrator vibrator;
    private AudioManager audioManager;
    private int ringerMode;
    SoundPool soundPool;
    private LinearLayout menuLayout;
    private RecyclerView overrideList;
    private OverridesAdapter overrideAdapter;
    AutoFitTextureView textureView;
    ImageView cameraOverlay;
    private Animator focusBlinkAnimator;
    private Animator exposureBlinkAnimator;
    private TextView exposureDetails;
    private TextView infoLabel;
    private ImageView histogramView;
    ImageView thumbnail;
    com.google.android.gms.common.api.c apiClient;
    private Runnable burstStartRunnable;
    private Runnable focusLockRunnable;
    private Runnable exposureRunnable;
    private Runnable resetRunnable;
    Runnable captureRunnable;
    Runnable timerCaptureRunnable;
    private Runnable pauseCaptureRunnable;
    Runnable stopRunnable;
    Runnable captureDoneRunnable;
    Runnable shutterResetRunnable;
    private Runnable clearRunnable;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private float[] angles = new float[3];
    private int shutterSoundId = -1;
    private int recordSoundId = -1;
    int timerIncrementSoundId = -1;
    int timerFinalSecondSoundId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityManager.TaskDescription taskDescription =
                new ActivityManager.TaskDescription(getString(R.string.application_label),
                        BitmapFactory.decodeResource(getResources(), R.mipmap.ic_application),
                        getResources().getColor(R.color.pink));
        setTaskDescription(taskDescription);

        instance = this;
        // lastTouchTime is set non-zero as soon as the activity exists, so code that checks for a
        // zero value can tell whether onCreate has run.
        lastTouchTime = 1;

        // active is false only under the package name "com.dranevo.shoot". Any other package
        // name sets it to true.
        active = !getPackageName().equals("com.dranevo.shoot");

        burstStartRunnable = new Runnable() {
            @Override
            public void run() {
                // This runnable is posted with SHOT_TO_BURST_DELAY when the shutter goes down. It
                // may run after the button was released or the state changed, so it only starts a
                // burst if the press is still an unfinished manual single shot.
                if (captureMode2 != CAPTURE_STATE_IMAGE_MANUAL) {
                    Log.d(TAG, "Capture state has changed, not starting burst");
                    return;
                }

                Log.d(TAG, "Starting burst capture");

                // Burst uses CAPTURE_STATE_VIDEO_AUTO as its state value. Code that tests for a
                // running burst has to compare against this constant, not against its name.
                captureMode2 = CAPTURE_STATE_VIDEO_AUTO;
                // The orientation is stored at the start of the sequence, so every frame of the
                // burst keeps the same orientation even if the device turns during capture.
                burstSequenceStart = orientation;
                focusPoint = getFocusPoint();

                ShootActivity.prepareBurst(ShootActivity.this);

                try {
                    // If metering fails, the error is shown but the burst still starts, without
                    // the metering lock.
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
                // aeLocked is set only after triggerMetering succeeds. A failure returns early, so
                // the flag never claims a lock that did not happen.
                aeLocked = true;

                if (exposureCompensationActive) {
                    exposureCompensationActive = false;
                }

                // This refocuses at the aim view's current margins, so the lock applies where the
                // aim indicator already sits and not at a new touch point.
                setFocusAt(((FrameLayout.LayoutParams) aimView.getLayoutParams()).leftMargin,
                        ((FrameLayout.LayoutParams) aimView.getLayoutParams()).topMargin,
                        true);
            }
        };
        exposureRunnable = new Runnable() {
            @Override
            public void run() {
                if (cameraController != null) {
                    // If exposure is already locked, metering is not triggered again, so the
                    // stored focusPoint and lock stay as the user set them.
                    if (!aeLocked) {
                        focusPoint = getFocusPoint();
                        try {
                            cameraController.triggerMetering();
                        } catch (ShootException e) {
                            showConnectionError(new RuntimeException("Error metering", e));
                        }
                    }
                }

                // This line runs even when cameraController is null, so it would throw in that
                // case. The null check above only guards the metering part.
                setFocusAt(((FrameLayout.LayoutParams) aimView.getLayoutParams()).leftMargin,
                        ((FrameLayout.LayoutParams) aimView.getLayoutParams()).topMargin,
                        cameraController.isAutoFocusActive() || isOverrideVisible("focus"));
            }
        };
        resetRunnable = new Runnable() {
            @Override
            public void run() {
                // Each lock is released only if it is currently active. A failure partway through
                // leaves the remaining locks in place, and the error is only printed.
                try {
                    if (cameraController.isAutoExposureActive()) {
                        cameraController.unlockAutoExposure();
                    }
                    if (cameraController.isAutoFocusActive()) {
                        cameraController.unlockAutoFocus();
                    }
                    if (cameraController.isAwbLocked()) {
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
                // busy is cleared before the photo is taken, so stopRunnable can play its sound
                // again on the next timer run.
                busy = false;

                try {
                    cameraController.takePhoto();
                } catch (ShootException e) {
                    e.printStackTrace();
                }
            }
        };
        timerCaptureRunnable = new Runnable() {
            @Override
            public void run() {
                busy = false;

                try {
                    cameraController.takePhoto();
                } catch (ShootException e) {
                    e.printStackTrace();
                }

                // While the flash fires, the state stays CAPTURE_STATE_IMAGE_AUTO and the timer
                // progress stays visible. Flash completion is left to update them.
                if (!cameraController.isFlashFiring()) {
                    captureMode2 = CAPTURE_STATE_IMAGE;

                    progress.setIndeterminate(false);
                    progress.setVisibility(View.INVISIBLE);
                }
            }
        };
        pauseCaptureRunnable = new Runnable() {
            @Override
            public void run() {
                // a tap while the timer runs cancels the pending shot
                uiHandler.removeCallbacks(timerCaptureRunnable);
                // Both the shot and the countdown sound have to be removed. If only the shot were
                // removed, the record sound could still play for a shot that never happens.
                uiHandler.removeCallbacks(stopRunnable);
                progress.setVisibility(View.INVISIBLE);
                captureMode2 = CAPTURE_STATE_NONE;
            }
        };
        stopRunnable = new Runnable() {
            @Override
            public void run() {
                // busy makes sure the countdown sound plays at most once per timer run.
                if (!busy) {
                    busy = true;
                    soundPool.play(recordSoundId, 1.0f, 1.0f, 0, 0, 1);
                }
            }
        };
        captureDoneRunnable = new Runnable() {
            @Override
            public void run() {
                // This unmutes the system stream. Whatever muted it for the capture must post this
                // runnable, or system sounds stay muted.
                audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
            }
        };
        shutterResetRunnable = new Runnable() {
            @Override
            public void run() {
                // The icon is chosen from the "videomode" preference each time, so it reflects the
                // current mode rather than the mode at creation.
                shutterButton.setImageResource(preferences.getBoolean("videomode", false)
                        ? R.drawable.ic_shutter_button_rec : R.drawable.ic_shutter_button);
                shutterButton.setVisibility(View.VISIBLE);

                // The button becomes clickable again only here, so any code path that disables it
                // must post this runnable.
                shutterButton.setClickable(true);
            }
        };
        clearRunnable = new Runnable() {
            @Override
            public void run() {
                captureReview.setVisibility(View.GONE);
            }
        };

        try {
            // If construction fails, the error is shown and cameraController stays null. The
            // OverrideManager created below still receives that null, and many handlers use the
            // controller without checking.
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
        // Two streams are allowed, so the shutter sound and a timer or record sound can overlap.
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

        // The third argument is false, so defaults are written only on the first run. Values the
        // user has already changed are kept.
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

        focusBlinkAnimator = AnimatorInflater.loadAnimator(this, R.animator.blink_highlights);

        aimView = findViewById(R.id.aim);
        aimView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Focus taps are taken only when idle or while manually recording video. During a
                // photo, timer or burst, the metering stays where it is.
                if (captureMode2 == CAPTURE_STATE_NONE || CAPTURE_STATE_VIDEO_MANUAL == captureMode2) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_UP:
                            // A second tap within the system double-tap timeout clears the
                            // metering spot instead of setting a new one.
                            if ((event.getEventTime() - lastTapTime) < ViewConfiguration.getDoubleTapTimeout()) {
                                clearMeteringHotSpot();
                            } else {
                                // Event coordinates are relative to the aim view. Adding the aim
                                // view position and subtracting the texture view position converts
                                // them to preview coordinates.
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
                // The handler always returns false, so the event keeps propagating to the other
                // listeners.
                return false;
            }
        });
        aimView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so it does not also trigger a long-click
                // action elsewhere.
                return true;
            }
        });
        exposureProgress = (ProgressBar) findViewById(R.id.aim_focus_ring);
        exposureRing = (ImageView) findViewById(R.id.aim_exposure_ring);
        menuLayout = (LinearLayout) findViewById(R.id.overrides_pane);
        cameraMenu = (FrameLayout) findViewById(R.id.camera_menu);
        cameraMenu.setOnTouchListener(this);
        blendPanel = (FrameLayout) findViewById(R.id.camera_menu_content);
        cameraMenu2 = (LinearLayout) findViewById(R.id.override_selector_content);
        overrideControls = (LinearLayout) findViewById(R.id.override_selector_content_preset);
        cameraMenuContentReveal = (LinearLayout) findViewById(R.id.camera_menu_content_reveal);
        exposureDetails = (TextView) findViewById(R.id.exposure_details);
        infoLabel = (TextView) findViewById(R.id.rec_details);

        final ImageButton menuBtn = (ImageButton) findViewById(R.id.menu_button);
        Animatable a = (Animatable) menuBtn.getDrawable();
        a.start();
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
                // Shutter touches are ignored until the camera reports it is connected.
                if (!CameraController.isConnected2()) {
                    return false;
                }

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // In video mode, ACTION_DOWN only marks the press as pending. The decision
                        // to start or stop recording is made on ACTION_UP, and only if the release
                        // stays on the button.
                        if (CameraController.isVideoMode()) {
                            if (!isVideoMode()) {
                                if (captureMode2 == CAPTURE_STATE_NONE) {
                                    captureMode2 = CAPTURE_STATE_IMAGE_MANUAL;
                                } else if (CAPTURE_STATE_VIDEO_MANUAL == captureMode2) {
                                    // already in video mode (handled in on up)
                                }
                            }
                        } else {
                            if (captureMode2 == CAPTURE_STATE_NONE) {
                                if (!overrides.hasOverride("burst")) {
                                    // manual (tap) single photo capture
                                    captureMode2 = CAPTURE_STATE_IMAGE_MANUAL;

                                    // The hold-for-burst timer is posted only when auto exposure
                                    // is active. Without it, holding the shutter never turns into
                                    // a burst.
                                    if (cameraController.isAutoExposureActive()) {
                                        // This remembers whether exposure compensation was not
                                        // overridden, so a cancelled press can later reset the
                                        // "exposurecompensation" override.
                                        exposureCompensationActive = !overrides.hasOverride("exposurecompensation");

                                        // enter burst capture if hold progresses (i.e. single capture requires quick tap)
                                        uiHandler.postDelayed(burstStartRunnable, SHOT_TO_BURST_DELAY);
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

                                    captureMode2 = CAPTURE_STATE_VIDEO_AUTO;
                                    burstSequenceStart = orientation;
                                    focusPoint = getFocusPoint();

                                    ShootActivity.prepareBurst(ShootActivity.this);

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
                            if (!isVideoMode()) {
                                // isPressed is false when the finger slid off the button, which
                                // counts as a cancelled hold.
                                if (v.isPressed()) {
                                    if (captureMode2 == CAPTURE_STATE_IMAGE_MANUAL) {
                                        // video recording started
                                        captureMode2 = CAPTURE_STATE_VIDEO_MANUAL;
                                        ShootActivity.setControlsConfig(ShootActivity.this, 2, true, true);

                                        shutterButton.setImageResource(R.drawable.ic_shutter_to_pause_anim);
                                        Animatable a = (Animatable) shutterButton.getDrawable();
                                        a.start();

                                        exposureProgress.setVisibility(View.INVISIBLE);

                                        cameraController.startVideoRecording();

                                        sendConfigToWear();
                                    } else if (CAPTURE_STATE_VIDEO_MANUAL == captureMode2) {
                                        ShootActivity.setControlsConfig(ShootActivity.this, 2, false, false);

                                        shutterButton.setImageResource(R.drawable.ic_shutter_to_rec_anim);
                                        Animatable a = (Animatable) shutterButton.getDrawable();
                                        a.start();

                                        // Recording stops only after the icon animation has
                                        // finished, so the stop does not interrupt it.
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

                                        // The state goes back to idle right away, before the
                                        // delayed stop runs. A new press during that delay starts
                                        // from CAPTURE_STATE_NONE.
                                        captureMode2 = CAPTURE_STATE_NONE;

                                        sendConfigToWear();
                                    }
                                } else {
                                    // cancelled hold
                                    if (captureMode2 == CAPTURE_STATE_IMAGE_MANUAL) {
                                        captureMode2 = CAPTURE_STATE_NONE;
                                    }
                                }
                            }
                        } else {
                            if (!overrides.hasOverride("burst")) {
                                // Releasing cancels the pending burst start, so a quick tap stays
                                // a single shot.
                                uiHandler.removeCallbacks(burstStartRunnable);

                                if (v.isPressed()) {
                                    if (captureMode2 == CAPTURE_STATE_IMAGE_MANUAL) {
                                        if (overrides.hasOverride("timer")) {
                                            // timer single shot
                                            captureMode2 = CAPTURE_STATE_IMAGE_AUTO;

                                            // The "timer" override value must parse as a whole
                                            // number of seconds. Anything else throws
                                            // NumberFormatException.
                                            int seconds = Integer.parseInt(overrides.getValue("timer"));
                                            uiHandler.postDelayed(timerCaptureRunnable, seconds * 1000); // trigger shot after timer elapsed
                                            // The countdown sound is scheduled 3 seconds before
                                            // the shot. For example, with 10 s it plays at 7 s.
                                            // Timers shorter than 3 s get no sound.
                                            if (seconds >= 3)
                                                uiHandler.postDelayed(stopRunnable, (seconds - 3) * 1000);

                                            progress.setProgress(100);
                                            progress.setVisibility(View.VISIBLE);
                                            // The progress bar animates from 100 down to 0 over
                                            // the whole timer. For example, 5 s gives 5000 ms.
                                            ObjectAnimator anim = ObjectAnimator.ofInt(progress, "progress", 0);
                                            anim.setDuration(seconds * 1000); // duration of whole animation (full progress to 0)
                                            anim.start();

                                            ShootActivity.showToast(ShootActivity.this, R.string.override_timer_started);
                                        } else {
                                            captureMode2 = CAPTURE_STATE_IMAGE;
                                            // The orientation is captured at the moment of
                                            // capture, and photos use it instead of the live
                                            // value.
                                            burstSequenceStart = orientation; // keep the orientation at the start of the sequence
                                            focusPoint = getFocusPoint();

                                            try {
                                                cameraController.takePhoto();
                                            } catch (ShootException e) {
                                                ShootActivity.reportError(ShootActivity.this,
                                                        new RuntimeException("Error capturing single photo", e));
                                            }

                                            if (!cameraController.isFlashFiring()) {
                                                // The controls are reconfigured right away only if
                                                // no flash fires. Otherwise the flash sequence has
                                                // to do it.
                                                ShootActivity.setControlsConfig(ShootActivity.this, 1, false, true);
                                            }
                                        }
                                    } else if (captureMode2 == CAPTURE_STATE_IMAGE_AUTO) {
                                        // tapped while the timer runs
                                        uiHandler.post(pauseCaptureRunnable);
                                    }
                                } else {
                                    // released outside the button: undo the metering locks
                                    if (exposureCompensationActive) {
                                        ShootActivity.resetOverride(ShootActivity.this, "exposurecompensation");
                                    }

                                    try {
                                        if (cameraController.isAutoFocusActive()) {
                                            cameraController.unlockAutoFocus();
                                        }
                                        // If exposure was locked explicitly through
                                        // focusLockRunnable, the AE and AWB locks are kept. Focus
                                        // is always unlocked.
                                        if (!aeLocked) {
                                            if (cameraController.isAutoExposureActive()) {
                                                cameraController.unlockAutoExposure();
                                            }

                                            if (cameraController.isAwbLocked()) {
                                                cameraController.unlockAutoWhiteBalance();
                                            }
                                        }
                                    } catch (ShootException e) {
                                        e.printStackTrace();
                                    }

                                    captureMode2 = CAPTURE_STATE_NONE;
                                }
                            } else {
                                // When the "burst" override is set, releasing the shutter ends the
                                // burst whether or not the finger is still on the button.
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

                ShootActivity.showReviewPanel(ShootActivity.this);

                return true;
            }
        };

        thumbnail = (ImageView) findViewById(R.id.media_thumbnail);
        thumbnail.setOnClickListener(this);
        thumbnail.setOnLongClickListener(galleryOnLongClick);
        gridView = (ImageView) findViewById(R.id.media_thumbnail_icon);
        gridView.setOnClickListener(this);
        gridView.setOnLongClickListener(galleryOnLongClick);

        // The histogram bitmap is 256 pixels wide, one column per 8-bit level, and 150 pixels
        // tall.
        histogramBitmap = Bitmap.createBitmap(256, 150, Bitmap.Config.ARGB_8888);
        histogramCanvas = new Canvas(histogramBitmap);

        histogramView = (ImageView) findViewById(R.id.histogram);
        histogramView.setOnClickListener(this);

        baselinePaint = new Paint();
        baselinePaint.setColor(getResources().getColor(android.R.color.white));
        barTopPaint = new Paint();
        barTopPaint.setColor(Color.TRANSPARENT);
        // The CLEAR transfer mode erases pixels, so drawing with this paint cuts a transparent
        // area out of the histogram instead of painting over it.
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
                        // Touching the review panel cancels its pending auto-hide, so it stays
                        // open while in use.
                        uiHandler.removeCallbacks(clearRunnable);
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
        swipeTouchHelper.a(overrideList);

        snackbar = (TextView) findViewById(R.id.snackbar);

        com.google.android.gms.common.api.c.a builder = new com.google.android.gms.common.api.c.a(this);

        com.google.android.gms.common.api.c.c_2 onConnectionFailedListener = new com.google.android.gms.common.api.c.c_2() {
            @Override
            public void a(ConnectionResult result) {
                // A result code of 16 means the Wearable API is unavailable. That case is logged
                // only, with no retry.
                if (result.c == 16) {
                    // Play services unavailable for Wear
                    Log.e(TAG, "The Wearable API is unavailable");
                }
            }
        };

        // The check passes a constant true, so it always succeeds. The client id is then set to 0
        // just below.
        t.b(true, "clientId must be non-negative");
        builder.b_3 = 0;
        builder.a = t.a(this, "Null activity is not permitted.");
        builder.c_3 = onConnectionFailedListener;

        apiClient = builder
                .a(new com.google.android.gms.common.api.c.b() {
                    @Override
                    public void a(Bundle connectionHint) {
                        Log.d(TAG, "Connected to Wearable API: " + connectionHint);

                        // This registers the activity for Wearable messages only after connecting.
                        // Registering before the connection exists would have no client to attach
                        // to.
                        m.c.a(apiClient, ShootActivity.this);
                    }

                    @Override
                    public void a(int cause) {
                        Log.w(TAG, "onConnectionSuspended: " + cause);
                    }
                })
                .a(new com.google.android.gms.common.api.c.c_2() {
                    @Override
                    public void a(ConnectionResult result) {
                        Log.e(TAG, "onConnectionFailed: " + result);
                    }
                })
                .a(m.m)
                .a();

        try {
            PackageInfo info = PackageUtils.fetchPackageInfo(getPackageManager(), getPackageName(), 0);
            String desc = info.versionName;
            Log.i(TAG, "Created " + getPackageName() + " ShootActivity version " + desc);
            // The version label is shown only for version names containing "alpha" or "beta",
            // compared in lowercase. A missing package info is ignored, and the label stays
            // hidden.
            if (desc.toLowerCase().contains("alpha") || desc.toLowerCase().contains("beta")) {
                findViewById(R.id.application_version).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.application_version)).setText(desc);
            }
        } catch (PackageManager.NameNotFoundException x) {
        }
    }
}
