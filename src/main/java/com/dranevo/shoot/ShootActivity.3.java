package com.dranevo.shoot;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.h;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.l;

public class ShootActivity extends FragmentActivity implements View.OnClickListener, View.OnTouchListener, h.a {
    private static final byte[] SALT = "REPLACE_WITH_OBFUSCATOR_SALT".getBytes();
    private static boolean cameraBusy = false;
    private static boolean captureIntentMode = false;
    static boolean burstRunning = false;
    static int orientation = 0;
    static boolean previewPaused = false;
    static boolean autoExposure = false;
    private static boolean histogramEnabled = false;
    private static boolean cameraReady = false;
    private static int captureMode = 0;
    static boolean stealthMode = false;
    private static boolean volumeKeyDown = false;
    private static long lastTouchTime = 0L;
    private static int lastTouchY = 0;
    private static long tapTime = 0L;
    private static MotionEvent lastVolumeDownEvent = null;
    private static MotionEvent touchDownEvent = null;
    private static float swipeDistance = 0.0F;
    private static MotionEvent pinchStartEvent = null;
    private static MotionEvent pinchEndEvent = null;
    static PointF focusPoint = new PointF(0.5F, 0.5F);
    CameraController cameraController;
    private Exception cameraError;
    Handler uiHandler;
    SharedPreferences preferences;
    OverrideManager overrides;
    private PresetManager presets;
    private View aimView;
    FrameLayout switchOverlay;
    private ViewGroup menuContainer;
    RelativeLayout captureReview;
    private SensorManager sensorManager;
    private int ringerMode;
    SoundPool soundPool;
    private OverridesAdapter overrideAdapter;
    AutoFitTextureView cameraView;
    private int counter;
    private LicenseChecker licenseChecker;
    GoogleApiClient apiClient;
    private Runnable resetRunnable;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int cameraIdIndex = -1;

    /**
     * Removing before posting keeps at most one pending reset, so bursts of calls collapse into
     * one run.
     */
    private void scheduleUpdate() {
        if (this.uiHandler != null) {
            this.uiHandler.removeCallbacks(this.resetRunnable);
            this.uiHandler.post(this.resetRunnable);
        }
    }

    /**
     * A torch override on a non-rear camera switches the display mode instead, and the grid
     * overlay is turned off. The aim rings are updated in every case.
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
     * The flag makes repeated begin calls no-ops until endHistogramUpdate runs. The histogram is
     * only hidden when the preference enables it.
     */
    static void beginHistogramUpdate(ShootActivity activity) {
        if (!histogramEnabled) {
            histogramEnabled = true;
            if (activity.preferences.getBoolean("histogram", false)) {
                activity.setHistogramVisible(false, false);
            }
        }
    }

    /**
     * Returns true only when open didn't throw. A null controller or an unavailable preview
     * texture is logged and returns false without touching the camera.
     */
    private boolean openCamera() {
        String failureMessage = "";
        if (this.cameraController != null && this.cameraView.isAvailable()) {
            try {
                this.cameraController.open(this.preferences.getString("cameraid", null), this.preferences.getBoolean("videomode", false), this.cameraView.getSurfaceTexture(), this.cameraListener);
                return true;
            } catch (ShootException e) {
                showConnectionError(new RuntimeException("Error connecting to camera " + this.preferences.getString("cameraid", null), e));
            }
        } else {
            if (this.cameraController == null) {
                failureMessage = "as camera controller is null";
            } else if (!this.cameraView.isAvailable()) {
                failureMessage = "as camera preview texture is not available";
            }
            Log.w("ShootActivity", "Won't connect to camera " + this.preferences.getString("cameraid", null) + " " + failureMessage);
        }
        return false;
    }

    /**
     * Clears the hot spot first, then releases the AF, AE and AWB locks. If any unlock throws, the
     * remaining ones are skipped and false is returned.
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
     * Counterpart of beginHistogramUpdate. It restores the histogram only if a begin is
     * outstanding.
     */
    private void endHistogramUpdate() {
        if (histogramEnabled) {
            histogramEnabled = false;
            if (this.preferences.getBoolean("histogram", false)) {
                setHistogramVisible(true, false);
            }
        }
    }

    /**
     * Returns the aim ring's center as a fraction of the preview, or the center (0.5, 0.5) when
     * the ring isn't visible. A 200 px ring at x 440 over a 1080 px preview at x 0 gives (440 +
     * 100) / 1080 = 0.5.
     */
    final PointF getFocusPoint() {
        if (this.aimView.getVisibility() == 0) {
            return new PointF((this.aimView.getX() + ((float) (this.aimView.getWidth() / 2)) - this.cameraView.getX()) / ((float) this.cameraView.getWidth()), (this.aimView.getY() + ((float) (this.aimView.getHeight() / 2)) - this.cameraView.getY()) / ((float) this.cameraView.getHeight()));
        }
        return new PointF(0.5f, 0.5f);
    }

    /**
     * Resets AF, AE and AWB to a fixed region covering the central half of the array, then hides
     * the aim ring. For a 4000x3000 array the region is left 1000, top 750, size 2000x1500.
     */
    private void clearMeteringHotSpot() {
        try {
            CameraController controller = this.cameraController;
            if (CameraController.supportsMeteringRegions()) {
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
                synchronized (controller.lock) {
                    CameraController.setMeteringRegions(controller.previewBuilder, afRegion, aeRegion, awbRegion);
                    controller.updatePreview();
                }
            }
            // Hiding is posted to the UI thread because this can run from camera callbacks.
            runOnUiThread(new Runnable() {
                public final void run() {
                    ShootActivity.this.aimView.setVisibility(4);
                }
            });
        } catch (ShootException e) {
            e.printStackTrace();
            Log.e("ShootActivity", "Failed to clear auto metering hot spot");
        }
    }

    private void updateOverrideUi() {
        // Icon and label show the camera you would switch to, so they are the opposite of the
        // current facing.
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
        boolean isRecordingVideo2 = CameraController.isRecordingVideo();
        setMenuItemEnabled(R.id.override_switch_camera, CameraController.hasMultipleCameras() && !isRecordingVideo2);
        // Flash is offered on a non-rear camera regardless of hardware flash. On the rear camera
        // it needs a flash, and in video mode also flash support.
        setMenuItemEnabled(R.id.override_flash, !CameraController.isRearFacing() || CameraController.hasFlash() && (!isVideoMode || CameraController.supportsFlash()));
        setMenuItemEnabled(R.id.override_focus, CameraController.supportsManualFocus());
        setMenuItemEnabled(R.id.override_white_balance, CameraController.hasMultipleAwbModes());
        setMenuItemEnabled(R.id.override_switch_mode, CameraController.supportsVideo() && !isRecordingVideo2);
        setMenuItemEnabled(R.id.override_timer, !this.overrides.hasOverride("burst") && !isVideoMode);
        // Burst is blocked by capture-intent mode, a running burst, video mode, forced flash or an
        // active timer. Timer is likewise blocked by burst, so the two are never enabled together.
        setMenuItemEnabled(R.id.override_burst, !captureIntentMode && !burstRunning && !isVideoMode && !(this.overrides.hasOverride("flash") && this.overrides.getValue("flash").equals(getString(R.string.override_flash_on))) && !this.overrides.hasOverride("timer"));
        setMenuItemEnabled(R.id.override_output, (CameraController.supportsEdgeOffMode() || CameraController.supportsRaw()) && !isVideoMode);
        // Exposure compensation has no effect once shutter speed or ISO is set manually, so it is
        // disabled then.
        setMenuItemEnabled(R.id.override_exposure_compensation, CameraController.hasExposureCompensation() && !this.overrides.hasOverride("shutterspeed") && !this.overrides.hasOverride("iso"));
        setMenuItemEnabled(R.id.override_shutter_speed, CameraController.supportsManualSensor() && !isVideoMode);
        setMenuItemEnabled(R.id.override_iso, CameraController.supportsManualSensor() && !isVideoMode);
        setMenuItemEnabled(R.id.override_clear_all, this.overrides.hasOverrides());
        setMenuItemEnabled(R.id.override_load_preset, this.presets.presets.size() > 0);
        setMenuItemEnabled(R.id.override_save_preset, this.overrides.hasOverrides());
    }

    /**
     * Mode 1 means video. Any other value counts as photo.
     */
    private static boolean isVideoMode() {
        return captureMode == 1;
    }

    /**
     * menuContainer is nulled only after the collapse animation ends, so the null check also skips
     * a second hide while one is running.
     */
    private void hideCameraMenu() {
        autoExposure = false;
        runOnUiThread(new Runnable() {
            public final void run() {
                if (ShootActivity.this.menuContainer != null) {
                    ShootActivity.this.menuContainer.animate().scaleX(0.0f).setInterpolator(new DecelerateInterpolator()).setDuration(100).setStartDelay(0).withEndAction(new Runnable() {
                        public final void run() {
                            ShootActivity.this.menuContainer.removeAllViews();
                            ShootActivity.this.menuContainer = null;
                        }
                    }).start();
                }
            }
        });
    }

    static void startLicenseCheck(ShootActivity activity) {
        activity.licenseChecker = new LicenseChecker(activity,
                new l(activity, new AESObfuscator(SALT, activity.getPackageName(), "android_id")),
                "REPLACE_WITH_LICENSE_PUBLIC_KEY");
        activity.licenseChecker.checkAccess(activity.new LicenseCallback());
    }

    /**
     * Despite the name, this reloads overrides for the current state. The key joins mode, camera
     * id and stealth flag, e.g. "overridesphoto" + "0" + "stealthmode". It is skipped during
     * capture-intent mode or a running burst so those sessions don't swap settings underneath.
     */
    private void saveOverrides() {
        if (!captureIntentMode && !burstRunning) {
            runOnUiThread(new Runnable() {
                public final void run() {
                    OverrideManager overrideManager = ShootActivity.this.overrides;
                    StringBuilder sb = new StringBuilder();
                    overrideManager.loadOverrides(sb.append(CameraController.isVideoMode() ? "overridesvideo" : "overridesphoto").append(CameraController.getCameraId()).append(ShootActivity.stealthMode ? "stealthmode" : "").toString());
                    // The adapter is refreshed before the flash override is applied, so the list
                    // shows the values just loaded.
                    ShootActivity.this.overrideAdapter.items.refresh();
                    ShootActivity.this.applyFlashOverride();
                }
            });
        }
    }

    /**
     * Clearing passes false for each key. Every known override key is listed here, so a new key
     * must be added too.
     */
    private void resetOverrides() {
        clearOverride("flash", false);
        clearOverride("focus", false);
        clearOverride("whitebalance", false);
        clearOverride("timer", false);
        clearOverride("burst", false);
        clearOverride("output", false);
        clearOverride("exposurecompensation", false);
        clearOverride("shutterspeed", false);
        clearOverride("iso", false);
    }

    /**
     * Views are set to GONE (8) only in the end action, so the fade stays visible. A missing menu
     * view is tolerated.
     */
    private void hideGalleryMenu() {
        final View view = findViewById(R.id.gallery_context_menu);
        if (view != null) {
            view.animate().alpha(0.0f).setInterpolator(new DecelerateInterpolator()).setDuration(200).setStartDelay(0).withEndAction(new Runnable() {
                public final void run() {
                    view.setVisibility(8);
                }
            }).start();
        }
        if (this.switchOverlay != null) {
            this.switchOverlay.animate().alpha(0.0f).setInterpolator(new AccelerateInterpolator()).setDuration(200).setStartDelay(0).withEndAction(new Runnable() {
                public final void run() {
                    ShootActivity.this.switchOverlay.setVisibility(8);
                }
            }).start();
        }
    }

    private boolean isGalleryMenuVisible() {
        View menu = findViewById(R.id.gallery_context_menu);
        return menu != null && menu.getVisibility() == 0;
    }

    /**
     * Always returns 0 after resetting, so callers can use the result as the new count.
     */
    static int resetCounter(ShootActivity activity) {
        activity.counter = 0;
        return 0;
    }

    private boolean isSettingsVisible() {
        return this.captureReview.getVisibility() == 0;
    }

    final boolean isLandscape() {
        return 2 == this.ringerMode;
    }

    private void sendConfigToWear() {
        Log.d("ShootActivity", "Updating data item /config");
        // All state goes into one data item at "/config", so each call replaces the previous
        // configuration.
        PutDataMapRequest wearDataMapRequest = PutDataMapRequest.create("/config");
        DataMap wearDataMap = wearDataMapRequest.b;
        wearDataMap.putInt("orientation", orientation);
        wearDataMap.putInt("front", selectCameraMode(!CameraController.isRearFacing(), CameraController.hasMultipleCameras()));
        wearDataMap.putInt("rear", selectCameraMode(CameraController.isRearFacing(), CameraController.hasMultipleCameras()));
        wearDataMap.putInt("photo", selectCameraMode(!CameraController.isVideoMode(), true));
        wearDataMap.putInt("video", selectCameraMode(CameraController.isVideoMode(), CameraController.supportsVideo()));
        wearDataMap.putInt("video-rec", selectCameraMode(CameraController.isRecordingVideo(), CameraController.isVideoMode()));
        wearDataMap.putInt("flash-auto", selectCameraMode(this.cameraController.isFlashAutoEnabled(), CameraController.hasFlash()));
        wearDataMap.putInt("flash-on", selectCameraMode(this.cameraController.isFlashForced(), CameraController.hasFlash()));
        wearDataMap.putInt("flash-off", selectCameraMode(this.cameraController.isFlashDisabled(), CameraController.hasFlash()));
        // Timer and burst are reported with the same mutual exclusion the menu uses.
        wearDataMap.putInt("timer", selectCameraMode(this.overrides.hasOverride("timer"), !CameraController.isVideoMode() && !this.overrides.hasOverride("burst")));
        wearDataMap.putInt("burst", selectCameraMode(this.overrides.hasOverride("burst"), !CameraController.isVideoMode() && !this.overrides.hasOverride("timer")));
        DataApi dataApi = Wearable.DataApi;
        GoogleApiClient apiClient = this.apiClient;
        PutDataRequest request = wearDataMapRequest.asPutDataRequest();
        request.e = 0L;
        dataApi.putDataItem(apiClient, request);
    }

    /**
     * Alpha and scale are set to zero before the view becomes visible (0), so it grows from
     * nothing instead of flashing at full size.
     */
    static void showGalleryMenu(ShootActivity activity) {
        activity.switchOverlay.setAlpha(0.0F);
        activity.switchOverlay.setVisibility(0);
        activity.switchOverlay.animate().alpha(1.0F).setInterpolator(new AccelerateInterpolator()).setDuration(200L)
                .setStartDelay(0L).start();
        View view = activity.findViewById(R.id.gallery_context_menu);
        if (activity.preferences.getBoolean("rotatingui", true)) {
            view.setRotation(orientation);
        }
        view.setAlpha(0.0F);
        view.setScaleX(0.0F);
        view.setScaleY(0.0F);
        view.setVisibility(0);
        view.animate().alpha(1.0F).scaleX(1.0F).scaleY(1.0F).setInterpolator(new DecelerateInterpolator())
                .setDuration(200L).setStartDelay(0L).start();
    }

    /**
     * Moves the aim ring and the metering regions to a touch point given in preview pixels. It
     * only acts while cameraReady is false; otherwise the call does nothing.
     */
    private void setFocusAt(float x, float y, boolean autoFocus) {
        if (!cameraReady) {
            float halfSize = (float) (this.aimView.getWidth() / 2);
            int width = this.cameraView.getWidth();
            int height = this.cameraView.getHeight();
            // Clamp the touch point so the whole aim ring stays inside the preview. With a 200 px
            // ring (half 100) on a 1080 px wide preview, x = 30 becomes 100 and x = 1050 becomes
            // 980.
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
            this.aimView.setX((this.cameraView.getX() + x) - ((float) (this.aimView.getWidth() / 2)));
            this.aimView.setY((this.cameraView.getY() + y) - ((float) (this.aimView.getHeight() / 2)));
            this.aimView.setVisibility(0);
            try {
                CameraController controller = this.cameraController;
                // Normalised 0..1 position. Mapping it onto the active array turns preview
                // coordinates into sensor coordinates.
                float relativeX = x / width;
                float relativeY = y / height;
                if (CameraController.supportsMeteringRegions()) {
                    Rect rect = CameraController.getActiveArraySize();
                    // Region sizes scale with display density, so at density 3 the AF square is
                    // 360 and the AE and AWB squares are 720 sensor pixels.
                    int afSize = Math.round(120.0F * CameraController.displayDensity);
                    int aeSize = Math.round(240.0F * CameraController.displayDensity);
                    int awbSize = Math.round(240.0F * CameraController.displayDensity);
                    // Keep the region center inside the sensor area
                    int centerX = Math.round(rect.width() * relativeX);
                    // All three centers are clamped with the largest half-size (aeSize), so every
                    // region stays within the array. For a 4000 px wide array with aeSize 720,
                    // relativeX 0.02 gives 80, which is raised to 360; relativeX 0.99 gives 3960,
                    // which is lowered to 3639.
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
                    // A null region is passed when the device reports zero regions for that
                    // routine. Weight 1000 is the MeteringRectangle maximum.
                    MeteringRectangle afRegion = CameraController.getMaxAfRegions() == 0 ? null
                            : new MeteringRectangle(centerX - afSize / 2, centerY - afSize / 2, afSize, afSize, 1000);
                    MeteringRectangle aeRegion = CameraController.getMaxAeRegions() == 0 ? null
                            : new MeteringRectangle(centerX - aeSize / 2, centerY - aeSize / 2, aeSize, aeSize, 1000);
                    MeteringRectangle awbRegion = CameraController.getMaxAwbRegions() == 0 ? null
                            : new MeteringRectangle(centerX - awbSize / 2, centerY - awbSize / 2, awbSize, awbSize, 1000);
                    // The preview builder is changed and resubmitted under the controller lock, so
                    // other users of that lock never see a half-updated request.
                    synchronized (controller.lock) {
                        CameraController.setMeteringRegions(controller.previewBuilder, afRegion, aeRegion, awbRegion);
                        controller.updatePreview();
                    }
                }
                // Autofocus is only re-triggered when asked. Otherwise the new regions take effect
                // on the next preview frame.
                if (autoFocus) {
                    this.cameraController.refreshAutoFocus();
                }
            } catch (ShootException e) {
                e.printStackTrace();
                Log.e("ShootActivity", "Failed to set auto metering hot spot");
            }
        }
    }
}
