/*
 * Tests stealth mode on ShootActivity. Two quick volume presses soon after the activity resumes
 * make the black frame visible and force the flash and torch off, and no photo is taken. The
 * flash-off setting is stored under a preference key of its own, so the normal overrides stay as
 * they were. Tapping the black frame finishes the activity, or, when the "stealthmode" preference
 * is set, opens SettingsActivity. Each test writes its preferences before starting the activity,
 * because the first assertions already see their effect.
 */
package com.dranevo.shoot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.hardware.camera2.CaptureRequest;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;

import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class StealthTest {

    /**
     * Robolectric gives each test a new application, so these preferences start empty in every
     * test.
     */
    private final SharedPreferences preferences =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * Sends a down event and then an up event, so the activity gets a whole key press, as it would
     * from a real key.
     */
    private static void press(ShootActivity activity, int key) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
    }

    /**
     * Reads what the app's request builder currently asks of the camera, not what a finished
     * capture reported.
     */
    private static int aeMode(ShootActivity activity) {
        return activity.cameraController.requestBuilder.get(CaptureRequest.CONTROL_AE_MODE);
    }

    private static int flashMode(ShootActivity activity) {
        return activity.cameraController.requestBuilder.get(CaptureRequest.FLASH_MODE);
    }

    @Test
    public void aDoubleVolumePressSoonAfterComingBackBlacksTheScreenAndPutsOutTheTorch() {
        String torch = RuntimeEnvironment.getApplication().getString(R.string.override_flash_torch);
        // Seeds the stored overrides with the torch, so the assertion after start can show that
        // stealth mode really turns it off.
        preferences.edit().putString("overridesphoto0", "flash=" + torch).commit();
        ActivityController<ShootActivity> controller = ShootScreen.start();
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, flashMode(controller.get()));

        // back to the camera, as from another app, and a double press at once
        controller.pause().resume();
        // Presses count towards stealth mode only within 1.5 s of resuming, so no time is run
        // between the resume and the two presses.
        ShootActivity activity = controller.get();
        View black = activity.findViewById(R.id.black_frame);
        List<File> before = ShootScreen.captures(".jpg");
        press(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
        // One press alone does not black the screen; only the second press does.
        assertEquals(View.GONE, black.getVisibility());
        press(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
        // Two seconds of device time, in 33 ms frames, let the camera take up the changed request
        // before the checks.
        CameraStandIn.run(2000);
        assertEquals(View.VISIBLE, black.getVisibility());
        assertEquals(CaptureRequest.FLASH_MODE_OFF, flashMode(activity));
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON, aeMode(activity));
        assertEquals(activity.getString(R.string.override_flash_off), activity.overrides.getValue("flash"));
        // The two presses were used up as the stealth gesture, so the list of JPEG files is
        // unchanged.
        assertEquals(before, ShootScreen.captures(".jpg"));

        // the screen stays black and the keys take photos, without flash
        press(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
        CameraStandIn.run(2000);
        assertEquals(before.size() + 1, ShootScreen.captures(".jpg").size());
        assertEquals(View.VISIBLE, black.getVisibility());
        assertEquals(CaptureRequest.FLASH_MODE_OFF, flashMode(activity));
    }

    @Test
    public void stealthKeepsItsOwnOverridesAndItsBlackScreenClosesTheAppOrWithThePreferenceOpensSettings() {
        String torch = "flash=" + RuntimeEnvironment.getApplication().getString(R.string.override_flash_torch);
        preferences.edit().putString("overridesphoto0", torch).commit();
        ActivityController<ShootActivity> controller = ShootScreen.start();
        controller.pause().resume();
        ShootActivity activity = controller.get();
        press(activity, KeyEvent.KEYCODE_VOLUME_UP);
        press(activity, KeyEvent.KEYCODE_VOLUME_UP);
        CameraStandIn.run(500);
        // The normal overrides still hold the torch; only the stealth key holds flash off.
        assertEquals(torch, preferences.getString("overridesphoto0", null));
        assertEquals("flash=" + activity.getString(R.string.override_flash_off),
                preferences.getString("overridesphoto0stealthmode", null));
        activity.findViewById(R.id.black_frame).performClick();
        // Without the preference, a tap on the black frame finishes the activity.
        assertTrue(activity.isFinishing());
        // Tears the first activity down before the second start, so only one activity holds the
        // camera.
        controller.pause().stop().destroy();

        // stealth mode chosen in the settings: the camera starts black, without flash or torch
        preferences.edit().putBoolean("stealthmode", true).commit();
        activity = ShootScreen.start().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.black_frame).getVisibility());
        assertEquals(CaptureRequest.FLASH_MODE_OFF, flashMode(activity));
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON, aeMode(activity));
        activity.findViewById(R.id.black_frame).performClick();
        // With the preference set, the same tap keeps the activity and starts SettingsActivity
        // instead; Robolectric records that start as the next started activity.
        assertFalse(activity.isFinishing());
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
