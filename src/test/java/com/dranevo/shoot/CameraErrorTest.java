/*
 * Robolectric tests of how the shoot screen handles camera sessions that fail to open, driven by
 * CameraStandIn. Five failures are tolerated and the camera still connects with no error dialog. A
 * sixth failure leaves it disconnected, shows the connection error dialog and removes the stored
 * camera id and photo overrides from the default preferences.
 */
package com.dranevo.shoot;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class CameraErrorTest {

    private final SharedPreferences preferences =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void aFailedOpenIsRetriedFiveTimesBeforeGivingUp() {
        // Five failures cover the first attempt and four retries, so the fifth retry, the sixth
        // attempt, must connect within run(7000).
        CameraStandIn.failSessions(5);
        ShootActivity activity = ShootScreen.start().get();
        CameraStandIn.run(7000);
        assertTrue(CameraController.isConnected());
        assertNull(ShootActivityTest.dialog(activity, R.string.connection_error_dialog_title));
    }

    @Test
    public void whenTheRetriesFailTheErrorDialogShowsAndTheStoredChoicesAreDropped() {
        // The stored choices are written first so the test can see them removed.
        preferences.edit().putString("cameraid", "1").putString("overridesphoto1", "[]").commit();
        // Six failures use up the first attempt and all five retries, so the screen has to give
        // up.
        CameraStandIn.failSessions(6);
        ShootActivity activity = ShootScreen.start().get();
        CameraStandIn.run(7000);
        assertFalse(CameraController.isConnected());
        assertNotNull(ShootActivityTest.dialog(activity, R.string.connection_error_dialog_title));
        assertFalse(preferences.contains("cameraid"));
        assertFalse(preferences.contains("overridesphoto1"));
    }
}
