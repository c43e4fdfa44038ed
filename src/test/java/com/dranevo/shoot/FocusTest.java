/*
 * Robolectric tests of tap-to-focus on the shoot screen. Touches are sent as down/up pairs through
 * dispatchTouchEvent, with points given as fractions of the preview view and mapped to window
 * coordinates. The first test checks that a tap shows the aim ring at the finger, centres the AE
 * region on the same fraction of the active array and changes the readout and focus ring, and that
 * a quick second tap restores the centre region. The second checks that a long press sets nothing
 * and that a corner tap keeps the ring and the region within bounds.
 */
package com.dranevo.shoot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class FocusTest {

    /** A finger down and up at a point of the screen, held for {@code holdMs}. */
    private static void touch(ShootActivity activity, float x, float y, long holdMs) {
        long down = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0);
        activity.dispatchTouchEvent(event);
        // Each event is recycled once dispatched; the idle runs messages the touch posted to the
        // main looper before the caller's checks.
        event.recycle();
        event = MotionEvent.obtain(down, down + holdMs, MotionEvent.ACTION_UP, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A point of the preview, given as fractions of its size, on the screen. */
    private static float[] onPreview(ShootActivity activity, float u, float v) {
        View preview = activity.findViewById(R.id.camera_preview);
        int[] at = new int[2];
        preview.getLocationInWindow(at);
        // For a preview at (0, 100) sized 1080x1440, u = 0.3 and v = 0.7 map to (324, 1108).
        return new float[] {at[0] + u * preview.getWidth(), at[1] + v * preview.getHeight()};
    }

    private static MeteringRectangle aeRegion(ShootActivity activity) {
        // Only the first entry of the AE regions array is read from the controller's current
        // request builder.
        return activity.cameraController.requestBuilder.get(CaptureRequest.CONTROL_AE_REGIONS)[0];
    }

    private static float[] aimCentre(ShootActivity activity) {
        View aim = activity.findViewById(R.id.aim);
        int[] at = new int[2];
        aim.getLocationInWindow(at);
        // Centre of the aim view in window coordinates: its top-left plus half its width and
        // height.
        return new float[] {at[0] + aim.getWidth() / 2f, at[1] + aim.getHeight() / 2f};
    }

    /** A started camera whose opening fade has ended. */
    private static ShootActivity started() {
        ShootActivity activity = ShootScreen.start().get();
        CameraStandIn.run(1000);
        return activity;
    }

    @Test
    public void aTapMetersAndFocusesAtThePointAndADoubleTapClearsIt() {
        ShootActivity activity = started();
        TextView readout = activity.findViewById(R.id.exposure_details);
        ProgressBar focusRing = activity.findViewById(R.id.aim_focus_ring);
        String wholeFrame = readout.getText().toString();
        // Baselines before any tap: the readout text with whole-frame metering and the focus ring
        // progress for centre focus.
        int centreFocus = focusRing.getProgress();
        View aim = activity.findViewById(R.id.aim);
        assertEquals(View.INVISIBLE, aim.getVisibility());

        // a tap low on the preview, on the near floor
        float[] point = onPreview(activity, 0.3f, 0.7f);
        touch(activity, point[0], point[1], 50);
        assertEquals(View.VISIBLE, aim.getVisibility());
        assertEquals(point[0], aimCentre(activity)[0], 1);
        assertEquals(point[1], aimCentre(activity)[1], 1);
        Rect array = CameraController.getActiveArraySize();
        MeteringRectangle region = aeRegion(activity);
        // The region's centre must lie at the tapped fraction of the active array within 2 px; for
        // example, 0.3 of a 4000 px wide array is 1200.
        assertEquals(0.3f * array.width(), region.getX() + region.getWidth() / 2f, 2);
        assertEquals(0.7f * array.height(), region.getY() + region.getHeight() / 2f, 2);
        // the device meters there and focuses nearer
        CameraStandIn.run(500);
        String spot = readout.getText().toString();
        assertNotEquals(wholeFrame, spot);
        // Focusing on the near floor must raise the ring's progress by more than 20 over the
        // centre value; the message prints both values on failure.
        assertTrue(focusRing.getProgress() + " after " + centreFocus, focusRing.getProgress() > centreFocus + 20);

        // a second tap on the ring within the double-tap time clears the spot
        touch(activity, point[0], point[1], 50);
        touch(activity, point[0], point[1], 50);
        assertEquals(View.INVISIBLE, aim.getVisibility());
        // The cleared region is the middle quarter of the array with weight 1000; a 4000x3000
        // array gives x 1000, y 750 and size 2000x1500.
        assertEquals(new MeteringRectangle(array.width() / 4, array.height() / 4, array.width() / 2,
                array.height() / 2, 1000), aeRegion(activity));
        CameraStandIn.run(500);
        assertNotEquals(spot, readout.getText().toString());
        // Focus must return to the centre value within 3.
        assertEquals(centreFocus, focusRing.getProgress(), 3);
    }

    @Test
    public void theRingStaysOnThePreviewTheRegionOnTheSensorALongPressSetsNothingASlowSecondTapMoves() {
        ShootActivity activity = started();
        View aim = activity.findViewById(R.id.aim);

        float[] held = onPreview(activity, 0.5f, 0.5f);
        // Held 100 ms past the long-press timeout, so the touch is a long press and the aim must
        // stay hidden.
        touch(activity, held[0], held[1], ViewConfiguration.getLongPressTimeout() + 100);
        assertEquals(View.INVISIBLE, aim.getVisibility());

        // a tap in the corner puts the whole ring on the preview and the whole region on the sensor
        float[] corner = onPreview(activity, 0.01f, 0.01f);
        touch(activity, corner[0], corner[1], 50);
        View preview = activity.findViewById(R.id.camera_preview);
        int[] ring = new int[2];
        int[] frame = new int[2];
        aim.getLocationInWindow(ring);
        preview.getLocationInWindow(frame);
        // The ring's top-left must equal the preview's top-left, so a ring centred at 1% of the
        // preview is pulled inside it.
        assertEquals(frame[0], ring[0]);
        assertEquals(frame[1], ring[1]);
        MeteringRectangle region = aeRegion(activity);
        // Likewise the sensor region must not start at a negative coordinate.
        assertTrue(region.toString(), region.getX() >= 0 && region.getY() >= 0);

        // a second tap on the ring after the double-tap time moves the spot there
        CameraStandIn.run(ViewConfiguration.getDoubleTapTimeout() + 100);
        float[] centre = aimCentre(activity);
        // A tap 10 px off the ring's centre, after the double-tap time, must move the ring centre
        // by those 10 px and change the region instead of clearing it.
        touch(activity, centre[0] + 10, centre[1] + 10, 50);
        assertEquals(View.VISIBLE, aim.getVisibility());
        assertEquals(centre[0] + 10, aimCentre(activity)[0], 1);
        assertNotEquals(region, aeRegion(activity));
    }
}
