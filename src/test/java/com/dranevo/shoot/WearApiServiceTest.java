/*
 * Tests WearApiService and ReviewActivity. A message on "/thumbnail" stores its payload as Base64
 * under the "data" preference, and a message on another path leaves that preference unset. A
 * disconnected peer cancels the service's notifications. ReviewActivity then shows the stored
 * thumbnail at its own pixel size.
 */
package com.dranevo.shoot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.wearable.Node;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class WearApiServiceTest {

    private final SharedPreferences preferences =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void aThumbnailMessageIsStoredAndOtherPathsAreIgnored() {
        WearApiService service = Robolectric.setupService(WearApiService.class);
        // "/frame" is not a stored path, so "data" stays null.
        service.onMessageReceived(new WearMessage("/frame", new byte[] {9}));
        assertNull(preferences.getString("data", null));
        service.onMessageReceived(new WearMessage("/thumbnail", new byte[] {1, 2, 3}));
        // The payload is stored as Base64 without line breaks, and decoding it the same way gives
        // back the three bytes.
        assertArrayEquals(new byte[] {1, 2, 3}, Base64.decode(preferences.getString("data", null), Base64.NO_WRAP));
    }

    @Test
    public void losingThePhoneCancelsTheNotification() {
        WearApiService service = Robolectric.setupService(WearApiService.class);
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts one notification first, so there is something for the disconnect to cancel.
        notifications.notify(0, new Notification.Builder(service).setSmallIcon(R.drawable.ic_camera_iris).build());
        // The node's id, name and nearness are fixed values; the test checks only that every
        // notification is gone afterwards.
        service.onPeerDisconnected(new Node() {
            @Override
            public String getId() {
                return "phone";
            }

            @Override
            public String getDisplayName() {
                return "Phone";
            }

            @Override
            public boolean isNearby() {
                return true;
            }
        });
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void theReviewPageShowsTheStoredThumbnail() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Builds a real 64x48 JPEG on the JVM with ImageIO, so the stored bytes decode as an
        // image.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        WearApiService service = Robolectric.setupService(WearApiService.class);
        service.onMessageReceived(new WearMessage("/thumbnail", jpeg.toByteArray()));

        ReviewActivity review = Robolectric.setupActivity(ReviewActivity.class);
        ViewGroup content = review.findViewById(android.R.id.content);
        // The activity's first child view is expected to be an ImageView holding a BitmapDrawable;
        // if the layout changes, this cast fails.
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) content.getChildAt(0)).getDrawable();
        assertEquals(64, shown.getBitmap().getWidth());
        // Width 64 and height 48 match the encoded image, so the thumbnail is shown at the size it
        // was sent.
        assertEquals(48, shown.getBitmap().getHeight());
    }
}
