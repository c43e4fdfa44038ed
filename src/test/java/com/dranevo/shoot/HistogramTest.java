/*
 * Robolectric tests of the preview histogram, the clipping overlay and the grid. scene sets the
 * CameraStandIn scene brightness and runs the camera for 500 ms before the checks. marked counts
 * overlay pixels of a warning colour: red for highlights and orange for shadows. The tests turn
 * warnings and the grid on through the default preferences and check what a tap on the histogram
 * stores.
 */
package com.dranevo.shoot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class HistogramTest {

    private final SharedPreferences preferences =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /** How many pixels of the clipping overlay have this colour (0 without an overlay picture). */
    private static int marked(ShootActivity activity, int colour) {
        ImageView overlay = activity.findViewById(R.id.camera_overlay);
        Bitmap picture = overlay.getDrawable() == null ? null : ((BitmapDrawable) overlay.getDrawable()).getBitmap();
        int count = 0;
        for (int x = 0; picture != null && x < picture.getWidth(); x++) {
            for (int y = 0; y < picture.getHeight(); y++) {
                // Every pixel is compared with the colour resource, so a W x H picture takes W x H
                // getPixel calls.
                count += picture.getPixel(x, y) == activity.getResources().getColor(colour) ? 1 : 0;
            }
        }
        return count;
    }

    private static void scene(double ev) {
        CameraStandIn.setSceneBrightness(ev);
        CameraStandIn.run(500);
    }

    @Test
    public void theHistogramFollowsThePreviewWarnsOfClippedHighlightsAndATapTurnsItOffAndOn() {
        preferences.edit().putBoolean("highlightswarning", true).commit();
        ShootActivity activity = ShootScreen.start().get();
        ImageView histogram = activity.findViewById(R.id.histogram);
        View overlay = activity.findViewById(R.id.camera_overlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(0, marked(activity, R.color.red));

        scene(12);
        int[] bright = activity.histogram;
        // In a scene of brightness 12, more than 100 samples fall in the top three bins, 253 to
        // 255, and more than 100 overlay pixels are red.
        assertTrue(bright[253] + bright[254] + bright[255] > 100);
        assertTrue(marked(activity, R.color.red) > 100);

        histogram.performClick();
        CameraStandIn.run(500);
        assertFalse(preferences.getBoolean("histogram", true));
        assertEquals(View.GONE, overlay.getVisibility());
        scene(0);
        // With the histogram off, the field must keep the same array object after the scene
        // changes, so no new histogram is computed.
        assertSame(bright, activity.histogram);

        histogram.performClick();
        CameraStandIn.run(500);
        assertTrue(preferences.getBoolean("histogram", false));
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Turning it back on gives a new array, and in the darker scene 0 no pixel is red.
        assertNotSame(bright, activity.histogram);
        assertEquals(0, marked(activity, R.color.red));
    }

    @Test
    public void eachWarningNeedsItsPreferenceAndAFrameAlmostAllBlackShowsNone() {
        preferences.edit().putBoolean("shadowswarning", true).commit();
        ShootActivity activity = ShootScreen.start().get();
        scene(12);
        // Only shadowswarning is on, so the bright scene marks no red. At -14 some pixels are
        // orange, and at -30 none are, since that frame is almost all black.
        assertEquals(0, marked(activity, R.color.red));
        scene(-14);
        assertTrue(marked(activity, R.color.orange) > 0);
        assertEquals(0, marked(activity, R.color.red));
        // a covered lens
        scene(-30);
        assertEquals(0, marked(activity, R.color.orange));
    }

    @Test
    public void theGridPreferenceLaysAGridOverThePreview() {
        ActivityController<ShootActivity> controller = ShootScreen.start();
        ImageView grid = controller.get().findViewById(R.id.camera_grid);
        View preview = controller.get().findViewById(R.id.camera_preview);
        assertEquals(View.GONE, grid.getVisibility());

        // turned on in the settings, seen on coming back
        preferences.edit().putBoolean("previewgrid", true).commit();
        controller.pause().resume();
        CameraStandIn.run(500);
        // The grid is checked only after a pause and resume, and its bitmap must match the
        // preview's width and height exactly.
        assertEquals(View.VISIBLE, grid.getVisibility());
        Bitmap lines = ((BitmapDrawable) grid.getDrawable()).getBitmap();
        assertEquals(preview.getWidth(), lines.getWidth());
        assertEquals(preview.getHeight(), lines.getHeight());

        preferences.edit().putBoolean("previewgrid", false).commit();
        controller.pause().resume();
        CameraStandIn.run(500);
        // Turning the preference off hides the grid again after the next pause and resume.
        assertEquals(View.GONE, grid.getVisibility());
    }
}
