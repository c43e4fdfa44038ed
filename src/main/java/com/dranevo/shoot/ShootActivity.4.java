package com.dranevo.shoot;

import android.animation.Animator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.app.g;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.google.android.gms.wearable.h;

public class ShootActivity extends g
    implements View.OnClickListener, View.OnTouchListener, h.a {
  static int captureMode2 = 0;
  static boolean burstRunning = false;
  static int orientation = 0;
  static boolean aeLocked = false;
  static boolean exposureCompensationActive = false;
  static boolean stealthMode = false;
  AutoFitTextureView textureView;
  SharedPreferences preferences;
  Handler uiHandler;
  CameraController cameraController;
  OverrideManager overrides;
  SoundPool soundPool;
  float aspectRatio;
  FrameLayout switchOverlay;
  ImageView cameraOverlay;
  private static boolean isPaused = false;
  private static boolean cameraReady = false;

  private static int captureMode = 0;
  private static long lastTouchTime = 0L;
  private static MotionEvent downEvent = null;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private ImageButton shutterButton;
  private ImageView cameraIcon;
  private FrameLayout cameraMenu;
  private LinearLayout menuLayout;
  private RecyclerView overrideList;
  private OverridesAdapter overrideAdapter;
  private int ringerMode;
  private Vibrator vibrator;
  private int shutterSoundId = -1;
  private int recordSoundId = -1;
  private Exception lastError;

  private Animator exposureBlinkAnimator;

  private void animateCameraSwitch(final float alpha, final boolean delay) {
    if (cameraController != null && CameraController.hasMultipleCameras()
        && CameraController.isCameraConnected()) {
      shutterButton.setTag(alpha);
      // Clamps the magnitude to 1 and keeps the sign, so 2.5 becomes 1, -3 becomes -1 and 0.4
      // stays 0.4; only a value of exactly 1 goes on to switch the camera below.
      final float targetAlpha = (Math.abs(alpha) > 1) ? Math.signum(alpha) : alpha;
      if (delay) {
        // Past 270 degrees the button first turns on to 270 (edge-on), then jumps to 90, which is
        // also edge-on, so the jump cannot be seen before it turns to its target.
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
                    // Hide only if the fade really ended transparent, since a later animation may
                    // have raised the alpha again.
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
        // Snaps to the nearest half-turn base and then adds the partial turn; for example, a
        // rotation of 100 gives 100 % 180 = 100, which is at least 90, so the base is 180, and
        // with targetAlpha 0.5 the result is 180 + 90 = 270.
        shutterButton.setRotationX(
            (shutterButton.getRotationX() % 180 < 90 ? 0 : 180) + 180 * targetAlpha);
        switchOverlay.setVisibility((targetAlpha == 0) ? View.GONE : View.VISIBLE);
        switchOverlay.setAlpha(targetAlpha);
        cameraIcon.setVisibility((targetAlpha == 0) ? View.GONE : View.VISIBLE);
        cameraIcon.setAlpha(targetAlpha);
        if (targetAlpha > 0)
          cameraIcon.setImageResource(
              CameraController.isRearFacing()
                  ? R.drawable.ic_camera_front_variant
                  : R.drawable.ic_camera_rear_variant);
      }
      // Only a full value of 1 commits the switch. The overlay and icon stay visible for 400 ms
      // and then fade out over 500 ms.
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
        // Auto exposure lock, metering spot, display mode and menu belong to the old camera and
        // are reset before switching.
        aeLocked = false;
        clearMeteringHotSpot();
        applyDisplayMode(false);
        hideCameraMenu();
        // The override list is hidden while the switch runs and is shown again here only on
        // failure.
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
      String reason = "";
      if (cameraController == null) {
        reason = "as camera controller is null";
      } else if (!CameraController.hasMultipleCameras()) {
        reason = "as there is no other camera";
      } else if (!CameraController.isCameraConnected()) {
        reason = "as camera is not connected";
      }
      Log.w("ShootActivity", "Won't switch to other camera " + reason);
    }
  }

  private void layoutPreview(int previewWidth, int previewHeight) {
    final int rotation = getWindowManager().getDefaultDisplay().getRotation();
    if(textureView != null) {
      RelativeLayout.LayoutParams photoMenuParams = (RelativeLayout.LayoutParams) menuLayout.getLayoutParams();
      RelativeLayout.LayoutParams textureViewParams = (RelativeLayout.LayoutParams) textureView.getLayoutParams();
      Point screenRealSize = new Point();
      getWindowManager().getDefaultDisplay().getRealSize(screenRealSize);
      // Width left beside a 4:3 area of screen height once the details pane is taken off; for
      // example, a 2560x1440 screen with a 300 px pane gives 2560 - 300 - 1920 = 340. The width
      // never drops below the minimum dimension.
      int fixedWidth = screenRealSize.x - findViewById(R.id.details_pane).getWidth() - (screenRealSize.y * 4/3);
      int minWidth = (int) getResources().getDimension(R.dimen.overrides_pane_min_width);
      photoMenuParams.width = fixedWidth > minWidth ? fixedWidth : minWidth;

      // Previews wider than 3:2 drop the side anchors (-1 clears the rule) so they can span under
      // both panes; narrower previews sit between the overrides pane and the details pane.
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

      switchOverlay.setAlpha(0);
      switchOverlay.setVisibility(View.VISIBLE);
      // A 10 ms step to alpha 0.01 starts the chain. The overlay then fades in over 250 ms after
      // 100 ms, and fades out over 1000 ms after a further 100 ms.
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
                          .start();
                    }
                  })
                  .start();
            }
          })
          .start();


      // Once the camera is ready the preview is drawn at a quarter of the fill scale; before that
      // it fills the view.
      final float minZoom = cameraReady ? 0.25f : 1.0f;
      Matrix matrix = new Matrix();
      // Rotation values 1 and 3 are the 90 and 270 degree display rotations, where the buffer axes
      // are swapped against the view. With no rotation the identity matrix is kept.
      if (1 == rotation || 3 == rotation) {
        RectF textureRectF = new RectF(0, 0, previewWidth, previewHeight);
        float centerX = textureRectF.centerX();
        float centerY = textureRectF.centerY();
        RectF previewRectF =
            new RectF(0, 0, textureView.getHeight(), textureView.getWidth());
        previewRectF.offset(centerX - previewRectF.centerX(), centerY - previewRectF.centerY());
        matrix.setRectToRect(textureRectF, previewRectF, Matrix.ScaleToFit.FILL);
        // The larger ratio is used so the buffer covers the view on both axes, then minZoom is
        // applied.
        float scale =
            Math.max(
                    (float) previewWidth / textureView.getWidth(),
                    (float) previewHeight / textureView.getHeight())
                * minZoom;
        matrix.postScale(scale, scale, centerX, centerY);
        // Turns the buffer back against the display; rotation 1 gives 270 and rotation 3 gives 90.
        matrix.postRotate((360 - 90 * rotation) % 360, centerX, centerY);
      }
      textureView.setTransform(matrix);
      aspectRatio = (float) textureView.getWidth() / textureView.getHeight();
      matrix = new Matrix();
      // The overlay image is mapped as if it were one eighth of the view size, so this matrix
      // scales it up by 8 on each axis.
      float originalWidth = textureView.getWidth() / 8.0f;
      float originalHeight = textureView.getHeight() / 8.0f;
      float scaledWidth = textureView.getWidth();
      float scaledHeight = textureView.getHeight();
      matrix.setRectToRect(
          new RectF(0, 0, originalWidth, originalHeight),
          new RectF(0, 0, scaledWidth, scaledHeight),
          Matrix.ScaleToFit.FILL);
      if (1 == rotation || 3 == rotation) {
        // In rotated displays the width and height factors are swapped so the overlay keeps its
        // shape after the following rotation.
        matrix.postScale(
            minZoom * originalHeight / originalWidth,
            minZoom * originalWidth / originalHeight,
            scaledWidth / 2,
            scaledHeight / 2);
        matrix.postRotate((360 - 90 * rotation) % 360, scaledWidth / 2, scaledHeight / 2);
      }
      cameraOverlay.setImageMatrix(matrix);
      updateGridOverlay(!cameraReady && preferences.getBoolean("previewgrid", false));

      // With captureMode 1 the menu stays in place; with 0 it is moved left by its own left edge
      // plus its width, which takes it fully off screen.
      cameraMenu.setTranslationX(-(cameraMenu.getLeft() + cameraMenu.getWidth()) * (1-captureMode));

      sendConfigToWear();
    }
  }


  private void addOverride(final int menuItem, final Object value) {
    boolean initialOverride = false;
    OverrideManager.Override _override = null;
    switch (menuItem) {
      case R.id.override_flash_off:
        if (!overrides.hasOverride("flash"))
          showSnackbar(R.string.override_flash_add_snackbar);
        _override =
            new OverrideManager.Override("flash", getString(R.string.override_flash_off));
        break;
      case R.id.override_flash_on:
        // Flash on is not added while a burst override exists.
        if (!overrides.hasOverride("burst")) {
          if (!overrides.hasOverride("flash"))
            showSnackbar(R.string.override_flash_add_snackbar);
          _override =
              new OverrideManager.Override("flash", getString(R.string.override_flash_on));
        }
        break;
      case R.id.override_flash_torch:
        if (!overrides.hasOverride("flash"))
          showSnackbar(R.string.override_flash_add_snackbar);
        // Torch on the front camera switches the display mode on and hides the grid.
        if (!CameraController.isRearFacing()) {
          applyDisplayMode(true);
          updateGridOverlay(false);
        }
        _override =
            new OverrideManager.Override("flash", getString(R.string.override_flash_torch));
        break;
      case R.id.override_focus:
        if (!overrides.hasOverride("focus")) {
          initialOverride = true;
          showSnackbar(R.string.override_focus_add_snackbar);
        }
        _override =
            new OverrideManager.Override("focus", value.toString());
        break;
      case R.id.override_shutter_speed:
        _override =
            new OverrideManager.Override("shutterspeed", value.toString());
        break;
      case R.id.override_iso:
        _override = new OverrideManager.Override("iso", value.toString());
        break;
      case R.id.override_white_balance:
        if (!overrides.hasOverride("whitebalance"))
          showSnackbar(R.string.override_white_balance_add_snackbar);
        _override =
            new OverrideManager.Override("whitebalance", value.toString());
        break;
      case R.id.override_timer:
        // Timer and burst exclude each other: each one is skipped while the other is present.
        if (!overrides.hasOverride("burst")) {
          if (!overrides.hasOverride("timer"))
            showSnackbar(R.string.override_timer_add_snackbar);
          _override =
              new OverrideManager.Override("timer", value.toString());
        }
        break;
      case R.id.override_burst_on:
        if (!overrides.hasOverride("timer")) {
          if (!overrides.hasOverride("burst"))
            showSnackbar(R.string.override_burst_add_snackbar);
          _override =
              new OverrideManager.Override(
                  "burst", getString(R.string.override_burst));
        }
        break;
      case R.id.override_exposure_compensation:
        // Exposure compensation is skipped while a manual shutter speed or ISO override exists.
        if (!overrides.hasOverride("shutterspeed") && !overrides.hasOverride("iso"))
        {
          if (!exposureCompensationActive
              && !overrides.hasOverride("exposurecompensation"))
            showSnackbar(R.string.override_exposure_compensation_add_snackbar);
          _override =
              new OverrideManager.Override("exposurecompensation", value.toString());
        }
        break;
      case R.id.override_output_low_processing_on:
        if (!overrides.hasOverride("output"))
          showSnackbar(R.string.override_output_low_processing_on_snackbar);
        _override =
            new OverrideManager.Override("output", getString(R.string.override_output_low_processing_on));
        break;
      case R.id.override_output_raw_on:
        if (!overrides.hasOverride("output"))
          showSnackbar(R.string.override_output_raw_on_snackbar);
        _override =
            new OverrideManager.Override("output", getString(R.string.override_output_raw_on));
        break;
      default:
        Log.w(
            "ShootActivity", "Not adding unknown override '" + getResources().getResourceName(menuItem) + "'");
    }
    // Stays null when another override blocks this one or the menu item is unknown.
    final OverrideManager.Override override = _override;
    // Nothing to add when the override is blocked by another one or unknown
    if (override == null) return;
    runOnUiThread(
        new Runnable() {
          @Override
          public void run() {
            // Only one output override is kept, so any existing one is removed before the new one
            // is added.
            if ("output".equals(override.key)) overrideAdapter.removeOverride("output");
            overrideAdapter.addOverride(override);
          }
        });
    // Only overrides that change focus or exposure update the aim rings; initialOverride is true
    // only for the first focus override.
    if ("focus".equals(_override.key)
        || "exposurecompensation".equals(_override.key)
        || "shutterspeed".equals(_override.key)
        || "iso".equals(_override.key)) updateAimRings(initialOverride);

    sendConfigToWear();
  }

  /**
   * Disabled items lose their background and are drawn at 30% opacity.
   */
  private void setMenuItemEnabled(int menuItem, boolean enabled) {
    View item = findViewById(menuItem);
    item.setClickable(enabled);
    item.setBackgroundResource(
        enabled ? R.drawable.btn_menu_item_bg : 0);
    item.setAlpha(enabled ? 1.0f : 0.3f);
  }

  /**
   * Only the group's own clickability changes; the children are only dimmed.
   */
  private void setMenuGroupEnabled(int menuGroup, boolean enabled) {
    ViewGroup group = (ViewGroup) findViewById(menuGroup);
    group.setClickable(enabled);
    for (int i = 0; i < group.getChildCount(); i++) {
      group.getChildAt(i).setAlpha(enabled ? 1.0f : 0.3f);
    }
  }

  private void playFeedback(final int mediaSound, boolean vibrate, final boolean animate) {
    // A ringer mode of 0 suppresses vibration only. Sound is governed by orientation, the
    // disablesound preference and stealth mode.
    boolean silentMode = ringerMode == 0;
    if (isLandscape()
        && !preferences.getBoolean("disablesound", false)
        && !stealthMode) {
      // Sound 1 is the shutter sound and 2 is the record sound; any other value plays nothing from
      // the pool.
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
      // The controller's own sound plays only together with the exposure blink.
      uiHandler.post(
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

  private void rotateView(View view, boolean instant) {
    if (view != null) {
      // Delta is chosen so the view turns the short way; for example, a rotation of 270 with a
      // target of 0 gives -270, which becomes 90.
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

  private void showConnectionError(final Exception error) {
    if(preferences != null) {
      // Removes the stored photo and video overrides for every camera, plus the chosen camera and
      // video mode, so the next start begins without them.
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
    // The dialog cannot be cancelled, so the button is the only way out. The button rethrows the
    // stored error on the UI thread, which ends the app.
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
}
