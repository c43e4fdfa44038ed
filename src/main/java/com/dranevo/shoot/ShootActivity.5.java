package com.dranevo.shoot;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.g;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.Range;
import android.util.Rational;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.SeekBar;
import com.google.android.gms.wearable.h;
import java.util.ArrayList;
import java.util.List;

public class ShootActivity extends g
        implements View.OnClickListener, View.OnTouchListener, h.a  {

    static int sessionCount = 0;
    private static boolean busy = false;
    static boolean started = false;
    static int orientation = 0;
    private static boolean initialized = false;
    private static boolean stopped = false;
    static boolean autoExposure = false;

    private static long lastTouchTime = 0;
    private static int touchCount = 0;
    private static long lastTapTime = 0;

    private static MotionEvent lastDownEvent = null;
    private static float swipeDistance = 0;
    private static MotionEvent lastEvent = null;

    private final Handler handler = new Handler(Looper.getMainLooper());
    CameraController cameraController;
    OverrideManager overrides;
    SharedPreferences preferences;
    private Sensor accelerometer;


    // Menu and overlay variables
    private ViewGroup menuContainer;
    private RecyclerView overrideList;
    private OverridesAdapter overrideAdapter;


    // UI variables
    private ImageView exposureRing;
    private Long exposureTimeNs;
    private Integer isoValue;
    private Float brightness;
    private Range<Float> focusRange;

    // Shows the details pane for the given override key
    private void showOverrideDetails(final String key) {
        // A key whose pane is already visible is ignored, so repeated taps do not inflate it
        // again.
        if (key != null && !isOverrideVisible(key)) {
            // This is set before the UI work is posted, so it is already true while the pane is
            // still being built on the UI thread.
            autoExposure = true;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int layoutId = 0;
                    int deleteId = -1;

                    switch (key) {
                        case "flash":
                            layoutId = R.layout.override_details_flash;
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
                        // clearall has no details pane; it adds its override directly and skips
                        // the layout and slider setup below.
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

                    ViewStub overrideDetails =
                            (ViewStub)findViewById(
                                    R.id.override_details_stub);

                    // The stub exists only until its first inflate. Afterwards it is gone from the
                    // hierarchy, so later calls swap the content of the already inflated
                    // container.
                    if (overrideDetails != null) {
                        overrideDetails.setLayoutResource(layoutId);
                        overrideDetails.inflate();
                        menuContainer =
                                (ViewGroup)findViewById(
                                    R.id.override_details_layout);
                    } else {
                        menuContainer =
                                (ViewGroup)findViewById(
                                        R.id.override_details_layout);

                        menuContainer.removeAllViews();
                        menuContainer.addView(
                                getLayoutInflater()
                                        .inflate(
                                                layoutId,
                                                null));
                    }

                    // The tag records which key the open pane belongs to.
                    menuContainer.setTag(key);

                    boolean hasOverride = overrides.hasOverride(key);
                    String overrideValue = overrides.getValue(key);
                    // All slider keys share the same seek bar, max and min ids, so each case must
                    // reset the max, listeners and progress; otherwise the previous key's listener
                    // would stay attached.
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

                            // The range and step are taken once, when the pane opens, and the
                            // listener below uses those values.
                            final Range<Integer> range =
                                    cameraController
                                            .getExposureCompensationRange();

                            final Rational rational =
                                    cameraController
                                            .getExposureCompensationStep();

                            final Rational overrideRational = hasOverride
                                    ? Rational.parseRational(overrideValue)
                                    : new Rational(0, 1);

                            // Seek bar progress counts compensation steps from the range's lower
                            // bound; the stored value is in EV, so dividing by the step converts
                            // EV to a step count. With a step of 1/3 and a range of -6..6, an
                            // override of "1/1" gives 1*3/(1*1) = 3 steps, minus -6, so progress
                            // is 9.
                            int progress = hasOverride
                                    ? (int)(overrideRational.getNumerator()
                                    * rational.getDenominator()
                                    / (overrideRational.getDenominator()
                                    * rational.getNumerator())
                                    - range.getLower())
                                    : 0;

                            // The bar spans every step in the range, so a range of -6..6 gives a
                            // maximum of 12 and index 0 is the lowest compensation.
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
                                    // This reverses the mapping used to place the bar: progress 9
                                    // with lower bound -6 and step 1/3 yields (9-6)*1/3 = 3/3, one
                                    // full EV. Because it fires on every change, each setProgress
                                    // call below also writes an override.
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

                            // Without an override the bar sits at the middle of the range, which
                            // is zero compensation when the range is symmetric; this still
                            // triggers the listener and stores that value.
                            seekBar.setProgress(hasOverride
                                    ? progress
                                    : seekBar.getMax() / 2);

                            break;
                        case "iso":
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
                                    // Max first jumps to the highest analog sensitivity, and only
                                    // a second press (once the current value is already at or
                                    // above it) goes to the absolute maximum. The jump happens
                                    // only when that analog value is one of the listed steps.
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
                                    // Min works the same way, with ISO 100 as the first stop
                                    // before the lowest listed value.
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

                            // One slider position per listed ISO value, so an empty list would
                            // give a maximum of -1.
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

                            // A current metered ISO is snapped to a listed value and stored as the
                            // override, so opening the pane locks exposure at what the camera was
                            // using.
                            if (isoValue != null) {
                                final Integer supportedValue =
                                        nearestSupportedValue(isoValue);

                                if (supportedValue != null) {
                                    // indexOf returns -1 if the snapped value is not in isoValues;
                                    // this relies on nearestSupportedValue returning only listed
                                    // values.
                                    seekBar.setProgress(
                                            isoValues.indexOf(
                                                    supportedValue));

                                    addOverride(
                                            R.id.override_iso,
                                            supportedValue);
                                }
                            }

                            // The ring icon switches to its locked look because a fixed ISO now
                            // overrides auto exposure; the shutter-speed case does the same.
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

                            // As with ISO, the current exposure time is snapped to a listed
                            // shutter speed and stored, locking exposure when the pane opens.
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

                            // Positions map to indices in wb, not to the raw mode numbers, so the
                            // skipped modes never appear as slider positions.
                            final List<Integer> wb = new ArrayList<>();

                            // Modes 0 and 1 are left out of the slider
                            for (int wbMode : cameraController
                                    .getAwbModes()) {

                                if (wbMode != 0 && wbMode != 1) {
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


                            // The default is the middle entry of the filtered mode list; with 5
                            // modes the maximum is 4 and the default index is 2.
                            int wbProgress = (int)(seekBar.getMax() / 2f);

                            // A stored mode that is not in wb gives -1 here, and the following get
                            // then reads at the bar's clamped position.
                            seekBar.setProgress(hasOverride
                                ? wb.indexOf(
                                        Integer.parseInt(
                                                overrideValue
                                                    .toString()))
                                : wbProgress);

                            // Writing the override here stores the default even when the user has
                            // not moved the bar.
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

                            // Twenty positions map to timer values 1 through 20, since the
                            // listener adds one to progress.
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

                            // Without an override the timer defaults to 3, placed at progress 2.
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
                            if (focusRange != null) {
                                findViewById(
                                        R.id.override_details_seekbar_max)
                                            .setOnClickListener(
                                                new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // brightness holds the current focus value here. When it
                                    // already equals the lower end of focusRange, Max goes to the
                                    // far end of the bar; otherwise the first press sets the lower
                                    // end, which the snackbar calls hyperfocal.
                                    if (Math.abs(brightness - focusRange.getLower()) < 0.001f) {
                                        seekBar.setProgress(
                                                seekBar.getMax());

                                        showSnackbar(R.string.override_focus_max_snackbar);
                                    } else {
                                        // The bar runs in reverse: progress = max - value*1000.
                                        // With an upper bound of 10.0 the maximum is 10000, and a
                                        // value of 0.2 sits at 9800.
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

                            // The focus value is stored in thousandths, so the bar has a
                            // resolution of 0.001 across the range.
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
                                            // The ends are written as exact values so rounding
                                            // cannot leave them slightly off: progress 0 is the
                                            // upper bound and full progress is 0.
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

                                // This runs whether or not focusRange was set, and the stored
                                // current value is also written as the override when the pane
                                // opens.
                                if (brightness != null) {
                                    seekBar.setProgress(
                                            seekBar.getMax()
                                                    - Math.round(
                                                            brightness * 1000));

                                    addOverride(
                                            R.id.override_focus,
                                            brightness);
                                }

                            break;
                        case "output":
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
                            // In video mode flash on and off are disabled, and flash on is also
                            // disabled while a burst override is set.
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

                            // Torch is always enabled for a non-rear camera; for the rear camera
                            // it requires flash support and no burst override.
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

                    // Only the exposure compensation slider is turned over at 90 or 180 degrees,
                    // so its direction matches the rotated UI; rotatingui defaults to on.
                    if (slider != null
                        && preferences.getBoolean("rotatingui", true)
                        && (90 == orientation || 180 == orientation)
                        && "exposurecompensation".equals(key)) {

                        slider.setRotation(180f);
                    }

                    // The hide control is shown only when the key has a delete id; flash and
                    // output get one only when their override is already set.
                    findViewById(
                            R.id.override_details_hide)
                                .setVisibility(
            -1 == deleteId ? View.GONE : View.VISIBLE);

                    updateOverlayVisibility(true);

                    // Brings the adapter entry for this key into view in the list.
                    overrideList.a(
                            overrideAdapter
                                    .indexOf(key));

                    // Animate the details pane open.
                    menuContainer.setScaleX(0);
                    menuContainer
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
}
