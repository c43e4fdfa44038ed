package com.dranevo.shoot;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Animatable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.g;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.android.gms.wearable.h;
import java.util.ArrayList;

/**
 * This activity holds and controls the camera preview.
 * Operations are driven by the menu and the shutter button.
 */

public class ShootActivity extends g implements View.OnClickListener, View.OnTouchListener, h.a {

    private static ShootActivity instance;
    static int cameraMode = 0;
    private static boolean active = true;
    static private boolean cameraBusy = false;
    static boolean captureRunning = false;
    private static boolean isPaused = false;
    static boolean aeLocked = false;
    static boolean exposureCompensationActive = false;
    static private boolean busy = false;
    private static boolean histogramEnabled = false;
    private static long lastEventTime = 0L;
    private static MotionEvent lastMotionEvent = null;

    CameraController cameraController;
    private Exception lastError;
    Handler uiHandler;
    SharedPreferences preferences;
    OverrideManager overrides;
    private PresetManager presets;
    private ImageButton shutterButton;
    FrameLayout switchOverlay;
    private ImageView cameraIcon;
    LinearLayout cameraMenu2;
    LinearLayout overrideControls;
    LinearLayout cameraMenuContentReveal;
    private Bitmap histogramBitmap;
    Canvas histogramCanvas;
    Paint baselinePaint;
    Paint strokePaint;
    Paint barTopPaint;
    private LinearLayout menuLayout;
    private RecyclerView overrideList;
    private OverridesAdapter overrideAdapter;
    AutoFitTextureView textureView;
    ImageView cameraOverlay;
    private Animator focusBlinkAnimator;
    private ImageView flashIcon;
    private Runnable focusLockRunnable;
    private Runnable pauseCaptureRunnable;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    int[] histogram = new int[256];

    /**
     * Runs only when the override is currently set. It hides the menu if that override is on
     * screen, drops it from the list, resyncs the wearable, and then, for menu-triggered removals
     * only, shows the matching snackbar.
     */
    private void onOverrideChanged(String override, boolean fromMenu) {
        if (overrides.hasOverride(override)) {
            if (isOverrideVisible(override)) {
                hideCameraMenu();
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
                        applyDisplayMode(false);
                        updateGridOverlay(preferences.getBoolean("previewgrid", false));
                    }
                    break;
                case "timer":
                    // Removing the timer posts pauseCaptureRunnable.
                    uiHandler.post(pauseCaptureRunnable);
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
                    // Exposure compensation still in effect suppresses the removal snackbar.
                    if (!exposureCompensationActive && fromMenu) {
                        showSnackbar(R.string.override_exposure_compensation_remove_snackbar);
                    }
                    break;
                case "iso":
                    updateAimRings(false);
                    // ISO and shutter speed share one snackbar, shown only once neither of the two
                    // remains set.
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
     * Persists the choice, then swaps the flash icon between histogram and plain icon with a
     * collapse-and-expand scaleX animation. onStartup makes both halves instant.
     */
    private void setHistogramVisible(boolean disposition, boolean onStartup) {
        if (!histogramEnabled) {
            // The preference is written only while histogramEnabled is false.
            preferences.edit().putBoolean("histogram", disposition).apply();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The overlay and the pending focusLockRunnable are always cleared first, so
                // repeated calls never stack overlays or runnables.
                cameraOverlay.setImageBitmap(null);
                cameraOverlay.clearAnimation();
                cameraOverlay.setVisibility(View.GONE);
                uiHandler.removeCallbacks(focusLockRunnable);

                DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
                flashIcon.animate().scaleX(0F).setInterpolator(decelerateInterpolator).setDuration(onStartup ? 0 : 200).setStartDelay(0).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if (disposition) {
                            flashIcon.setImageBitmap(histogramBitmap);
                            // A paused state dims the icon, to 0.7 for the histogram and 0.3 for
                            // the plain icon.
                            if (isPaused) {
                                flashIcon.setAlpha(0.7F);
                            }
                        } else {
                            flashIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_histogram));
                            if (isPaused) {
                                flashIcon.setAlpha(0.3F);
                            }
                        }
                        flashIcon.animate().scaleX(1F).setInterpolator(decelerateInterpolator).setDuration(onStartup ? 0 : 200).setStartDelay(0).start();

                    }
                }).start();

                if (disposition) {
                    uiHandler.post(focusLockRunnable);
                    focusBlinkAnimator.setTarget(cameraOverlay);
                    focusBlinkAnimator.start();
                    cameraOverlay.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    // Builds the luminance histogram of a downscaled preview frame and marks clipped highlights and shadows
    static void updateHistogram(final ShootActivity activity) {
        // Only modes 0 and 1 get a histogram; any other mode just clears the clipping overlay.
        if (cameraMode != 0 && 1 != cameraMode) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.cameraOverlay.setImageBitmap(null);
                }
            });
        } else {
            // The preview is sampled at one eighth of its size in each direction, e.g. 1080x1920
            // becomes 135x240 (32400 pixels), which keeps the per-pixel loop cheap. getBitmap
            // returns null before the texture is ready, in which case nothing is updated.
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
                    // Rec. 709 luma weights on the 8-bit R, G and B fields, with +0.5 to round
                    // rather than truncate. The weights sum to 1, so white gives 255.5 and
                    // truncates to 255, keeping the index within counts' 256 slots.
                    int luminance = (int) (((pixels[i] & 0xff0000) >> 16) * 0.2126F + ((pixels[i] & 0xff00) >> 8) * 0.7152F
                            + (pixels[i] & 0xff) * 0.0722F + 0.5F);
                    counts[luminance]++;
                    // Pixels at luma 253 to 255 are painted red and 0 to 1 orange; every other
                    // pixel becomes 0 (fully transparent), so the reused bitmap becomes an overlay
                    // showing only clipped areas.
                    if (highlightsWarning && luminance >= 253) {
                        pixels[i] = highlightColor;
                    } else if (shadowsWarning && luminance <= 1) {
                        pixels[i] = shadowColor;
                    } else {
                        pixels[i] = 0;
                    }
                }
                // Clipping counts as present only above 0.1% of the sampled pixels, e.g. 96 pixels
                // for a 320x300 sample (96000 pixels), which keeps a few stray clipped pixels from
                // flashing the overlay.
                int threshold = (int) (0.001F * pixels.length);
                // The shadows test also demands that fewer than 65% of pixels are near black, so a
                // mostly dark frame (such as a covered lens) shows no shadow warning. The &&
                // groups bind tighter than ||, so the two warnings are tested on their own.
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
                // The bar scale is capped at 1% of the pixel count so a single dominant spike
                // cannot flatten every other bar. Bars taller than the cap give a negative top and
                // are simply drawn off the top of the canvas.
                int cap = (int) (pixels.length * 0.01F);
                // scale is 0 when the sample has fewer than 100 pixels or every count is 0; the
                // division below then yields an infinite or NaN top.
                int scale = maxCount > cap ? cap : maxCount;
                activity.histogramCanvas.drawRect(0.0F, 147.0F, 255.0F, 149.0F, activity.baselinePaint);
                for (int i = 0; i < 256; i++) {
                    float value = counts[i];
                    // The ends (0 and 255) keep their raw counts; every inner bin is a three-bin
                    // moving average.
                    if (i > 0 && i + 1 < 256) {
                        value = (counts[i - 1] + counts[i] + counts[i + 1]) / 3.0F;
                    }
                    // Average with the previous frame to smooth the bars
                    float top = 150.0F * (1.0F - (value + activity.histogram[i]) / 2.0F / scale);
                    activity.histogramCanvas.drawLine(i, 147.0F, i, top, activity.barTopPaint);
                    // The strip above each bar is redrawn with strokePaint, one pixel short of the
                    // bar top, which clears what taller bars from the previous frame left behind.
                    activity.histogramCanvas.drawLine(i, 0.0F, i, top > 0.0F ? top - 1.0F : 0.0F, activity.strokePaint);
                }
                // The raw counts, not the smoothed values, are kept so the next frame can average
                // against this one.
                activity.histogram = counts;
            }
        }
    }

    /**
     * Front-facing takes precedence over video: (true, true) gives 1, (false, true) gives 2, and
     * (false, false) gives 0.
     */
    private static int selectCameraMode(boolean isFront, boolean isVideoMode){
        int cC = 0;
        if(isFront){
            cC = 1;
        }else if(isVideoMode){
            cC = 2;
        }
        return cC;
    }

    @SuppressWarnings("ConstantConditions")
    private void switchMode(float fade, boolean switchIcon) {

        if ((cameraController != null) && (CameraController.supportsVideo()) && (CameraController.isConnected2()) ) {
            // The raw, unclamped fade is stored on the shutter button before clamping.
            shutterButton.setTag(fade);
            // fade is clamped to the range -1 to 1 so it can be used as an alpha; a value of
            // exactly 1 commits the switch below.
            if (Math.abs(fade) > 1f) {
                fade = Math.signum(fade);
            }
            if (switchIcon) {
                switchOverlay.animate().alpha(fade).setInterpolator(new DecelerateInterpolator()).setStartDelay(0).setDuration(500)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                // The views are hidden only if the animation ended fully
                                // transparent, so a fade that stopped partway stays visible.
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
            // A full fade commits the mode change. The icons fade out after a 400 ms delay, and
            // focus lock, metering and the menu are reset before the camera is toggled.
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
                hideCameraMenu();
                overrideList.setAlpha(0);
                // The icon is picked before toggleVideoMode runs, so it reflects the mode being
                // left.
                shutterButton.setImageResource(CameraController.isVideoMode() ? R.drawable.ic_shutter_open_anim : R.drawable.ic_shutter_close_anim);
                ((Animatable) shutterButton.getDrawable()).start();
                try {
                    cameraController.toggleVideoMode();
                    showSnackbar(CameraController.isVideoMode() ? R.string.snackbar_switched_to_video : R.string.snackbar_switched_to_photo);
                } catch (ShootException e) {
                    Log.e("ShootActivity", "Unable to switch to " + (CameraController.isVideoMode() ? "video" : "photo") + " mode");
                    // On failure the override list, hidden above, is made visible again; the mode
                    // itself is left unchanged.
                    overrideList.setAlpha(1f);
                    showSnackbar(R.string.override_switch_mode_error_snackbar);
                }
            }
        } else {
            // The checks repeat the guard's order so the log names the first condition that
            // failed.
            String message = "";
            if (cameraController == null) {
                message = "as camera controller is null";
            } else if (!CameraController.supportsVideo()) {
                message = "as there is no video camera";
            } else if(!CameraController.isConnected2()) {
                message = "as camera is not connected";
            }
            Log.w("ShootActivity", "Won't switch camera mode " + message);
        }
    }

    private void showPresets(int presetAction, boolean skipAnimation) {
        View actionView = findViewById(presetAction);
        if (actionView != null) {
            ViewGroup presetsView = findViewById(R.id.override_presets_list);
            presetsView.removeAllViews();
            ArrayList<PresetManager.Preset> presets = this.presets.presets;
            // presetId counts the presets shown; it serves both as each row's tag id and as the
            // count compared against the maximum below.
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
                        // When saving, the existing presets' icons are dimmed to mark them as
                        // targets to overwrite.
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
                // An empty list gets one non-clickable placeholder row, and presetId stays 0.
                @SuppressLint("InflateParams")
                View presetView = getLayoutInflater().inflate(R.layout.override_preset, null);
                ((TextView) presetView.findViewById(R.id.override_preset_title)).setText(getString(R.string.override_preset_no_data));
                presetView.findViewById(R.id.override_preset).setClickable(false);
                presetsView.addView(presetView);
            }

            overrideControls.findViewById(R.id.override_presets_section_add).setVisibility(View.GONE);

            if (R.id.override_save_preset == presetAction) {
                ((TextView) overrideControls.findViewById(R.id.override_presets_title)).setText(R.string.override_save_preset);
                // The add row appears only while fewer presets exist than override_preset_max.
                if (presetId < getResources().getInteger(R.integer.override_preset_max)) {
                    overrideControls.findViewById(R.id.override_presets_section_add).setVisibility(View.VISIBLE);
                }
            } else if (R.id.override_load_preset == presetAction) {
                ((TextView) overrideControls.findViewById(R.id.override_presets_title)).setText(R.string.override_load_preset);
            } else {
                // Any other action id returns here with the list already rebuilt, but without the
                // title or the reveal.
                return;
            }

            if (!skipAnimation) {
                int[] location = new int[2];
                actionView.getLocationOnScreen(location);
                Point point = new Point();
                getWindowManager().getDefaultDisplay().getRealSize(point);

                // A menu rotated by 90 or 270 degrees swaps the width and height of the action
                // view when the reveal centre is computed.
                float rotation = findViewById(R.id.camera_menu_content).getRotation();
                Animator animator = ViewAnimationUtils.createCircularReveal(
                        cameraMenuContentReveal,
                        location[0] - menuLayout.getWidth() + (rotation % 180 == 0 ? actionView.getWidth() : actionView.getHeight()) / 2,
                        location[1] + (rotation % 180 == 0 ? actionView.getHeight() : -actionView.getWidth()) / 2, 0, point.y);
                cameraMenuContentReveal.setAlpha(1F);
                cameraMenuContentReveal.setVisibility(View.VISIBLE);

                animator.setDuration(200);
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        cameraMenu2.setVisibility(View.INVISIBLE);
                        // The controls take the menu's rotation so they appear in the same
                        // orientation as the menu they replace.
                        overrideControls.setRotation(cameraMenu2.getRotation());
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
}
