/*
 * Tests switching between camera "0" and camera "1", and between photo and video mode, through the
 * menu entries and through two- and three-finger swipes on the preview. It also checks that the
 * choice is written to the preferences on pause and used again on the next start. Swipes that are
 * too short or too slow switch nothing and leave the camera connected. The tests read the state
 * through CameraController's static getters, so that state carries over between activities within
 * a test.
 */
package com.dranevo.shoot;

import static com.dranevo.shoot.ShootScreen.menu;
import static com.dranevo.shoot.ShootScreen.swipe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SwitchTest {

    private final SharedPreferences preferences =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void theMenuSwitchesCameraAndModeAndTheChoiceIsKept() {
        ActivityController<ShootActivity> controller = ShootScreen.start();
        ShootActivity activity = controller.get();
        // Afterwards the app is on camera "1", which is not rear facing, has reopened it, and has
        // closed the menu.
        menu(activity, R.id.override_switch_camera);
        assertEquals("1", CameraController.getCameraId());
        assertFalse(CameraController.isRearFacing());
        assertTrue(CameraController.isConnected());
        assertFalse(activity.findViewById(R.id.camera_menu).isShown());

        menu(activity, R.id.override_switch_mode);
        assertTrue(CameraController.isVideoMode());
        assertTrue(CameraController.isConnected());

        // Pausing is what saves the choice: the preferences are read right after it.
        controller.pause();
        assertEquals("1", preferences.getString("cameraid", null));
        assertTrue(preferences.getBoolean("videomode", false));
        // The new activity starts on camera "1" in video mode, taken from those preferences.
        ShootScreen.start();
        assertEquals("1", CameraController.getCameraId());
        assertTrue(CameraController.isVideoMode());
        assertTrue(CameraController.isConnected());
    }

    @Test
    public void twoFingersSwitchCameraAndThreeFingersSwitchMode() {
        View preview = ShootScreen.start().get().findViewById(R.id.camera_preview);
        // The sign of the distance picks the direction: +200 moves to camera "1", and -200 moves
        // back to "0".
        swipe(preview, 2, 200, 300);
        assertEquals("1", CameraController.getCameraId());
        assertTrue(CameraController.isConnected());
        swipe(preview, 2, -200, 300);
        assertEquals("0", CameraController.getCameraId());

        // Three fingers switch the mode instead of the camera.
        swipe(preview, 3, 200, 300);
        assertTrue(CameraController.isVideoMode());
        assertTrue(CameraController.isConnected());
    }

    @Test
    public void gesturesThatStopShortSwitchNothingAndASwipeBackClosesTheMenu() {
        ShootActivity activity = ShootScreen.start().get();
        View preview = activity.findViewById(R.id.camera_preview);
        View menu = activity.findViewById(R.id.camera_menu);
        swipe(preview, 1, 100, 1000); // a third of the way, slowly: springs back
        assertFalse(menu.isShown());
        swipe(preview, 1, 100, 100); // as far, but quick: opens
        assertTrue(menu.isShown());
        // A swipe the other way closes the open menu.
        swipe(preview, 1, -100, 100);
        assertFalse(menu.isShown());

        swipe(preview, 2, 100, 300); // two thirds of the travel, then let go: rolls back
        // The three-finger swipe also stops short, so the mode stays photo.
        swipe(preview, 3, 100, 300);
        assertEquals("0", CameraController.getCameraId());
        assertFalse(CameraController.isVideoMode());
        // Neither the gestures that rolled back nor the closed menu left the camera disconnected.
        assertTrue(CameraController.isConnected());
    }
}
