package com.dranevo.shoot;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Animatable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.app.g;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.wearable.h;

public class ShootActivity extends g implements View.OnClickListener, View.OnTouchListener, h.a {
    static int progressCountdown = 0;
    private static boolean active = true;
    private static boolean cameraInFront = false;
    static int orientation = 0;
    static int burstSequenceStart = 0;
    private static boolean isPaused = false;
    static boolean exposureCompensationActive = false;
    static boolean autoExposure = false;
    private static int captureMode = 0;
    static boolean stealthMode = false;
    private static boolean stealthKeyReleased = false;
    private static long lastTouchTime = 0L;
    private static int touchCount = 0;
    private static long lastTapTime = 0L;
    private static MotionEvent downEvent = null;
    private static float swipeDistance = 0.0f;
    static PointF focusPoint = new PointF(0.5f, 0.5f);
    CameraController cameraController;
    private Exception lastError;
    Handler uiHandler;
    SharedPreferences preferences;
    OverrideManager overrides;
    private PresetManager presetManager;
    private Uri outputUri;
    private ImageButton shutterButton;
    ProgressBar progress;
    private ProgressBar exposureProgress;
    private FrameLayout cameraMenu;
    LinearLayout overrideControls;
    LinearLayout cameraMenuContentReveal;
    private ViewGroup menuContainer;
    private Long exposureTimeNs;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;
    private float[] accelerometerValues;
    private Vibrator vibrator;
    private LinearLayout menuLayout;
    private RecyclerView overrideList;
    private OverridesAdapter overrideAdapter;
    private Integer isoValue;
    private int burstCount;
    private com.google.android.vending.licensing.d licenseChecker;
    private Runnable burstStartRunnable;
    Runnable timerCaptureRunnable;
    private Runnable pauseCaptureRunnable;
    Runnable stopRunnable;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private float[] magnetometerValues = new float[3];

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The license checker may never have been created, so it is released only when present.
        if (this.licenseChecker != null) {
            this.licenseChecker.a();
        }
    }

    public void onExposureDetailsClick(View view) {
        if (autoExposure) {
            if (this.cameraController.isAutoExposureActive()) {
                if (isOverrideVisible("exposurecompensation")) {
                    // An exposure compensation of "0/1" means zero, so tapping removes the
                    // override instead of hiding the menu.
                    if ("0/1".equals(this.overrides.getValue("exposurecompensation"))) {
                        onOverrideChanged("exposurecompensation", true);
                        return;
                    } else {
                        hideCameraMenu();
                        return;
                    }
                }
                showOverrideDetails("exposurecompensation");
            } else if (isOverrideVisible("exposurecompensation") || isOverrideVisible("shutterspeed") || isOverrideVisible("iso")) {
                hideCameraMenu();
            }
        } else if (this.cameraController.isAutoExposureActive()) {
            if (CameraController.hasExposureCompensation()) {
                showOverrideDetails("exposurecompensation");
            }
        } else {
            // With no automatic exposure, this opens whichever of shutterspeed or iso comes first
            // in the override list. If neither is present, nothing opens.
            int indexOf = this.overrideAdapter.indexOf("shutterspeed");
            int indexOf2 = this.overrideAdapter.indexOf("iso");
            if (indexOf >= 0 && (indexOf2 < 0 || indexOf < indexOf2)) {
                showOverrideDetails("shutterspeed");
            } else if (indexOf2 >= 0 && (indexOf < 0 || indexOf2 < indexOf)) {
                showOverrideDetails("iso");
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        boolean handled = true;
        // Volume up, volume down and camera keys act as the shutter
        if (24 != keyCode && 25 != keyCode && 27 != keyCode) {
            handled = super.onKeyDown(keyCode, keyEvent);
        } else if (SystemClock.elapsedRealtime() - lastTouchTime <= 1500L) {
            if (!stealthMode && ++touchCount > 1) {
                stealthMode = true;
                setStealthMode(stealthMode);
                Toast.makeText(this, R.string.snackbar_stealth_mode_enabled, 0).show();
            }
        } else if (!stealthMode || stealthKeyReleased) {
            if (CameraController.isVideoMode()) {
                if (!isCaptureInProgress() && progressCountdown == 0) {
                    // progressCountdown 1 means armed. Video recording starts on the matching
                    // key-up, not here.
                    progressCountdown = 1;
                }
            } else if (progressCountdown == 0 && !isCaptureInProgress() && !isSettingsVisible()) {
                if (!overrides.hasOverride("burst")) {
                    progressCountdown = 1;
                    if (cameraController.isAutoExposureActive()) {
                        // exposureCompensationActive is set only when there is no
                        // exposurecompensation override.
                        exposureCompensationActive = !overrides.hasOverride("exposurecompensation");
                        // If the key is still held after 1500 ms, burstStartRunnable runs. Key-up
                        // cancels it, so a short press never reaches it.
                        this.uiHandler.postDelayed(this.burstStartRunnable, 1500L);
                    }
                    try {
                        // Metering is triggered on key-down so it has the time until key-up to
                        // settle before the photo. A failure is reported but does not cancel the
                        // arm.
                        this.cameraController.triggerMetering();
                    } catch (ShootException e) {
                        showConnectionError(new RuntimeException("Error locking metering for single photo capture", e));
                    }
                } else {
                    Log.d("ShootActivity", "Starting burst capture");
                    // progressCountdown 4 marks a burst. Orientation and focus point are fixed at
                    // the start so every frame of the sequence uses the same values.
                    progressCountdown = 4;
                    burstSequenceStart = orientation;
                    focusPoint = getFocusPoint();
                    this.burstCount = 0;
                    try {
                        this.cameraController.triggerMetering();
                    } catch (ShootException e2) {
                        showConnectionError(new RuntimeException("Error locking metering for burst photo capture", e2));
                    }
                    // Burst capture starts even if the metering trigger failed, and runs until
                    // key-up calls stopBurstCapture.
                    this.cameraController.startBurstCapture();
                }
            }
        }
        return handled;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        if (24 != keyCode && 25 != keyCode && 27 != keyCode) {
            // Back is handled on key-up, and only if the key was not cancelled. All other keys
            // except the shutter keys go to the default handling.
            if (4 != keyCode) {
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
            if (!isCaptureInProgress()) {
                // progressCountdown 1 means armed, so this key-up starts recording and moves to 5.
                // If progressCountdown is 5, recording is running and this key-up stops it.
                if (1 == progressCountdown) {
                    progressCountdown = 5;
                    playFeedback(2, true, true);
                    this.shutterButton.setImageResource(R.drawable.ic_shutter_to_pause_anim);
                    ((Animatable) this.shutterButton.getDrawable()).start();
                    this.exposureProgress.setVisibility(View.INVISIBLE);
                    this.cameraController.startVideoRecording();
                    sendConfigToWear();
                } else if (5 == progressCountdown) {
                    playFeedback(2, false, false);
                    this.shutterButton.setImageResource(R.drawable.ic_shutter_to_rec_anim);
                    ((Animatable) this.shutterButton.getDrawable()).start();
                    // Recording stops only after the shutter icon animation has run, so the
                    // recording stops in step with the icon change. progressCountdown is reset at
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
                    progressCountdown = 0;
                    sendConfigToWear();
                }
            }
        } else if (overrides.hasOverride("burst")) {
            this.cameraController.stopBurstCapture();
        } else {
            // Releasing the key before 1500 ms cancels the pending burst start that was queued on
            // key-down.
            this.uiHandler.removeCallbacks(this.burstStartRunnable);
            // Only an armed key (state 1) with no capture running takes a picture. A release
            // during a running timer (state 2) posts pauseCaptureRunnable instead.
            if (progressCountdown != 1 || isCaptureInProgress()) {
                if (2 == progressCountdown) {
                    this.uiHandler.post(this.pauseCaptureRunnable);
                }
            } else if (overrides.hasOverride("timer")) {
                progressCountdown = 2;
                // The timer value is parsed as whole seconds. Text that is not a number throws
                // NumberFormatException here. For example, 10 s fires the capture after 10000 ms
                // and stopRunnable after 7000 ms.
                int seconds = Integer.parseInt(overrides.getValue("timer"));
                this.uiHandler.postDelayed(this.timerCaptureRunnable, seconds * 1000);
                // Timers shorter than 3 seconds never post stopRunnable, because the delay would
                // be negative.
                if (seconds >= 3) {
                    this.uiHandler.postDelayed(this.stopRunnable, (seconds - 3) * 1000);
                }
                this.progress.setProgress(100);
                this.progress.setVisibility(View.VISIBLE);
                // The bar starts full at 100 and animates down to 0 over the timer's length, so it
                // empties just as the capture fires.
                ObjectAnimator.ofInt(this.progress, "progress", 0).setDuration(seconds * 1000).start();
                showSnackbar(R.string.override_timer_started);
            } else {
                // progressCountdown 3 marks a single photo in progress. Orientation and focus
                // point are taken before takePhoto so the capture uses the values from the moment
                // of release.
                progressCountdown = 3;
                burstSequenceStart = orientation;
                focusPoint = getFocusPoint();
                try {
                    this.cameraController.takePhoto();
                } catch (ShootException e2) {
                    showConnectionError(new RuntimeException("Error capturing single photo", e2));
                }
                // The shutter feedback is skipped when the flash is firing.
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
                    // The override list is hidden during the switch and shown again only if
                    // switching fails.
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
                } catch (ShootException e2) {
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
                // If either manual exposure override already exists, this opens details instead of
                // adding values, with a hint when only the other one is set.
                if (overrides.hasOverride("shutterspeed") || overrides.hasOverride("iso")) {
                    if (!overrides.hasOverride("shutterspeed")) {
                        showSnackbar(R.string.override_shutter_speed_add_snackbar);
                    }
                    showOverrideDetails((String) view.getTag());
                    return;
                }
                // Each value is snapped to a step before it is added. A missing reading gives 0,
                // and that override is then not added.
                long longValue = this.exposureTimeNs != null ? snapShutterSpeed(this.exposureTimeNs.longValue()) : 0;
                int intValue = this.isoValue != null ? snapIso(this.isoValue) : 0;
                try {
                    // Auto exposure and auto white balance are unlocked before manual values are
                    // added. A failure is only printed, and the overrides are still added.
                    this.cameraController.unlockAutoExposure();
                    this.cameraController.unlockAutoWhiteBalance();
                } catch (ShootException e3) {
                    e3.printStackTrace();
                }
                showSnackbar(R.string.override_shutter_speed_and_iso_add_snackbar);
                if (longValue > 0 && !overrides.hasOverride("shutterspeed")) {
                    addOverride(R.id.override_shutter_speed, Long.valueOf(longValue));
                }
                if (intValue > 0 && !overrides.hasOverride("iso")) {
                    addOverride(R.id.override_iso, Integer.valueOf(intValue));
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
                // The same as the shutter-speed case, but iso is added first. The order of adding
                // decides which one comes first in the override list.
                long shutterSpeed = this.exposureTimeNs != null ? snapShutterSpeed(this.exposureTimeNs.longValue()) : 0;
                int iso = 0;
                if (this.isoValue != null) {
                    iso = snapIso(this.isoValue);
                }
                try {
                    this.cameraController.unlockAutoExposure();
                    this.cameraController.unlockAutoWhiteBalance();
                } catch (ShootException e4) {
                    e4.printStackTrace();
                }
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
                int centerX = location[0] - this.menuLayout.getWidth()
                        + (rotation % 180.0f == 0.0f ? presetButton.getWidth() : presetButton.getHeight()) / 2;
                int centerY = (rotation % 180.0f == 0.0f ? presetButton.getHeight() : -presetButton.getWidth()) / 2 + location[1];
                // The radius runs from the menu width divided by √2 down to 0, so the panel
                // shrinks into the button. For example, a width of 1000 gives about 707.
                final Animator createCircularReveal = ViewAnimationUtils.createCircularReveal(this.cameraMenuContentReveal, centerX, centerY,
                        (float) this.cameraMenu.getWidth() / (float) Math.sqrt(2.0), 0.0f);
                // The controls fade out over 100 ms before the reveal starts, so the two
                // animations do not overlap.
                this.overrideControls.animate().alpha(0.0f).setInterpolator(new DecelerateInterpolator()).setDuration(100).setStartDelay(0).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        createCircularReveal.start();
                    }
                }).start();
                return;
            case R.id.override_preset_manage:
                fadeOverlay(0.0f, true);
                startActivity(new Intent(this, ManagePresetsActivity.class));
                return;
            case R.id.override_preset_add:
                // -1 is passed to savePreset for a new preset, instead of an existing id.
                savePreset(-1);
                fadeOverlay(0.0f, true);
                return;
            case R.id.override_preset:
                // Preset rows hold their action and preset id as view tags. A row whose action is
                // neither save nor load is ignored.
                switch ((int) ((Integer) view.getTag(R.string.override_preset_tag_action)).intValue()) {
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
        hideCameraMenu();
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
        if (autoExposure) {
            hideCameraMenu();
        }
        // Tapping the entry whose details are already open does not open them again.
        if (this.menuContainer == null || !view.getTag().equals(this.menuContainer.getTag())) {
            showOverrideDetails((String) view.getTag());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Camera id and video mode are saved only outside stealth mode, so a stealth session does
        // not change the stored choices.
        if (!stealthMode) {
            this.preferences.edit().putString("cameraid", CameraController.getCameraId()).apply();
            this.preferences.edit().putBoolean("videomode", CameraController.isVideoMode()).apply();
        }
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
        endHistogramUpdate();
        // A recording still running when the activity pauses is stopped the same way as on key-up,
        // after the icon animation.
        if (5 == progressCountdown) {
            this.shutterButton.setImageResource(R.drawable.ic_shutter_to_rec_anim);
            ((Animatable) this.shutterButton.getDrawable()).start();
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
            progressCountdown = 0;
        }
        fadeOverlay(0.0f, true);
        hideCameraMenu();
        this.cameraController.shutdown();
        // The listener is unregistered only when both sensors exist, matching the condition for
        // registering it.
        if (this.accelerometer != null && this.magnetometer != null) {
            this.sensorManager.unregisterListener(this.sensorListener);
        }
        isPaused = false;
    }
}
