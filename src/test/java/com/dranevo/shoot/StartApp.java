package com.dranevo.shoot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import standin.CameraStandIn;

/**
 * Starts the app the way a launcher does, with Robolectric as the Android host, and writes a
 * picture of its window. Not part of the test run: `mvn -q test -Dtest=StartApp`, optionally
 * with -Dactivity=IntroActivity (or another activity of the app).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The property names a class in the app's package. A wrong name throws
        // ClassNotFoundException, and a class that is not an activity makes asSubclass throw.
        String name = System.getProperty("activity", "ShootActivity");
        Class<? extends Activity> type = Class.forName("com.dranevo.shoot." + name).asSubclass(Activity.class);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.dranevo.shoot", type.getName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        // The camera thread takes the cameras the device reports before onResume reads them.
        CameraStandIn.settle();
        // This follows the same order as ShootScreen.start, but with no preference writes or
        // static reset, so a fresh start shows the intro.
        controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
        // The preview surface becomes available, the camera opens and frames arrive.
        CameraStandIn.run(1000);
        Activity activity = controller.get();
        System.out.println("Started " + activity.getComponentName().getClassName()
                + (activity.isFinishing() ? " (finishing)" : " (resumed)"));
        // Every recorded intent is drained and printed, not just the first.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("It started " + started);
        }

        View window = activity.getWindow().getDecorView();
        // At least 1 px each way, because createBitmap rejects a zero size when the window was
        // never laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        window.draw(canvas);
        // Only the latest dialog is drawn over the activity.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            // A dialog has its own window: it is drawn centred over the activity, as it shows.
            View dialogWindow = dialog.getWindow().getDecorView();
            System.out.println("A dialog shows over it");
            // This offset centres the dialog. For example, a 1280 px bitmap and an 800 px dialog
            // give a left offset of 240.
            canvas.translate((bitmap.getWidth() - dialogWindow.getWidth()) / 2f,
                    (bitmap.getHeight() - dialogWindow.getHeight()) / 2f);
            dialogWindow.draw(canvas);
        }
        // The path is relative to the working directory. Opening the stream fails if target does
        // not exist there.
        File png = new File("target/" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + png.getAbsolutePath());
    }
}
