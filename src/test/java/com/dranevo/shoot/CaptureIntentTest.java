/*
 * Robolectric tests of answering an ACTION_IMAGE_CAPTURE request from another app. shootFor
 * prepares the preferences, aims the intent at ShootActivity, records the JPEGs already present,
 * starts the screen and taps the shutter; saved then picks out the single new file. With
 * EXTRA_OUTPUT, the requested file must receive the same bytes as the saved photo. Without it, the
 * result intent must carry a bitmap a quarter of the photo's width and height. Either way the
 * activity finishes with RESULT_OK.
 */
package com.dranevo.shoot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class CaptureIntentTest {

    /**
     * Set by shootFor and subtracted by saved, so shootFor must run before saved.
     */
    private List<File> before;

    /** Another app asks for a photo; the user taps the shutter. */
    private ShootActivity shootFor(Intent request) {
        // Written before the start so the screen opens with firststart false, as
        // FirstStartActivity leaves it once done.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("firststart", false).putInt("installedversion", 1).commit();
        // setClassName turns the implicit capture intent into one addressed to ShootActivity.
        request.setClassName("com.dranevo.shoot", ShootActivity.class.getName());
        before = ShootScreen.captures(".jpg");
        ShootActivity activity = ShootScreen.start(request).get();
        ShootScreen.tap(activity.findViewById(R.id.shutter_button));
        CameraStandIn.run(2000);
        return activity;
    }

    /** The one photo saved in DCIM/Camera. */
    private File saved() {
        List<File> saved = ShootScreen.captures(".jpg");
        saved.removeAll(before);
        assertEquals(1, saved.size());
        return saved.get(0);
    }

    @Test
    public void withAnOutputUriThePhotoIsWrittenThereAndTheActivityFinishesOk() throws Exception {
        File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "requested.jpg");
        Uri output = Uri.fromFile(target);

        ShootActivity activity = shootFor(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        File photo = saved();
        // The requested file must be a byte-for-byte copy of the photo, and ImageIO must be able
        // to read the photo as an image.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(target.toPath()));
        assertNotNull(ImageIO.read(photo));
    }

    @Test
    public void withoutAnOutputUriAQuarterSizeBitmapIsReturned() throws Exception {
        ShootActivity activity = shootFor(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));

        assertTrue(activity.isFinishing());
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Bitmap data = shadow.getResultIntent().getParcelableExtra("data");
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved().getPath(), size);
        // inJustDecodeBounds reads only the size; with integer division a 4000x3000 photo must
        // give a 1000x750 bitmap.
        assertEquals(size.outWidth / 4, data.getWidth());
        assertEquals(size.outHeight / 4, data.getHeight());
    }
}
