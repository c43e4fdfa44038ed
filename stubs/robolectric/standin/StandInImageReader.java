// Stands in for the camera's buffers going into an ImageReader: a frame the camera sends to the
// reader's surface queues one image holding the frame's JPEG bytes (see StandInImage for its
// planes), through Robolectric's ShadowImageReader queue, in both graphics modes.
package standin;

import android.graphics.Canvas;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowImageReader;

import java.util.Collections;
import java.util.Map;
import java.util.Queue;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

@Implements(ImageReader.class)
public class StandInImageReader extends ShadowImageReader {
    private static final Map<Surface, StandInImageReader> READERS = Collections.synchronizedMap(new WeakHashMap<>());

    @RealObject
    private ImageReader reader;
    private final Queue<byte[]> buffers = new ConcurrentLinkedQueue<>();

    /** The reader whose surface this is, or null. */
    static StandInImageReader of(Surface surface) {
        return READERS.get(surface);
    }

    @Implementation
    @Override
    protected Surface nativeGetSurface() {
        Surface surface = super.nativeGetSurface();
        READERS.put(surface, this);
        return surface;
    }

    int width() {
        return reader.getWidth();
    }

    int height() {
        return reader.getHeight();
    }

    int format() {
        return reader.getImageFormat();
    }

    /** Queues one image with these bytes; the reader's listener is told on its handler. */
    void receive(byte[] data) {
        buffers.add(data);
        Surface surface = reader.getSurface();
        Canvas canvas = surface.lockCanvas(null);
        surface.unlockCanvasAndPost(canvas);
    }

    /**
     * Only from SDK 34 do images get the queued bytes here; on a device, every ImageReader image
     * holds its buffer.
     */
    @Implementation(minSdk = 34, methodName = "nativeImageSetup")
    @Override
    protected int nativeImageSetupFromU(Image image) {
        int status = super.nativeImageSetupFromU(image);
        if (status == 0) {
            ((StandInImage) Shadow.extract(image)).data = buffers.poll();
        }
        return status;
    }
}
