// Stands in for the display pipeline behind a TextureView, which Robolectric lacks (no GPU
// renderer): once the view is attached and laid out, its SurfaceTexture becomes available to its
// listener, as on a device's first frame; getBitmap() (and drawing into a software canvas) give the
// latest preview frame the camera delivered to that SurfaceTexture.
package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(TextureView.class)
public class StandInTextureView extends ShadowTextureView {
    /** Latest frame per SurfaceTexture, keyed by the name a Surface made from it carries. */
    private static final Map<String, Sensor.Frame> FRAMES = new ConcurrentHashMap<>();

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void onAttachedToWindow();

        @Direct
        void onSizeChanged(int w, int h, int oldw, int oldh);

        @Direct
        void draw(Canvas canvas);
    }

    /** A preview frame the camera sent to a surface (made from a SurfaceTexture). */
    static void show(Surface target, Sensor.Frame frame) {
        String name = ReflectionHelpers.getField(target, "mName");
        if (name != null) {
            FRAMES.put(name, frame);
        }
    }

    private TextureView view() {
        return (TextureView) realView;
    }

    @Implementation
    protected void onAttachedToWindow() {
        reflector(TextureViewReflector.class, view()).onAttachedToWindow();
        displayLater();
    }

    @Implementation
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        reflector(TextureViewReflector.class, view()).onSizeChanged(w, h, oldw, oldh);
        displayLater();
    }

    private void displayLater() {
        if (view().getSurfaceTexture() == null && view().isAttachedToWindow()) {
            view().post(this::display);
        }
    }

    /** What the first frame drawn does on a device: the texture exists and the listener hears of it. */
    private void display() {
        TextureView view = view();
        int width = view.getWidth();
        int height = view.getHeight();
        if (view.getSurfaceTexture() != null || !view.isAttachedToWindow() || width <= 0 || height <= 0) {
            return;
        }
        SurfaceTexture texture = new SurfaceTexture(false);
        texture.setDefaultBufferSize(width, height);
        ReflectionHelpers.setField(TextureView.class, view, "mSurface", texture);
        TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
        if (listener != null) {
            listener.onSurfaceTextureAvailable(texture, width, height);
        }
    }

    private Sensor.Frame latestFrame() {
        SurfaceTexture texture = view().getSurfaceTexture();
        return texture != null ? FRAMES.get(texture.toString()) : null;
    }

    @Implementation
    protected Bitmap getBitmap(Bitmap bitmap) {
        Sensor.Frame frame = latestFrame();
        if (bitmap != null && frame != null) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            // The buffer reaches the view upright for the device's natural orientation (mirrored for a
            // front camera); the display's rotation turns it, which the app's transform undoes.
            int rotation = view().getDisplay() != null ? view().getDisplay().getRotation() : 0;
            bitmap.setPixels(Picture.render(frame, w, h, rotation == 1 || rotation == 3 ? rotation : 0, frame.front),
                    0, w, 0, 0, w, h);
        }
        return bitmap;
    }

    @Implementation
    protected void draw(Canvas canvas) {
        reflector(TextureViewReflector.class, view()).draw(canvas);
        TextureView view = view();
        // Only a software canvas gets the frame here; Android's TextureView draws nothing into
        // one, as it needs hardware acceleration.
        if (!canvas.isHardwareAccelerated() && latestFrame() != null && view.getWidth() > 0 && view.getHeight() > 0) {
            Bitmap frame = getBitmap(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
            Matrix transform = view.getTransform(null);
            canvas.save();
            canvas.concat(transform);
            canvas.drawBitmap(frame, 0, 0, null);
            canvas.restore();
        }
    }
}
