package com.dranevo.shoot;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.g;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.Range;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.google.android.gms.wearable.h;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShootActivity
        extends g
        implements View.OnClickListener, View.OnTouchListener, h.a
{
    private static ShootActivity instance;
    static boolean autoExposure = false;

    AutoFitTextureView textureView;
    ImageView gridView;
    SharedPreferences preferences;
    FrameLayout switchOverlay;
    private LinearLayout menuLayout;
    private FrameLayout cameraMenu;
    LinearLayout cameraMenu2;
    LinearLayout cameraMenuContentReveal;
    LinearLayout overrideControls;
    private ViewGroup menuContainer;
    private RecyclerView overrideList;
    private TextView overlayText;
    private TextView exposureDetails;
    private TextView infoLabel;
    private ImageView flashIcon;
    private ImageView cameraIcon;
    ProgressBar progress;
    ImageView thumbnail;
    private static int captureMode = 0;
    static int captureMode2 = 0;
    static int orientation = 0;

    Runnable captureDoneRunnable;
    private FrameLayout blendPanel;
    Handler uiHandler;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    int wearableScreenMaxSize = 0;

    private static boolean isPaused = false;
    private static MotionEvent downEvent = null;
    private Uri outputUri;

    private Exception lastError;

    static void applySettingFrom(ShootActivity activity, int value)
    {
        activity.applySetting(value);
    }

    static void updateWearThumbnailData(ShootActivity activity, Bitmap bitmap)
    {
        Log.d("ShootActivity",
                "updateWearThumbnailData(): thumbnail=" + bitmap + ", mWearableScreenMaxSize=" + activity.wearableScreenMaxSize);
        // A thumbnail is sent only once the wearable has reported a positive screen size, so the
        // receiver can scale it to fit.
        if (bitmap != null && activity.wearableScreenMaxSize > 0)
        {
            Log.d("ShootActivity",
                    "updateWearThumbnailData(): thumbnail=" + bitmap + ", thumbwidth=" + bitmap.getWidth()
                    + ", thumbheight=" + bitmap.getHeight() + ", mWearableScreenMaxSize=" + activity.wearableScreenMaxSize);
            activity.uiHandler.post(new WearThumbnailSender(activity, bitmap));
        } else if (activity.wearableScreenMaxSize <= 0)
        {
            Log.d("ShootActivity", "Skipping wear thumbnail message as device screen size is unknown");
        } else
        {
            Log.w("ShootActivity", "Skipping wear thumbnail message as thumbnail bitmap was null");
        }
    }

    static void saveRequestedCapture(ShootActivity activity, File file)
    {
        // With an output uri the full file is copied byte for byte, and RESULT_OK is set only when
        // the copy finishes without an IOException.
        if (activity.outputUri != null)
        {
            try
            {
                InputStream input = new FileInputStream(file);
                OutputStream output = activity.getContentResolver().openOutputStream(activity.outputUri);
                byte[] buffer = new byte[1024];
                int read;
                // The loop ends when read returns 0 or -1; a failure partway leaves the streams
                // unclosed, and no result is set.
                while ((read = input.read(buffer)) > 0)
                {
                    output.write(buffer, 0, read);
                }
                output.close();
                input.close();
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
            // A sample size of 4 decodes at a quarter of the width and height, about 1/16 of the
            // pixels, to keep the result intent small.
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
                activity.showError(new RuntimeException("Out of memory decoding requested capture to be attached to intent result",
                        e));
            }
        }
    }

    static void reportError(ShootActivity activity, Exception e)
    {
        activity.showError(e);
    }

    static void postMessage(ShootActivity activity, String message)
    {
        activity.showMessage(message, true);
    }

    private void showOverlayText(final String text, boolean waitForHidden)
    {
        // When waitForHidden is set, a text already on screen is never replaced; the new text
        // waits for it instead.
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
                        postOverlayText(ShootActivity.this, text, true);
                    } else
                    {
                        // Polls every 50 ms on the main looper until the current text has gone.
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
                    // With the rotating UI turned off, placement always uses the portrait case 0.
                    switch (preferences.getBoolean("rotatingui", true) ? ShootActivity.orientation : 0)
                    {
                        case 0:
                            overlayText.setTranslationY(-textureView.getHeight() / 2 + overlayText.getHeight());
                            break;
                        case 90:
                        case 270:
                        {
                            // In landscape the text is shifted along X toward one side of the
                            // preview; the menu width is added only when the preview sits at x 0,
                            // to clear the menu.
                            int offset = overlayText.getHeight() + -textureView.getWidth() / 2;
                            float translation = (textureView.getX() == 0.0f ? menuLayout.getWidth() : 0) + offset;
                            overlayText.setTranslationX((ShootActivity.autoExposure
                                    ? getResources().getDimension(R.dimen.override_details_margin)
                                    + menuContainer.getWidth() : 0.0f) + translation);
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
                // Only capture modes 0 and 5 allow the overlay to be faded.
                if (ShootActivity.captureMode2 == 0 || 5 == ShootActivity.captureMode2)
        {
            // Any value whose magnitude exceeds 1 is clamped to its sign, then the absolute value
            // is taken, so mode always ends in 0..1. For example -3 gives 1 and -0.4 gives 0.4.
            mode = Math.abs(Math.abs(mode) > 1.0f ? Math.signum(mode) : mode);

            if (ShootActivity.autoExposure)
            {
                hideCameraMenu();
            }

            if (withAnimation)
            {
                                switchOverlay.setVisibility(View.VISIBLE);
                // The interpolator is chosen by the state before this call, since captureMode is
                // updated only at the end of the method.
                switchOverlay.animate().alpha(mode).setInterpolator(ShootActivity.captureMode == 0 ? new AccelerateInterpolator() : new DecelerateInterpolator()).setDuration(500).setStartDelay(0).withLayer().withEndAction(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The overlay is removed from layout only once it has fully faded out.
                        if (0 == switchOverlay.getAlpha())
                        {
                            switchOverlay.setVisibility(View.GONE);
                        }
                    }
                }).start();
                cameraMenu.setVisibility(View.VISIBLE);
                // At mode 1 the menu sits at its own position; at mode 0 it is shifted left by its
                // left edge plus its width, fully off screen.
                cameraMenu.animate().translationX(-(cameraMenu.getLeft() + cameraMenu.getWidth()) * (1 - mode))
                        .setInterpolator(ShootActivity.captureMode == 0 ? new DecelerateInterpolator() : new AccelerateInterpolator()).setDuration(200).
                        setStartDelay(0).withLayer().withEndAction(new Runnable()
                {
                    @Override
                    public void run()
                    {
                                                // The end action reads captureMode after the update
                                                // below has run, so this branch sees the state just
                                                // committed.
                                                if (ShootActivity.captureMode == 0)
                        {
                            cameraMenu.setVisibility(View.GONE);
                            cameraMenu2.setVisibility(View.VISIBLE);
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
                blendPanel.setVisibility(View.VISIBLE);
                if (0 == mode)
                {
                    cameraMenu2.setVisibility(View.VISIBLE);
                    overrideControls.setVisibility(View.GONE);
                }
            }
            // Only the end points commit a mode. Intermediate values from a drag leave captureMode
            // unchanged, and the cast turns 0.0 and 1.0 into 0 and 1.
            if (.0f == mode || 1.0f == mode)
            {
                ShootActivity.captureMode = (int) mode;
            }
        }
    }

    static void postCommand(ShootActivity activity, String command)
    {
        activity.handleCommand(command);
    }

    private boolean isOverrideVisible(String tag)
    {
        // This assumes menuContainer carries a tag whenever autoExposure is set; a null tag here
        // would throw.
        return ShootActivity.autoExposure && menuContainer != null && menuContainer.getTag().equals(tag);
    }

    public static ShootActivity getInstance()
    {
        return instance;
    }

    public static int getRotation2()
    {
        return orientation;
    }

    @SuppressWarnings("SpellCheckingInspection")
    private static Long nearestShutterSpeed(long currentValue)
    {
        // Stays null when the camera reports no exposure range.
        Long speed = null;

        // The list is sorted ascending, shortest exposure first.
        List<Long> shutterSpeedValues = getShutterSpeedValues(CameraController.getExposureTimeRange());
        if (shutterSpeedValues.size() > 0)
        {
            int i = 0;
            // The loop stops one short of the end, so when every value is below currentValue the
            // index settles on the last (longest) entry rather than running past it.
            for (; i < shutterSpeedValues.size() - 1; i++)
            {
                if (shutterSpeedValues.get(i) >= currentValue)
                {
                    break;
                }
            }

            // Step back one when the lower neighbour is strictly closer; on a tie the larger value
            // wins. For example with values 10 and 20 and currentValue 15, 20 is chosen.
            if (i > 0 &&
                    Math.abs(currentValue - shutterSpeedValues.get(i - 1)) < Math.abs(currentValue - shutterSpeedValues.get(i)))
            {
                i--;
            }

            speed = shutterSpeedValues.get(i);
        }

        return speed;
    }

    private void updateOverlayVisibility(final boolean newVisibility)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                RecyclerView.ViewHolder viewHolder;

                // Only the children currently attached are rotated; holders that scroll into view
                // later are not updated here.
                for (int i = overrideList.getChildCount() - 1; i >= 0; --i)
                {
                    if (null != (viewHolder = overrideList.a(i, false)))
                    {
                        rotateView(((OverridesAdapter.OverrideHolder) viewHolder).icon, newVisibility);
                        rotateView(((OverridesAdapter.OverrideHolder) viewHolder).text, newVisibility);
                    }
                }

                                // Several override panels share the seekbar min and max views, so
                                // each branch rotates those shared views along with its own delete
                                // button.
                                if (ShootActivity.autoExposure)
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
                rotateView(flashIcon, newVisibility);
                rotateView(progress, newVisibility);
                rotateView(thumbnail, newVisibility);
                rotateView(gridView, newVisibility);
                rotateView(cameraIcon, newVisibility);

                updateAimRings(ShootActivity.this, newVisibility);
            }
        });

        // Runs on the calling thread right after the UI update is queued, so it may run before the
        // rotation has been applied.
        sendConfigToWear();
    }


    @SuppressWarnings({"unchecked", "SpellCheckingInspection"})
    private static List<Long> getShutterSpeedValues(Range<Long> possibleShutterSpeedsRange)
    {
        // Candidate shutter speeds in seconds, longest first; each is scaled to nanoseconds below
        // and kept only if the camera range contains it. For example 0.004f becomes 4,000,000 ns.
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

        // A null range yields an empty list, which makes nearestShutterSpeed return null.
        if (null != possibleShutterSpeedsRange)
        {
            // Both range ends are always included even when they match no list entry, so the
            // slider can reach the device's true minimum and maximum exposure.
            shutterSpeeds.add(possibleShutterSpeedsRange.getUpper());
            shutterSpeeds.add(possibleShutterSpeedsRange.getLower());

            for (int i = 0; i < EXPOSURE_LIST.length; i++)
            {
                // Float multiplication then truncation to long, so a value such as 0.033333335f
                // lands on a whole nanosecond count near 33,333,335 rather than an exact fraction.
                long shutterSpeed = (long) (EXPOSURE_LIST[i] * 1000000000.0f);
                if (possibleShutterSpeedsRange.contains(shutterSpeed) &&
                        !shutterSpeeds.contains(shutterSpeed))
                {
                    shutterSpeeds.add(shutterSpeed);
                }
            }
        }

        // Sorting ascending is required by nearestShutterSpeed, which scans for the first value
        // not below the current one.
        Collections.sort(shutterSpeeds);

        return shutterSpeeds;
    }

    private static List<Integer> getIsoValuesInRange(Range<Integer> possibleSensitivityValuesRange)
    {
        // Standard ISO stops in thirds; only those inside the device range are offered.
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
            // Both range ends are kept even when they are not standard stops.
            isos.add(possibleSensitivityValuesRange.getUpper());
            isos.add(possibleSensitivityValuesRange.getLower());

            // ISO 100 is added whenever the range exists, even if it lies outside that range.
            if (!isos.contains(100))
            {
                isos.add(100);
            }

            // The analog maximum is added so the boundary between analog and digital gain is
            // selectable; it is skipped when null.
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

                // The contains checks keep the list free of duplicates, since the range ends, 100
                // and the analog value may already be standard stops.
                if (possibleSensitivityValuesRange.contains(iso) &&
                        !isos.contains(iso))
                {
                    isos.add(iso);
                }
            }
        }

        // Sorted ascending so the list can back a slider from low to high sensitivity.
        Collections.sort(isos);

        return isos;
    }

}
