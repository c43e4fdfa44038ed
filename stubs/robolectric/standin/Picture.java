// Stands in for the light the camera sees and for its image processor: draws the scene as a frame
// taken with given settings (exposure, gain, white balance, flash) and encodes stills as JPEG.
package standin;

import android.hardware.camera2.CameraMetadata;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * The scene is an indoor view out of a window: sky with a bright lamp-like sun at the top, a wall,
 * six colour patches and a deep shadow at the bottom. It is exposed correctly by 1/100 s at ISO 100
 * ({@code light} 1); its light is warm (about 4500 K), so white balance matters.
 */
final class Picture {
    /** What a grey surface gives in R, G, B under the scene's light, before white balance. */
    private static final double[] SCENE_LIGHT = {1.25, 1.0, 0.75};
    private static final double[][] PATCHES = {
            {0.45, 0.32, 0.26, 0.10}, {0.77, 0.58, 0.50, 0.35}, {0.36, 0.48, 0.61, 0.19},
            {0.34, 0.42, 0.26, 0.13}, {0.80, 0.20, 0.22, 0.20}, {0.90, 0.78, 0.20, 0.45}};
    /** Linear light (0..1 in 4096 steps) to 8-bit display value, gamma 2.2. */
    private static final int[] TONE = new int[4096];

    static {
        for (int i = 0; i < TONE.length; i++) {
            TONE[i] = (int) Math.round(255 * Math.pow(i / 4095.0, 1 / 2.2));
        }
    }

    private Picture() {
    }

    /** Colour gains that make grey neutral under a white-balance preset's light (-1: the scene's light). */
    static double[] gainsFor(int awbMode) {
        double[] light;
        switch (awbMode) {
            case CameraMetadata.CONTROL_AWB_MODE_INCANDESCENT: light = new double[]{1.9, 1, 0.45}; break;
            case CameraMetadata.CONTROL_AWB_MODE_FLUORESCENT: light = new double[]{1.4, 1, 0.65}; break;
            case CameraMetadata.CONTROL_AWB_MODE_WARM_FLUORESCENT: light = new double[]{1.6, 1, 0.55}; break;
            case CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT: light = new double[]{1.1, 1, 0.88}; break;
            case CameraMetadata.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT: light = new double[]{1.0, 1, 0.97}; break;
            case CameraMetadata.CONTROL_AWB_MODE_TWILIGHT: light = new double[]{1.15, 1, 0.85}; break;
            case CameraMetadata.CONTROL_AWB_MODE_SHADE: light = new double[]{0.93, 1, 1.08}; break;
            default: light = SCENE_LIGHT; break;
        }
        return new double[]{1 / light[0], 1, 1 / light[2]};
    }

    /** Light of the scene at (u, v) in R, G, B (0..1 across the frame, v downwards). */
    private static void scene(double u, double v, double[] rgb) {
        double du = u - 0.78;
        double dv = v - 0.14;
        double l;
        double r;
        double g;
        double b;
        if (du * du + dv * dv < 0.0025) { // the sun
            l = 0.7; r = 1; g = 0.98; b = 0.92;
        } else if (v < 0.38) { // sky, brighter at the top
            l = 0.5 - 0.45 * v; r = 0.72; g = 0.86; b = 1;
        } else if (v > 0.93) { // deep shadow
            l = 0.002; r = 1; g = 1; b = 1;
        } else if (v > 0.62 && v < 0.8 && u > 0.08 && u < 0.92 && (u - 0.08) % 0.14 < 0.12) {
            double[] p = PATCHES[Math.min(5, (int) ((u - 0.08) / 0.14))];
            l = p[3]; r = p[0]; g = p[1]; b = p[2];
        } else { // wall
            l = 0.14 - 0.06 * (v - 0.38); r = 0.55; g = 0.62; b = 0.42;
        }
        double luma = 0.2126 * r + 0.7152 * g + 0.0722 * b;
        rgb[0] = l * r / luma;
        rgb[1] = l * g / luma;
        rgb[2] = l * b / luma;
    }

    /** Mean luminance of the scene over a rectangle (0..1 coordinates), for metering. */
    static double meanLight(double u0, double v0, double u1, double v1) {
        double[] rgb = new double[3];
        double sum = 0;
        for (int i = 0; i < 16; i++) {
            for (int j = 0; j < 16; j++) {
                scene(u0 + (u1 - u0) * (i + 0.5) / 16, v0 + (v1 - v0) * (j + 0.5) / 16, rgb);
                sum += 0.2126 * rgb[0] + 0.7152 * rgb[1] + 0.0722 * rgb[2];
            }
        }
        return Math.max(sum / 256, 1e-4);
    }

    /** Distance in diopters of what is seen at height v: the sky is far, the bottom of the frame near. */
    static double depth(double v) {
        return v < 0.38 ? 0 : 0.25 + (v - 0.38) / 0.62 * 3.0;
    }

    /** The frame as ARGB pixels at the given size, upright. */
    static int[] render(Sensor.Frame f, int width, int height) {
        return render(f, width, height, 0, false);
    }

    /**
     * The frame as ARGB pixels at the given size, turned clockwise by {@code quarterTurns} x 90
     * degrees (the picture still fills the size) and mirrored left to right if asked.
     */
    static int[] render(Sensor.Frame f, int width, int height, int quarterTurns, boolean mirror) {
        int[] pixels = new int[width * height];
        double[] rgb = new double[3];
        int[] out = new int[3];
        double noise = Math.sqrt(f.iso / 100.0);
        for (int y = 0; y < height; y++) {
            double py = (y + 0.5) / height;
            for (int x = 0; x < width; x++) {
                double px = (x + 0.5) / width;
                double u = quarterTurns == 1 ? py : quarterTurns == 3 ? 1 - py : px;
                double v = quarterTurns == 1 ? 1 - px : quarterTurns == 3 ? px : py;
                if (mirror) {
                    u = 1 - u;
                }
                double flash = f.flashFired && v > 0.38 ? 1.6 : 1;
                scene(u, v, rgb);
                for (int c = 0; c < 3; c++) {
                    double linear = rgb[c] * SCENE_LIGHT[c] * f.gains[c] * f.light * flash;
                    if (linear >= 1) {
                        out[c] = 255;
                    } else {
                        int hash = (int) ((x * 73856093L) ^ (y * 19349663L) ^ ((f.number * 3 + c) * 83492791L));
                        hash ^= hash >>> 13;
                        hash *= 0x5bd1e995;
                        hash ^= hash >>> 15;
                        double n = ((hash & 0xffff) / 32767.5 - 1) * noise;
                        out[c] = Math.max(0, Math.min(254, (int) Math.round(TONE[(int) (linear * 4095)] + n)));
                    }
                }
                pixels[y * width + x] = 0xff000000 | out[0] << 16 | out[1] << 8 | out[2];
            }
        }
        return pixels;
    }

    /** The frame as a JPEG file's bytes at the given size and quality (1-100). */
    static byte[] jpeg(Sensor.Frame f, int width, int height, int quality) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width, height, render(f, width, height), 0, width);
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(Math.max(1, Math.min(100, quality)) / 100f);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(out);
            // The still is written without EXIF metadata, so it has no orientation tag. A camera
            // applies JPEG_ORIENTATION either by rotating the image or by writing that tag.
            writer.write(null, new IIOImage(image, null, null), param);
        } catch (IOException e) {
            throw new IllegalStateException("JPEG encoding failed", e);
        } finally {
            writer.dispose();
        }
        return bytes.toByteArray();
    }
}
