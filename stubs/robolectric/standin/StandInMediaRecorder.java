// Stands in for the video encoder behind MediaRecorder: counts the frames the camera sends to the
// recorder's surface while it records, and writes the output file when it stops (a small MP4-style
// header and a description of what was recorded; it is not playable).
package standin;

import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(MediaRecorder.class)
public class StandInMediaRecorder extends ShadowMediaRecorder {
    private static final Map<Surface, StandInMediaRecorder> RECORDERS = Collections.synchronizedMap(new WeakHashMap<>());

    private final AtomicInteger frames = new AtomicInteger();
    private volatile boolean recording;
    private long startMs;

    /** Records a frame sent to this surface if it is a recorder's; false if it is not one. */
    static boolean record(Surface surface) {
        StandInMediaRecorder recorder = RECORDERS.get(surface);
        if (recorder != null && recorder.recording) {
            recorder.frames.incrementAndGet();
        }
        return recorder != null;
    }

    @Implementation
    @Override
    protected Surface getSurface() {
        Surface surface = super.getSurface();
        RECORDERS.put(surface, this);
        return surface;
    }

    @Implementation
    @Override
    protected void start() {
        super.start();
        frames.set(0);
        startMs = SystemClock.uptimeMillis();
        recording = true;
    }

    @Implementation
    @Override
    protected void stop() {
        boolean wasRecording = recording;
        recording = false;
        super.stop();
        // Here a recording with zero frames still writes a file; Android's stop() throws
        // RuntimeException when no valid data has arrived.
        if (wasRecording && getOutputPath() != null) {
            write(getOutputPath());
        }
    }

    private void write(String path) {
        String description = "Camera stand-in recording: " + getVideoWidth() + "x" + getVideoHeight()
                + " H.264 at " + getVideoEncodingBitRate() + " bit/s, " + frames.get() + " frames in "
                + (SystemClock.uptimeMillis() - startMs) + " ms\n";
        byte[] text = description.getBytes(StandardCharsets.US_ASCII);
        ByteBuffer file = ByteBuffer.allocate(24 + 8 + text.length);
        file.putInt(24).put("ftyp".getBytes(StandardCharsets.US_ASCII)).put("mp42".getBytes(StandardCharsets.US_ASCII))
                .putInt(0).put("isommp42".getBytes(StandardCharsets.US_ASCII));
        file.putInt(8 + text.length).put("free".getBytes(StandardCharsets.US_ASCII)).put(text);
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(file.array());
        } catch (IOException e) {
            throw new IllegalStateException("stop failed: cannot write " + path, e);
        }
    }
}
