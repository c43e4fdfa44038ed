/*
 * Robolectric tests of the capture thumbnail on the shoot screen. shoot takes a photo and returns
 * the one new JPEG, and choose long-presses the thumbnail and taps an item in the menu it shows.
 * The first test checks the intents started by the thumbnail and the menu items, and that a
 * confirmed delete removes the file. The second makes unresolvable intents fail and checks the
 * snackbar and that cancelling a delete keeps the photo. It also checks that after a delete the
 * thumbnail points at the earlier photo and opens it through a file URI.
 */
package com.dranevo.shoot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    private static File shoot(ShootActivity activity) {
        // Compares the JPEG lists before and after the shutter tap; exactly one new file must
        // appear within run(2000).
        List<File> before = ShootScreen.captures(".jpg");
        ShootScreen.tap(activity.findViewById(R.id.shutter_button));
        CameraStandIn.run(2000);
        List<File> saved = ShootScreen.captures(".jpg");
        saved.removeAll(before);
        assertEquals(1, saved.size());
        return saved.get(0);
    }

    /** A long press on the thumbnail, then a tap on this item of the menu it opens. */
    private static void choose(ShootActivity activity, int item) {
        assertTrue(activity.findViewById(R.id.media_thumbnail).performLongClick());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gallery_context_menu).getVisibility());
        activity.findViewById(item).performClick();
        CameraStandIn.run(500);
    }

    private static Intent started(ShootActivity activity) {
        // getNextStartedActivity takes the intent off Robolectric's list of started intents, so
        // each call returns the next one and null when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void theThumbnailOpensTheViewerAndItsLongPressMenuViewsSharesEditsAndDeletes() {
        ShootActivity activity = ShootScreen.start().get();
        File photo = shoot(activity);
        View thumbnail = activity.findViewById(R.id.media_thumbnail);
        assertEquals(View.VISIBLE, thumbnail.getVisibility());

        thumbnail.performClick();
        Intent viewer = started(activity);
        // The viewer gets the review action, a content URI and NO_HISTORY, so the viewer is not
        // kept in the back stack.
        assertEquals("com.android.camera.action.REVIEW", viewer.getAction());
        assertEquals("content", viewer.getData().getScheme());
        assertTrue((viewer.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);

        choose(activity, R.id.gallery_context_menu_view);
        assertEquals(View.GONE, activity.findViewById(R.id.gallery_context_menu).getVisibility());
        // The View item must start an intent with the same URI as the thumbnail tap.
        assertEquals(viewer.getData(), started(activity).getData());

        choose(activity, R.id.gallery_context_menu_share);
        // The started intent carries the send intent in EXTRA_INTENT; its stream is the photo's
        // file URI, not the content URI used for viewing.
        Intent share = started(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        assertEquals(Uri.fromFile(photo), share.getParcelableExtra(Intent.EXTRA_STREAM));

        choose(activity, R.id.gallery_context_menu_edit);
        Intent edit = started(activity);
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(Uri.fromFile(photo), edit.getData());

        choose(activity, R.id.gallery_context_menu_delete);
        AlertDialog confirm = ShootActivityTest.dialog(activity, R.string.gallery_delete_dialog_title);
        // The file still exists while the confirm dialog is open; only the positive button deletes
        // it.
        assertTrue(photo.exists());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CameraStandIn.run(500);
        assertFalse(photo.exists());
    }

    @Test
    public void withNoViewerASnackbarSaysSoNoKeepsAPhotoAndAfterADeleteTheThumbnailOpensThePhotoBeforeAsAFile() {
        // checkActivities(true) makes starting an intent with no matching activity fail, so the
        // review intent finds no viewer.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ShootActivity activity = ShootScreen.start().get();
        File first = shoot(activity);
        File second = shoot(activity);
        TextView snackbar = activity.findViewById(R.id.snackbar);

        activity.findViewById(R.id.media_thumbnail).performClick();
        CameraStandIn.run(100);
        // Nothing was started; instead the snackbar shows the gallery-unavailable text.
        assertNull(started(activity));
        assertEquals(activity.getString(R.string.gallery_unavailable_snackbar), snackbar.getText().toString());

        choose(activity, R.id.gallery_context_menu_delete);
        ShootActivityTest.dialog(activity, R.string.gallery_delete_dialog_title)
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button must leave the newest photo in place.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(second.exists());
        choose(activity, R.id.gallery_context_menu_delete);
        ShootActivityTest.dialog(activity, R.string.gallery_delete_dialog_title)
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CameraStandIn.run(500);
        assertFalse(second.exists());

        // a gallery that views files: the thumbnail, now of the photo before, opens that file
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(first), "image/*|video/*");
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "com.example.gallery.View";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, gallery);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.media_thumbnail).getVisibility());
        activity.findViewById(R.id.media_thumbnail).performClick();
        Intent viewer = started(activity);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        // With the second photo deleted, the thumbnail shows the first, and its click must start a
        // view intent with the first photo's file URI.
        assertEquals(Uri.fromFile(first), viewer.getData());
    }
}
