// Stands in for the image buffer of an ImageReader image: getPlanes() gives one plane whose buffer
// holds the bytes the camera delivered (for JPEG, the whole file), which Robolectric has no shadow for.
package standin;

import android.media.Image;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageReader;

import java.nio.ByteBuffer;

@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
public class StandInImage extends ShadowImageReader.ShadowSurfaceImage {
    volatile byte[] data;

    @Implementation
    protected Image.Plane[] getPlanes() {
        byte[] bytes = data != null ? data : new byte[0];
        return new Image.Plane[]{new Image.Plane() {
            // Strides are 0 for every format here; Android gives YUV planes real row strides.
            @Override
            public int getRowStride() {
                return 0;
            }

            @Override
            public int getPixelStride() {
                return 0;
            }

            @Override
            public ByteBuffer getBuffer() {
                return ByteBuffer.wrap(bytes);
            }
        }};
    }
}
