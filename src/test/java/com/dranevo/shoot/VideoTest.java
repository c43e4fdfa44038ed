/*
 * Tests video recording. The tests switch to video mode through the menu and start and stop a
 * recording with a shutter tap or a volume key. They check that the "● REC" label shows at alpha
 * 0.7 while recording and drops to 0 after, that no file exists until the recording stops, and
 * that each recording saves a new .mp4 file that begins like an MP4. The "exposures" preference
 * counts the finished recordings. Pausing the activity during a recording still saves the file.
 */
package com.dranevo.shoot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    private final SharedPreferences preferences =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * Runs 500 ms after the switch, so that video mode and the reopened camera are in place before
     * the asserts. It returns the controller, so a test can pause the activity later.
     */
    private static ActivityController<ShootActivity> startInVideoMode() {
        ActivityController<ShootActivity> app = ShootScreen.start();
        ShootScreen.menu(app.get(), R.id.override_switch_mode);
        CameraStandIn.run(500);
        assertTrue(CameraController.isVideoMode());
        assertTrue(CameraController.isConnected());
        return app;
    }

    /**
     * File.equals compares paths, so the result holds only the files whose paths were not in the
     * earlier list.
     */
    private static List<File> videosSince(List<File> before) {
        List<File> now = ShootScreen.captures(".mp4");
        now.removeAll(before);
        return now;
    }

    @Test
    public void aTapStartsRecordingWithTheRecLabelAndAnotherStopsItAndSavesTheVideo() throws Exception {
        ShootActivity activity = startInVideoMode().get();
        View shutter = activity.findViewById(R.id.shutter_button);
        TextView label = activity.findViewById(R.id.rec_details);
        List<File> before = ShootScreen.captures(".mp4");

        ShootScreen.tap(shutter);
        CameraStandIn.run(2000);
        // The label text is the failure message, so a failing run shows what the label said.
        assertTrue(label.getText().toString(), label.getText().toString().startsWith("● REC"));
        assertEquals(0.7f, label.getAlpha(), 0.01f);
        // While recording, no new file exists yet; the file appears only once the recording stops.
        assertEquals(0, videosSince(before).size());

        ShootScreen.tap(shutter);
        CameraStandIn.run(1000);
        assertEquals(0f, label.getAlpha(), 0.01f);
        List<File> saved = videosSince(before);
        assertEquals(1, saved.size());
        byte[] header = Files.readAllBytes(saved.get(0).toPath());
        // An MP4 file opens with a box whose 4-byte size is followed by its type, so bytes 4 to 7
        // read "ftyp".
        assertEquals("ftyp", new String(header, 4, 4, StandardCharsets.US_ASCII));
        // One finished recording raises "exposures" from its default of 0 to 1.
        assertEquals(1, preferences.getInt("exposures", 0));
    }

    @Test
    public void theVolumeKeyRecordsTooAndEachRecordingGetsItsOwnFile() throws Exception {
        ShootActivity activity = startInVideoMode().get();
        List<File> before = ShootScreen.captures(".mp4");
        for (int recording = 1; recording <= 2; recording++) {
            // Press 0 starts a recording and press 1 stops it. The 1.5 s run after each press lets
            // that step finish before the next press.
            for (int press = 0; press < 2; press++) {
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
                CameraStandIn.run(1500);
            }
            // The camera is opened again after each recording, ready for the next.
            assertTrue(CameraController.isConnected());
            // Each recording is saved to its own file, so after recording n there are n new files.
            assertEquals(recording, videosSince(before).size());
        }
        assertEquals(2, preferences.getInt("exposures", 0));
    }

    @Test
    public void leavingTheAppWhileRecordingSavesTheVideo() throws Exception {
        ActivityController<ShootActivity> app = startInVideoMode();
        List<File> before = ShootScreen.captures(".mp4");
        ShootScreen.tap(app.get().findViewById(R.id.shutter_button));
        CameraStandIn.run(2000);

        // Pausing mid-recording must stop and save the recording; the 1000 ms run after it lets
        // the save finish.
        app.pause();
        CameraStandIn.run(1000);
        List<File> saved = videosSince(before);
        assertEquals(1, saved.size());
        byte[] header = Files.readAllBytes(saved.get(0).toPath());
        assertEquals("ftyp", new String(header, 4, 4, StandardCharsets.US_ASCII));
    }
}
