// Stands in for the media scanner service: MediaScannerConnection.scanFile reports each scanned
// file to the callback with a content Uri in MediaStore (null if the file does not exist), a little
// later (100 ms of Robolectric's clock, delivered by the main looper), as a scan takes a moment.
package standin;

import android.content.ContentUris;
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
import java.util.concurrent.atomic.AtomicLong;

@Implements(MediaScannerConnection.class)
public class StandInMediaScanner extends ShadowMediaScannerConnection {
    private static final AtomicLong ROWS = new AtomicLong(1000);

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
                if (new File(path).isFile()) {
                    boolean video = path.endsWith(".mp4") || path.endsWith(".3gp");
                    uri = ContentUris.withAppendedId(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                            : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ROWS.incrementAndGet());
                }
                callback.onScanCompleted(path, uri);
            }, 100);
        }
    }
}
