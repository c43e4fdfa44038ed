/*
 * Tests how ShootActivity answers each path a watch sends. "/request-capture" saves one JPEG.
 * "/request-front" and "/request-rear" select camera "1" or "0", and "/request-photo" and
 * "/request-video" select the mode. Asking for the camera or mode already in use changes nothing.
 * Each request goes straight to the activity's onMessageReceived, with an empty payload, and is
 * followed by 2000 ms of device time.
 */
package com.dranevo.shoot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import standin.CameraStandIn;

/** The phone's side of the Wear link: what it does with each request the watch sends. */
@RunWith(RobolectricTestRunner.class)
public class WearPhoneTest {

    /**
     * The payload is empty, because these paths need none. The 2000 ms run lets a switch or a
     * capture finish before the asserts.
     */
    private static void request(ShootActivity activity, String path) {
        activity.onMessageReceived(new WearMessage(path, new byte[0]));
        CameraStandIn.run(2000);
    }

    @Test
    public void aCaptureRequestTakesAPhoto() {
        ShootActivity activity = ShootScreen.start().get();
        // key presses in the first 1.5 s after resuming count towards stealth mode
        CameraStandIn.run(1500);
        List<File> before = ShootScreen.captures(".jpg");
        request(activity, "/request-capture");
        List<File> saved = ShootScreen.captures(".jpg");
        saved.removeAll(before);
        // Only files that were not there before count, so exactly one new photo must exist.
        assertEquals(1, saved.size());
    }

    @Test
    public void theFrontAndRearRequestsSwitchOnlyToTheOtherCamera() {
        ShootActivity activity = ShootScreen.start().get();
        request(activity, "/request-rear");
        // The app already starts on "0", so a rear request leaves it there.
        assertEquals("0", CameraController.getCameraId());
        request(activity, "/request-front");
        assertEquals("1", CameraController.getCameraId());
        assertTrue(CameraController.isConnected());
        // Asking again for the camera already chosen keeps "1".
        request(activity, "/request-front");
        assertEquals("1", CameraController.getCameraId());
        request(activity, "/request-rear");
        assertEquals("0", CameraController.getCameraId());
        assertTrue(CameraController.isConnected());
    }

    @Test
    public void thePhotoAndVideoRequestsSwitchOnlyToTheOtherMode() {
        ShootActivity activity = ShootScreen.start().get();
        request(activity, "/request-photo");
        // Photo is already the mode, so this request leaves it as it was.
        assertFalse(CameraController.isVideoMode());
        request(activity, "/request-video");
        assertTrue(CameraController.isVideoMode());
        assertTrue(CameraController.isConnected());
        request(activity, "/request-video");
        assertTrue(CameraController.isVideoMode());
        request(activity, "/request-photo");
        assertFalse(CameraController.isVideoMode());
        assertTrue(CameraController.isConnected());
    }
}
