/*
 * Tests what ShootActivity does as it starts: the licence refusal dialog and its buttons, the
 * intro on a first start, the new-version dialog, and which camera the preview opens. Most tests
 * call ShootScreen.start(), which first stores firststart false and installedversion 1. Tests that
 * pass the launcher intent skip that write, so the start-up preferences are what the test set.
 * Dialogs are found by title among those Robolectric records as shown. After a button click, the
 * main looper is idled so work the click posted, such as finish or startActivity, runs before the
 * asserts.
 */
package com.dranevo.shoot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class ShootActivityTest {

    /**
     * JUnit makes a new instance for each test, so this field is fetched again for every test.
     */
    private final SharedPreferences preferences =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /** The shown dialog with this title, or null. */
    static AlertDialog dialog(ShootActivity activity, int title) {
        // Only a dialog still showing counts, so one already dismissed with the same title is
        // skipped; the first match wins.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && activity.getString(title).equals(shadowOf(dialog).getTitle().toString())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theLicenceRefusalDialogQuits() {
        ShootActivity activity = ShootScreen.start().get();
        // After the normal start sequence the refusal dialog is showing, and the activity is not
        // yet finishing until a button is pressed.
        AlertDialog refusal = dialog(activity, R.string.license_error_dialog_title);
        assertFalse(activity.isFinishing());
        click(refusal, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theLicenceRefusalDialogOpensTheStoreListing() {
        ShootActivity activity = ShootScreen.start().get();
        click(dialog(activity, R.string.license_error_dialog_title), DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        // The positive button opens the store listing by its market URI and also finishes the
        // activity.
        assertEquals("market://details?id=com.dranevo.shoot", store.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theFirstStartOpensTheIntroOnce() {
        // The launcher intent goes straight to start(Intent), so firststart is not set false and
        // the intro starts.
        ShootActivity activity = ShootScreen.start(ShootScreen.launcher()).get();
        assertEquals(IntroActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The version is stored with it, so no new-version dialog comes with the intro.
        assertNull(dialog(activity, R.string.new_version_dialog_title));
        // Storing the version at the intro keeps the new-version dialog from also showing on this
        // start.
        assertEquals(1, preferences.getInt("installedversion", 0));
    }

    @Test
    public void aNewVersionShowsItsDialogOnceWhichOpensAbout() {
        // A stored version of 0, below the current 1, makes this start count as a new version
        // while the intro stays skipped.
        preferences.edit().putBoolean("firststart", false).putInt("installedversion", 0).commit();
        ActivityController<ShootActivity> controller = ShootScreen.start(ShootScreen.launcher());
        ShootActivity activity = controller.get();
        click(dialog(activity, R.string.new_version_dialog_title), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, preferences.getInt("installedversion", 0));

        controller.pause().stop();
        // Clearing Robolectric's shown-dialog list means only a dialog shown again on restart
        // would be found below.
        ShadowDialog.reset();
        controller.restart().resume();
        // No dialog comes back, because installedversion was already updated to 1 by the first
        // start.
        assertNull(dialog(activity, R.string.new_version_dialog_title));
    }

    @Test
    public void thePreviewOpensOnTheDefaultRearCameraAndTheReadoutFollowsTheExposure() {
        ShootActivity activity = ShootScreen.start().get();
        // With no stored camera, the preview opens camera "0", the rear one.
        assertEquals("0", CameraController.getCameraId());
        assertTrue(CameraController.isConnected());
        TextView readout = activity.findViewById(R.id.exposure_details);
        String indoors = readout.getText().toString();
        assertTrue(indoors, indoors.contains("ISO"));

        CameraStandIn.setSceneBrightness(-4);
        // Darkening the scene and running a second of frames changes the exposure, so the readout
        // text must change too.
        CameraStandIn.run(1000);
        assertNotEquals(indoors, readout.getText().toString());
    }

    @Test
    public void anExplicitStartWithoutAnActionOpensThePreview() {
        // An intent with only a component, no action or category, still opens the preview rather
        // than finishing.
        ShootActivity activity = ShootScreen.start(new Intent().setClass(RuntimeEnvironment.getApplication(), ShootActivity.class)).get();
        assertFalse(activity.isFinishing());
        assertTrue(CameraController.isConnected());
    }

    @Test
    public void thePreviewOpensOnTheStoredCamera() {
        // A stored cameraid of "1" is read at start, and that camera faces the front.
        preferences.edit().putString("cameraid", "1").commit();
        ShootScreen.start();
        assertEquals("1", CameraController.getCameraId());
        assertFalse(CameraController.isRearFacing());
        assertTrue(CameraController.isConnected());
    }
}
