package com.dranevo.shoot;

import static android.hardware.camera2.CameraMetadata.*;
import static com.dranevo.shoot.ShootScreen.asked;
import static com.dranevo.shoot.ShootScreen.list;
import static com.dranevo.shoot.ShootScreen.menu;
import static com.dranevo.shoot.ShootScreen.click;
import static com.dranevo.shoot.ShootScreen.motion;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.camera2.CaptureRequest;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class OverrideMenuTest {

    /** The list row of an override. */
    static View row(ShootActivity activity, String key) {
        for (View row : ShootScreen.rows(activity)) {
            if (key.equals(row.getTag())) {
                return row;
            }
        }
        throw new AssertionError(key + " is not in the list: " + list(activity));
    }

    /** Taps an override's entry in the list, which opens its details pane. */
    private static void open(ShootActivity activity, String key) {
        click(row(activity, key));
    }

    /** Moves the details pane's slider one key step (D-pad left or right). */
    private static void step(ShootActivity activity, int keyCode) {
        View slider = activity.findViewById(R.id.override_details_seekbar);
        slider.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        slider.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        CameraStandIn.run(1000);
    }

    /**
     * Swipes an override's row off the list to the left. The list is drawn after each step, as a
     * display draws each frame (Robolectric draws none): ItemTouchHelper moves its rows when drawn.
     */
    private static void swipeAway(ShootActivity activity, String key) {
        RecyclerView list = activity.findViewById(R.id.override_list);
        Canvas display = new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888));
        View row = row(activity, key);
        float x = row.getLeft() + row.getWidth() * 0.8f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 6; i++) {
            list.dispatchTouchEvent(motion(down, down + 20 * i, i == 0 ? MotionEvent.ACTION_DOWN
                    : i == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, x - row.getWidth() * Math.min(i, 5) / 5f, y));
            list.draw(display);
        }
        for (int i = 0; i < 30; i++) {
            CameraStandIn.run(33);
            list.draw(display);
        }
    }

    @Test
    public void flashFromTheMenuAndTheDetailsPane() {
        ShootActivity activity = ShootScreen.start().get();
        assertEquals(CONTROL_AE_MODE_ON_AUTO_FLASH, (int) asked(activity, CaptureRequest.CONTROL_AE_MODE));
        menu(activity, R.id.override_flash);
        click(activity.findViewById(R.id.override_flash_on));
        assertEquals("flash On", list(activity));
        assertEquals(CONTROL_AE_MODE_ON_ALWAYS_FLASH, (int) asked(activity, CaptureRequest.CONTROL_AE_MODE));

        open(activity, "flash");
        click(activity.findViewById(R.id.override_flash_torch));
        assertEquals("flash Torch", list(activity));
        assertEquals(CONTROL_AE_MODE_ON, (int) asked(activity, CaptureRequest.CONTROL_AE_MODE));
        assertEquals(FLASH_MODE_TORCH, (int) asked(activity, CaptureRequest.FLASH_MODE));

        open(activity, "flash");
        click(activity.findViewById(R.id.override_flash_off));
        assertEquals("flash Off", list(activity));
        assertEquals(FLASH_MODE_OFF, (int) asked(activity, CaptureRequest.FLASH_MODE));

        open(activity, "flash");
        click(activity.findViewById(R.id.override_flash_delete));
        assertEquals("", list(activity));
        assertEquals(CONTROL_AE_MODE_ON_AUTO_FLASH, (int) asked(activity, CaptureRequest.CONTROL_AE_MODE));
    }

    @Test
    public void focusWhiteBalanceAndCompensationFollowTheirSlidersAndGoBackToAutoWhenSwipedAway() {
        ShootActivity activity = ShootScreen.start().get();
        menu(activity, R.id.override_focus);
        assertEquals(CONTROL_AF_MODE_OFF, (int) asked(activity, CaptureRequest.CONTROL_AF_MODE));
        click(activity.findViewById(R.id.override_details_seekbar_min));
        assertEquals(10f, asked(activity, CaptureRequest.LENS_FOCUS_DISTANCE), 0.001f);
        assertEquals("focus 10 cm", list(activity));
        click(activity.findViewById(R.id.override_details_seekbar_max)); // first to the hyperfocal distance
        assertEquals("focus 2.5 m", list(activity));
        click(activity.findViewById(R.id.override_details_seekbar_max)); // then to infinity
        assertEquals(0f, asked(activity, CaptureRequest.LENS_FOCUS_DISTANCE), 0.001f);
        step(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(0.5f, asked(activity, CaptureRequest.LENS_FOCUS_DISTANCE), 0.001f);
        assertEquals("focus 2.0 m", list(activity));

        menu(activity, R.id.override_white_balance); // the middle mode first
        assertEquals(CONTROL_AWB_MODE_DAYLIGHT, (int) asked(activity, CaptureRequest.CONTROL_AWB_MODE));
        step(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(CONTROL_AWB_MODE_CLOUDY_DAYLIGHT, (int) asked(activity, CaptureRequest.CONTROL_AWB_MODE));
        click(activity.findViewById(R.id.override_details_seekbar_max));
        assertEquals(CONTROL_AWB_MODE_SHADE, (int) asked(activity, CaptureRequest.CONTROL_AWB_MODE));
        click(activity.findViewById(R.id.override_details_seekbar_min));
        assertEquals(CONTROL_AWB_MODE_INCANDESCENT, (int) asked(activity, CaptureRequest.CONTROL_AWB_MODE));

        menu(activity, R.id.override_exposure_compensation);
        assertEquals("focus 2.0 m, whitebalance WB, exposurecompensation ±0.0", list(activity));
        step(activity, KeyEvent.KEYCODE_DPAD_RIGHT); // steps of 1/3 EV
        assertEquals(1, (int) asked(activity, CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
        assertTrue(list(activity), list(activity).endsWith("exposurecompensation +0.3"));
        click(activity.findViewById(R.id.override_details_seekbar_max));
        assertEquals(6, (int) asked(activity, CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
        click(activity.findViewById(R.id.override_details_seekbar_min));
        assertEquals(-6, (int) asked(activity, CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
        assertTrue(list(activity), list(activity).endsWith("exposurecompensation -2.0"));

        swipeAway(activity, "focus");
        swipeAway(activity, "whitebalance");
        swipeAway(activity, "exposurecompensation");
        assertEquals("", list(activity));
        assertEquals(CONTROL_AF_MODE_CONTINUOUS_PICTURE, (int) asked(activity, CaptureRequest.CONTROL_AF_MODE));
        assertEquals(CONTROL_AWB_MODE_AUTO, (int) asked(activity, CaptureRequest.CONTROL_AWB_MODE));
        assertEquals(0, (int) asked(activity, CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
    }

    @Test
    public void shutterSpeedAndIsoTakeExposureOverAndGiveItBackWhenBothAreRemoved() {
        ShootActivity activity = ShootScreen.start().get();
        menu(activity, R.id.override_shutter_speed); // both, from the current exposure
        assertEquals(CONTROL_AE_MODE_OFF, (int) asked(activity, CaptureRequest.CONTROL_AE_MODE));
        assertEquals("shutterspeed 1/100, iso 100", list(activity));
        assertEquals(10_000_000L, (long) asked(activity, CaptureRequest.SENSOR_EXPOSURE_TIME));
        step(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(asked(activity, CaptureRequest.SENSOR_EXPOSURE_TIME) > 10_000_000L);
        click(activity.findViewById(R.id.override_details_seekbar_max));
        assertEquals(1_000_000_000L, (long) asked(activity, CaptureRequest.SENSOR_EXPOSURE_TIME));
        assertEquals("shutterspeed 1.0 s, iso 100", list(activity));
        click(activity.findViewById(R.id.override_details_seekbar_min));
        assertEquals(50_000L, (long) asked(activity, CaptureRequest.SENSOR_EXPOSURE_TIME));

        open(activity, "iso");
        click(activity.findViewById(R.id.override_details_seekbar_max)); // the highest analog gain first
        assertEquals(800, (int) asked(activity, CaptureRequest.SENSOR_SENSITIVITY));
        click(activity.findViewById(R.id.override_details_seekbar_max));
        assertEquals(3200, (int) asked(activity, CaptureRequest.SENSOR_SENSITIVITY));
        click(activity.findViewById(R.id.override_details_seekbar_min)); // ISO 100 first
        assertEquals(100, (int) asked(activity, CaptureRequest.SENSOR_SENSITIVITY));
        click(activity.findViewById(R.id.override_details_seekbar_min));
        assertEquals(50, (int) asked(activity, CaptureRequest.SENSOR_SENSITIVITY));
        step(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(64, (int) asked(activity, CaptureRequest.SENSOR_SENSITIVITY));
        assertEquals("shutterspeed 1/20000, iso 64", list(activity));

        click(activity.findViewById(R.id.override_details_iso_delete));
        assertEquals(CONTROL_AE_MODE_OFF, (int) asked(activity, CaptureRequest.CONTROL_AE_MODE));
        open(activity, "shutterspeed");
        click(activity.findViewById(R.id.override_details_shutter_speed_delete));
        assertEquals("", list(activity));
        assertEquals(CONTROL_AE_MODE_ON_AUTO_FLASH, (int) asked(activity, CaptureRequest.CONTROL_AE_MODE));
        assertTrue(activity.cameraController.isAutoExposureActive());
    }

    @Test
    public void timerBurstAndLowProcessingOutput() {
        ShootActivity activity = ShootScreen.start().get();
        menu(activity, R.id.override_timer);
        assertEquals("timer 3 s", list(activity));
        click(activity.findViewById(R.id.override_details_seekbar_max));
        assertEquals("timer 20 s", list(activity));
        click(activity.findViewById(R.id.override_details_seekbar_min));
        step(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("timer 2 s", list(activity));
        click(activity.findViewById(R.id.override_details_timer_delete));

        menu(activity, R.id.override_burst); // burst forces the flash off
        assertEquals("burst Burst", list(activity));
        assertEquals(CONTROL_AE_MODE_ON, (int) asked(activity, CaptureRequest.CONTROL_AE_MODE));
        assertEquals(FLASH_MODE_OFF, (int) asked(activity, CaptureRequest.FLASH_MODE));
        ShootScreen.swipe(activity.findViewById(R.id.camera_preview), 1, 290, 200);
        assertFalse("no timer with burst", activity.findViewById(R.id.override_timer).isClickable());

        menu(activity, R.id.override_output);
        click(activity.findViewById(R.id.override_output_low_processing_on));
        assertEquals("burst Burst, output Fast", list(activity));
        CaptureRequest.Builder still = ReflectionHelpers.callInstanceMethod(activity.cameraController, "createStillCaptureRequest");
        assertEquals(EDGE_MODE_OFF, (int) still.get(CaptureRequest.EDGE_MODE));
        assertEquals(NOISE_REDUCTION_MODE_OFF, (int) still.get(CaptureRequest.NOISE_REDUCTION_MODE));

        open(activity, "output");
        click(activity.findViewById(R.id.override_output_delete));
        open(activity, "burst");
        click(activity.findViewById(R.id.override_burst_delete));
        assertEquals("", list(activity));
        still = ReflectionHelpers.callInstanceMethod(activity.cameraController, "createStillCaptureRequest");
        assertEquals(EDGE_MODE_HIGH_QUALITY, (int) still.get(CaptureRequest.EDGE_MODE));
        assertEquals(CONTROL_AE_MODE_ON_AUTO_FLASH, (int) asked(activity, CaptureRequest.CONTROL_AE_MODE));

        // loading another key lets go of flash and burst together
        menu(activity, R.id.override_burst);
        menu(activity, R.id.override_flash);
        click(activity.findViewById(R.id.override_flash_off));
        activity.overrides.loadOverrides("overridesphoto0stealthmode");
        assertEquals(CONTROL_AE_MODE_ON_AUTO_FLASH, (int) asked(activity, CaptureRequest.CONTROL_AE_MODE));
    }

    @Test
    public void overridesAreKeptPerCameraAndModeReloadedAndClearedAll() {
        ActivityController<ShootActivity> controller = ShootScreen.start();
        ShootActivity activity = controller.get();
        menu(activity, R.id.override_flash);
        click(activity.findViewById(R.id.override_flash_off));
        menu(activity, R.id.override_switch_camera);
        assertEquals("", list(activity));
        menu(activity, R.id.override_exposure_compensation);
        step(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("exposurecompensation +0.3", list(activity));

        menu(activity, R.id.override_switch_camera);
        assertEquals("flash Off", list(activity));
        assertEquals(FLASH_MODE_OFF, (int) asked(activity, CaptureRequest.FLASH_MODE));
        assertEquals(CONTROL_AE_MODE_ON, (int) asked(activity, CaptureRequest.CONTROL_AE_MODE));
        assertEquals(0, (int) asked(activity, CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
        menu(activity, R.id.override_switch_mode);
        assertEquals("", list(activity));
        menu(activity, R.id.override_switch_mode);
        assertEquals("flash Off", list(activity));

        controller.pause();
        activity = ShootScreen.start().get();
        assertEquals("flash Off", list(activity));
        assertEquals(CONTROL_AE_MODE_ON, (int) asked(activity, CaptureRequest.CONTROL_AE_MODE));
        menu(activity, R.id.override_clear_all);
        assertEquals("", list(activity));
        assertEquals(CONTROL_AE_MODE_ON_AUTO_FLASH, (int) asked(activity, CaptureRequest.CONTROL_AE_MODE));
        menu(activity, R.id.override_switch_camera);
        assertEquals("exposurecompensation +0.3", list(activity));
        assertEquals(1, (int) asked(activity, CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
    }
}
