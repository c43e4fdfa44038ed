// Stands in for the media scanner service: MediaScannerConnection.scanFile enters each scanned file
// in MediaStore (Robolectric's media provider) and reports it to the callback with its content Uri
// (null if the file does not exist), a little later (100 ms of Robolectric's clock, delivered by the
// main looper), as a scan takes a moment.
package standin;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;

@Implements(MediaScannerConnection.class)
public class StandInMediaScanner extends ShadowMediaScannerConnection {
    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        ShadowMediaScannerConnection.scanFile(context, paths, mimeTypes, null); // keeps Robolectric's record
        if (paths == null || callback == null) {
            return;
        }
        for (String path : paths) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                Uri uri = null;
                File file = new File(path);
                if (file.isFile()) {
                    // Any file not ending in .mp4 or .3gp is entered as a JPEG image, even a .png,
                    // which Android's scanner would type by its own format.
                    boolean video = path.endsWith(".mp4") || path.endsWith(".3gp");
                    // the scan enters the file in the media store, so its Uri resolves; its folder
                    // on the volume (as DCIM/Camera) is taken from the path, since the app's capture
                    // folder, set once for the process, may lie under an earlier test's storage
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
                    values.put(MediaStore.MediaColumns.MIME_TYPE, video ? "video/mp4" : "image/jpeg");
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                            file.getParentFile().getParentFile().getName() + "/" + file.getParentFile().getName());
                    uri = context.getContentResolver().insert(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                            : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                }
                callback.onScanCompleted(path, uri);
            }, 100);
        }
    }
}
