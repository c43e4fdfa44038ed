package com.dranevo.shoot;

import android.app.AlertDialog;
import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.util.List;

public class ShootActivity extends FragmentActivity implements View.OnClickListener, View.OnTouchListener, MessageApi.MessageListener {

    /* static (memory-only) variables shared across instances
     * of this Activity within the same application lifecycle
     */
    private static ShootActivity instance;
    static int counter = 0;
    private static boolean cameraBusy = false;
    static int orientation = 0;
    private static int connectionRetries = 0;
    private static boolean isPaused = false;
    static boolean previewRunning = false;
    static boolean capturePending = false;
    private static boolean restartPending = false;
    private static boolean cameraReady = false;
    static boolean stealthMode = false;
    private static long lastTouchTime = 0L;
    private static int touchCount = 0;
    private static long lastTapTime = 0L;
    private static MotionEvent lastDownEvent = null;
    private static float swipeDistance = 0.0F;
    private static MotionEvent lastTouchDown = null;
    CameraController cameraController;
    /**
     * Queue for runnable activities
     */
    Handler uiHandler;
    /**
     * User preferences
     */
    SharedPreferences preferences;
    OverrideManager overrides;
    private PresetManager presets;
    File captureFile;
    Uri captureUri;
    ImageView thumbnailIcon;
    // UI components
    private ProgressBar exposureProgress;
    private ImageView exposureRing;
    private FrameLayout blackFrame;
    private AudioManager audioManager;
    private OverridesAdapter overrideAdapter;
    AutoFitTextureView textureView;
    /**
     * Aspect ratio of camera textureView
     */
    float aspectRatio;
    ImageView thumbnail;
    /**
     * Wearable API
     */
    GoogleApiClient apiClient;
    Runnable captureRunnable;
    private Runnable clearRunnable;
    private final Handler mainHandler =
            new Handler(Looper.getMainLooper());
    int frameCount = 0;

    private void updateAimRings(boolean flash) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (flash) {
                    exposureProgress.setProgressDrawable(getResources().getDrawable(overrides.hasOverride("focus") ? R.drawable.aim_focus_ring_manual : R.drawable.aim_focus_ring_auto));
                    // Nudge the progress up and back to flash the focus ring
                    int progress = exposureProgress.getProgress();
                    // The two animators start together, so the second one takes the progress back
                    // to its original value; together they produce a brief pulse on the ring.
                    ObjectAnimator.ofInt(exposureProgress, "progress", progress + 1).setDuration(200).start();
                    ObjectAnimator.ofInt(exposureProgress, "progress", progress).setDuration(200).start();
                }
                // A teal tint marks focus that is locked or manually set; a null tint restores the
                // default.
                exposureProgress.setProgressTintList(cameraController.isAutoFocusLocked() || overrides.hasOverride("focus") ? getResources().getColorStateList(R.color.teal) : null);
                exposureProgress.setVisibility(CameraController.supportsAutoFocus() && !CameraController.isRecordingVideo() ? View.VISIBLE : View.INVISIBLE);
                // Use locked exposure ring when exposure is locked or overridden
                exposureRing.setImageDrawable(getDrawable(cameraController.isAutoExposureLocked() || overrides.hasOverride("shutterspeed") || overrides.hasOverride("iso") ? R.drawable.aim_exposure_ring_locked : R.drawable.aim_exposure_ring));
            }
        });
    }

    private void savePreset(int presetId) {
        // presetId is either -1, which adds a new untitled preset, or the index of an existing
        // preset whose overrides are replaced; ids at or above the configured maximum are ignored.
        if (presetId < getResources().getInteger(R.integer.override_preset_max)) {
            if (-1 == presetId) {
                PresetManager.Preset preset = new PresetManager.Preset(getString(R.string.override_preset_untitled), overrides.overrides);
                presets.presets.add(preset);
                presets.save();
                Log.i("PresetManager", "Added preset '" + preset.name + "' with overrides: " + preset.serialize());
            } else {
                presets.setOverrides(presetId, overrides.overrides);
            }
            updateMenuItem(R.id.override_save_preset, true);
        }
    }

    private void setStealthMode(boolean enable) {
        blackFrame.setVisibility(enable ? View.VISIBLE : View.GONE);

        // Current overrides are saved before the flash override is added, so that forced override
        // is not part of the saved set.
        saveOverrides();
        // Forcibly disable flash in stealth mode
        if (stealthMode) {
            addOverride(R.id.override_flash_off, null);
        }
        Log.i("ShootActivity", "Stealth mode " + (enable ? "enabled" : "disabled"));
    }

    static boolean setCameraBusy() {
        cameraBusy = true;
        return true;
    }

    private void applyPreset(int which) {
        if (which >= 0 && which < presets.presets.size()) {
            // Existing overrides are cleared first so that the preset replaces them instead of
            // merging with them; an out-of-range index leaves everything unchanged.
            resetOverrides();
            for (OverrideManager.Override override : presets.getPreset(which).overrides) {
                overrideAdapter.addOverride(override);
            }
            // Flash settings from the preset take effect only after all of its overrides have been
            // added.
            applyFlashOverride();
        }
    }

    static void updateThumbnailScaling(ShootActivity activity, boolean immediate) {
        ImageView view = activity.thumbnail;
        Drawable drawable = view.getDrawable();
        if (drawable != null) {
            // Thumbnail aspect ratio, limited to between 9:16 and 16:9
            float ratio = (float) drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
            // The limits are 16/9 and 9/16, so a panorama or a very tall image does not produce an
            // extreme thumbnail box.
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
            // The icon width follows the scaled thumbnail width, so it matches the rotated
            // thumbnail's visible edge.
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
                    // A new full-size bitmap is allocated on every call; createBitmap throws if
                    // the view has not been laid out yet and its width or height is 0.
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
                        // Each line is 1 dp thick and centred on its grid position.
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

            // Only the front camera uses the screen as a backlight; for the rear camera this
            // method changes nothing.
            cameraReady = forceBacklight;
            clearMeteringHotSpot();
            layoutPreview(textureView.getWidth(), textureView.getHeight());

            findViewById(R.id.camera_background).setBackgroundColor(getResources().getColor(forceBacklight ? android.R.color.white : android.R.color.black));

            // Override display brightness to full or use system brightness setting when backlight is turned off
            WindowManager.LayoutParams params = getWindow().getAttributes();
            // Full brightness is forced while the backlight is on; otherwise the "maxbrightness"
            // preference decides between full brightness and the system setting.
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
    private static Integer nearestSupportedValue(int target) {
        List<Integer> iso = getIsoValuesInRange(CameraController.getSensitivityRange());
        Integer snap = null;
        if (iso.size() > 0) {
            int index = 0;
            // Walks to the first value not below the target, stopping at the last entry, then
            // steps back one if the lower neighbour is strictly closer; ties go to the higher
            // value. For values 100, 200, 400 and a target of 150, the result is 200; for a target
            // of 140, it is 100. This assumes the list is in ascending order.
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

    static boolean setPaused() {
        isPaused = true;
        return true;
    }

    static void postCaptureRunnable(ShootActivity activity) {
        if (activity.uiHandler != null) {
            // The pending run is removed first, so at most one queued capture runs per post.
            activity.uiHandler.removeCallbacks(activity.captureRunnable);
            activity.uiHandler.post(activity.captureRunnable);
        }
    }

    static boolean clearPreviewRunning() {
        previewRunning = false;
        return false;
    }

    static void updateConnectedDataItem(ShootActivity activity) {
        Log.d("ShootActivity", "Updating data item /connected");
        PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/connected");
        PutDataRequest request = dataMapRequest.asPutDataRequest();
        // The field is set to 0 on the request before it is sent.
        request.e = 0L;
        Wearable.DataApi.putDataItem(activity.apiClient, request);
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {

        String TAG = "ShootActivity";
        if ("/request-preview".equals(messageEvent.getPath())) {
            // The payload is read as a big-endian two's-complement integer and kept in frameCount
            // as the maximum preview width in pixels; intValue() keeps only the low 32 bits if
            // more bytes are sent.
            frameCount = new BigInteger(messageEvent.getData()).intValue();
            Log.i(TAG, "Request from wearable for capture preview (" + frameCount + " px max screen size)");
            // Each run reschedules itself in the finally block, so one request starts a loop on
            // uiHandler that repeats about every 50 ms for as long as uiHandler is non-null; a
            // second request starts a second loop alongside the first.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        int maxWidth = frameCount;
                        // Height follows the preview aspect ratio, e.g. a width of 320 with
                        // aspectRatio 1.3333334 gives a height of 240.
                        int maxHeight = Math.round(maxWidth / aspectRatio);

                        // Create down-sampled bitmap with preview scaled to requested pixel size
                        Bitmap bitmap = textureView.getBitmap(maxWidth, maxHeight);
                        if (null != bitmap) {

                            // Convert Bitmap to byte array to send to wearable
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            // Quality 50 keeps each frame small enough for repeated sends over the
                            // wearable link.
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
                        // Any failure is only printed so that the finally block still queues the
                        // next frame.
                        e.printStackTrace();
                    } finally {
                        // Queue up next preview bitmap transmission
                        if (null != uiHandler) {
                            uiHandler.postDelayed(this, 50);
                        }
                    }
                }
            });
        } else if ("/request-capture".equals(messageEvent.getPath())) {
            Log.i(TAG, "Request from wearable for new capture");
            // A capture is simulated as a full volume-down press and release, so it goes through
            // the same path as a hardware shutter press; the key event is null, so those handlers
            // must not dereference it.
            onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null);
            onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, null);
        } else if ("/request-front".equals(messageEvent.getPath())) {
            // Only switches when the change would actually alter the active camera, so a repeated
            // request is ignored.
            if (CameraController.hasMultipleCameras() && CameraController.isRearFacing()) {
                Log.i(TAG, "Request from wearable for switch to front camera");
                // A throwaway View carrying the menu item id lets the wearable reuse the menu
                // click handling; only the id is read from it here.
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
                uiHandler.removeCallbacks(clearRunnable);
                uiHandler.post(clearRunnable);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.menu_button:
                if (!isVideoMode()) {
                    showMenu();
                    fadeOverlay(1, true);
                }
                break;
            case R.id.histogram:
                if (!CameraController.isRecordingVideo()) {
                    // Toggles the histogram by passing the opposite of the stored preference; this
                    // is ignored while video is recording.
                    setHistogramVisible(preferences.getBoolean("histogram", false) ? false : true, false);
                }
                break;
            case R.id.black_frame:
                // With stealth mode enabled, tapping the black frame opens settings instead of
                // closing the activity.
                if (preferences.getBoolean("stealthmode", false)) {
                    startActivity(new Intent(this, SettingsActivity.class));
                } else {
                    finish();
                }
                break;
            case R.id.media_thumbnail:
            case R.id.media_thumbnail_icon:
                Intent intent = new Intent();
                // The viewer is kept out of the back stack, so returning lands back in the camera.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                if (null != captureUri) {
                    intent.setAction("com.android.camera.action.REVIEW");
                    intent.setData(captureUri);
                } else {
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(captureFile), "image/*|video/*");
                }
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // Camera review action not available so fall back to VIEW intent
                    if (!android.content.Intent.ACTION_VIEW.equals(intent.getAction())) {
                        Log.w("ShootActivity", "Android camera review action not available");
                        intent.setAction(android.content.Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(captureFile), "image/*|video/*");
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
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                // The MIME type is chosen from the file extension: .jpg or .jpeg counts as an
                // image, and anything else counts as video.
                shareIntent.setType(captureFile.getAbsolutePath().matches(".*\\.jpe?g") ? "image/*" : "video/*");
                shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(captureFile));
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share_chooser_title)));
                break;
            case R.id.gallery_context_menu_edit:
                Intent editIntent = new Intent(Intent.ACTION_EDIT);
                editIntent.setDataAndType(Uri.fromFile(captureFile), captureFile.getAbsolutePath().matches(".*\\.jpe?g") ? "image/*" : "video/*");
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
                        .setMessage(getString(R.string.gallery_delete_dialog_message, captureFile.getAbsolutePath()))
                        .setNegativeButton(android.R.string.no, null)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // After deletion, captureFile is set to null, so later share, edit
                                // or view actions depend on scheduleUpdate having supplied a new
                                // file.
                                captureFile.delete();
                                Log.i("ShootActivity", "Deleted '" + captureFile + "'");
                                captureFile = null;
                                scheduleUpdate();
                            }
                        })
                        .create().show();
                break;
            default:
                Log.w("ShootActivity", "Unknown context menu item clicked");
                break;
        }
        // Runs for every item, including the delete item, whose dialog is still open at this
        // point.
        hideGalleryMenu();
    }

}
