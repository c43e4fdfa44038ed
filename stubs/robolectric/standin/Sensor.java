// Stands in for a camera module's sensor, lens, flash and 3A (auto-exposure, auto-focus, auto white
// balance): turns each capture request into the settings a frame was taken with and its result.
package standin;

import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.RggbChannelVector;
import android.os.SystemClock;
import android.util.Pair;
import android.util.Range;

import org.robolectric.shadows.TotalCaptureResultBuilder;

import static android.hardware.camera2.CameraMetadata.*;

/** One per capture session; requests are run through it in the order the device takes them. */
final class Sensor {
    /** Frame interval of the preview stream, in ms (30 fps); longer exposures stretch a frame. */
    static final long FRAME_MS = 33;

    /** What one frame was taken with; {@link Picture} draws it. */
    static final class Frame {
        final long number;
        final long timestampNs;
        final long exposureNs;
        final int iso;
        /** Light that reached the sensor, relative to a correct exposure of the scene (1 = correct). */
        final double light;
        /** Colour gains R, G, B applied by the ISP. */
        final double[] gains;
        final boolean flashFired;
        /** Taken by a front camera (its preview is shown mirrored). */
        final boolean front;
        final TotalCaptureResult result;

        Frame(long number, long timestampNs, long exposureNs, int iso, double light, double[] gains,
              boolean flashFired, boolean front, TotalCaptureResult result) {
            this.number = number;
            this.timestampNs = timestampNs;
            this.exposureNs = exposureNs;
            this.iso = iso;
            this.light = light;
            this.gains = gains;
            this.flashFired = flashFired;
            this.front = front;
            this.result = result;
        }
    }

    private final CameraCharacteristics chars;
    private final Range<Long> exposureRange;
    private final Range<Integer> isoRange;
    private final Rect activeArray;
    private final boolean hasFlash;
    private final float minFocus;
    private final float aperture;
    private final float focalLength;

    private long frameNumber;
    // auto-exposure: log2 of the exposure product (seconds x ISO) the sensor is at
    private double aeLog2 = Math.log(1.0 / 2) / Math.log(2);
    private int precaptureFrames;
    // what the last frame was taken with (manual exposure starts from there)
    private long lastExposureNs = 10_000_000L;
    private int lastIso = 100;
    // auto-focus
    private int afState = CONTROL_AF_STATE_INACTIVE;
    private int lastAfMode = -1;
    private float lens;
    private float lensTarget;
    private int hunt;
    // auto white balance: gains for R and B (G is 1)
    private double gainR = 1;
    private double gainB = 1;

    Sensor(CameraCharacteristics chars) {
        this.chars = chars;
        exposureRange = chars.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
        isoRange = chars.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
        activeArray = chars.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        hasFlash = Boolean.TRUE.equals(chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE));
        Float min = chars.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        minFocus = min != null ? min : 0f;
        Float hyperfocal = chars.get(CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE);
        lens = lensTarget = minFocus > 0 ? 0.5f : (hyperfocal != null ? hyperfocal : 0f);
        // LENS_APERTURE and LENS_FOCAL_LENGTH in a request are never read, so every result reports
        // the first listed aperture and focal length.
        aperture = chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES)[0];
        focalLength = chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)[0];
    }

    /** Takes one frame for the request: moves 3A one step and reports what the frame was taken with. */
    synchronized Frame expose(CaptureRequest r) {
        long number = ++frameNumber;
        double sceneEv = CameraStandIn.test().sceneEv;
        int intent = get(r, CaptureRequest.CONTROL_CAPTURE_INTENT, CONTROL_CAPTURE_INTENT_PREVIEW);
        boolean still = intent == CONTROL_CAPTURE_INTENT_STILL_CAPTURE;

        // auto-exposure
        int aeMode = get(r, CaptureRequest.CONTROL_AE_MODE, CONTROL_AE_MODE_ON);
        boolean aeLock = get(r, CaptureRequest.CONTROL_AE_LOCK, false);
        int compensation = get(r, CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
        double step = chars.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP).doubleValue();
        boolean autoFlash = aeMode == CONTROL_AE_MODE_ON_AUTO_FLASH || aeMode == CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE;
        long exposureNs;
        int iso;
        int aeState;
        boolean flashNeeded = false;
        // Manual exposure is chosen by CONTROL_AE_MODE alone, and CONTROL_MODE is only echoed into
        // the result, so CONTROL_MODE_OFF with AE on still runs auto-exposure here, as it does AF
        // and AWB; in camera2, CONTROL_MODE_OFF turns all three routines off.
        if (aeMode == CONTROL_AE_MODE_OFF) {
            exposureNs = exposureRange.clamp(get(r, CaptureRequest.SENSOR_EXPOSURE_TIME, lastExposureNs));
            iso = isoRange.clamp(get(r, CaptureRequest.SENSOR_SENSITIVITY, lastIso));
            aeLog2 = log2(exposureNs / 1e9 * iso);
            aeState = CONTROL_AE_STATE_INACTIVE;
        } else {
            double target = log2(meteringCorrection(r.get(CaptureRequest.CONTROL_AE_REGIONS))) + compensation * step - sceneEv;
            // Only CONTROL_AE_PRECAPTURE_TRIGGER_START is acted on; CANCEL is ignored, unlike
            // camera2, where it stops a running precapture. A sequence always reports PRECAPTURE
            // for three frames, including the trigger frame, and the third snaps exposure to its
            // target (precaptureFrames is 1 there before the decrement). AE_LOCK reports LOCKED in
            // place of PRECAPTURE.
            if (get(r, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CONTROL_AE_PRECAPTURE_TRIGGER_IDLE)
                    == CONTROL_AE_PRECAPTURE_TRIGGER_START) {
                precaptureFrames = 3;
            }
            boolean converged;
            if (aeLock) {
                converged = true;
            } else if (Math.abs(target - aeLog2) < 0.05 || precaptureFrames == 1) {
                aeLog2 = target;
                converged = true;
            } else {
                aeLog2 += (target - aeLog2) / 2;
                converged = false;
            }
            // split the exposure product: ISO 100 up to 1/30 s, then more gain
            double product = Math.pow(2, aeLog2);
            double seconds = Math.max(exposureRange.getLower() / 1e9, Math.min(product / 100, 1 / 30.0));
            exposureNs = (long) (seconds * 1e9);
            iso = isoRange.clamp((int) Math.round(product / seconds));
            flashNeeded = hasFlash && iso > 800;
            if (precaptureFrames > 0) {
                precaptureFrames--;
                aeState = aeLock ? CONTROL_AE_STATE_LOCKED : CONTROL_AE_STATE_PRECAPTURE;
            } else if (aeLock) {
                aeState = CONTROL_AE_STATE_LOCKED;
            } else if (!converged) {
                aeState = CONTROL_AE_STATE_SEARCHING;
            } else {
                aeState = autoFlash && flashNeeded ? CONTROL_AE_STATE_FLASH_REQUIRED : CONTROL_AE_STATE_CONVERGED;
            }
        }

        lastExposureNs = exposureNs;
        lastIso = iso;

        // flash
        int flashMode = get(r, CaptureRequest.FLASH_MODE, FLASH_MODE_OFF);
        boolean aeOnOrOff = aeMode == CONTROL_AE_MODE_ON || aeMode == CONTROL_AE_MODE_OFF;
        boolean fired = hasFlash && (aeOnOrOff && flashMode == FLASH_MODE_TORCH
                || still && (aeOnOrOff && flashMode == FLASH_MODE_SINGLE
                || aeMode == CONTROL_AE_MODE_ON_ALWAYS_FLASH || autoFlash && flashNeeded));
        int flashState = !hasFlash ? FLASH_STATE_UNAVAILABLE : fired ? FLASH_STATE_FIRED : FLASH_STATE_READY;

        // auto-focus and lens
        int afMode = minFocus > 0 ? get(r, CaptureRequest.CONTROL_AF_MODE, CONTROL_AF_MODE_OFF) : CONTROL_AF_MODE_OFF;
        int afTrigger = get(r, CaptureRequest.CONTROL_AF_TRIGGER, CONTROL_AF_TRIGGER_IDLE);
        boolean continuous = afMode == CONTROL_AF_MODE_CONTINUOUS_PICTURE || afMode == CONTROL_AF_MODE_CONTINUOUS_VIDEO;
        if (afMode != lastAfMode) {
            afState = CONTROL_AF_STATE_INACTIVE;
            lastAfMode = afMode;
        }
        float subject = Math.min(subjectDistance(r.get(CaptureRequest.CONTROL_AF_REGIONS)), minFocus);
        if (afMode == CONTROL_AF_MODE_OFF) {
            afState = CONTROL_AF_STATE_INACTIVE;
            if (minFocus > 0) {
                lensTarget = Math.max(0f, Math.min(minFocus, get(r, CaptureRequest.LENS_FOCUS_DISTANCE, lensTarget)));
            }
        } else if (afTrigger == CONTROL_AF_TRIGGER_CANCEL) {
            afState = CONTROL_AF_STATE_INACTIVE;
        } else if (afTrigger == CONTROL_AF_TRIGGER_START) {
            afState = CONTROL_AF_STATE_ACTIVE_SCAN;
            lensTarget = subject;
            hunt = 2;
        } else if (continuous && afState == CONTROL_AF_STATE_INACTIVE) {
            afState = CONTROL_AF_STATE_PASSIVE_SCAN;
            hunt = 2;
        }
        if (continuous && (afState == CONTROL_AF_STATE_PASSIVE_SCAN || afState == CONTROL_AF_STATE_PASSIVE_FOCUSED)) {
            lensTarget = subject; // continuous AF follows the subject
        }
        // the lens travels part of the way each frame, and hunts a little when a scan starts
        boolean moving = Math.abs(lensTarget - lens) > 0.02f || hunt > 0;
        lens = Math.abs(lensTarget - lens) > 0.02f ? lens + (lensTarget - lens) * 0.6f : lensTarget;
        if (hunt > 0) {
            hunt--;
        }
        if (!moving && afState == CONTROL_AF_STATE_ACTIVE_SCAN) {
            afState = CONTROL_AF_STATE_FOCUSED_LOCKED;
        } else if (!moving && afState == CONTROL_AF_STATE_PASSIVE_SCAN) {
            afState = CONTROL_AF_STATE_PASSIVE_FOCUSED;
        } else if (moving && afState == CONTROL_AF_STATE_PASSIVE_FOCUSED) {
            afState = CONTROL_AF_STATE_PASSIVE_SCAN;
        }

        // auto white balance
        int awbMode = get(r, CaptureRequest.CONTROL_AWB_MODE, CONTROL_AWB_MODE_AUTO);
        boolean awbLock = get(r, CaptureRequest.CONTROL_AWB_LOCK, false);
        int awbState;
        if (awbLock) {
            awbState = CONTROL_AWB_STATE_LOCKED;
        } else if (awbMode == CONTROL_AWB_MODE_AUTO) {
            double[] neutral = Picture.gainsFor(-1);
            boolean close = Math.abs(neutral[0] - gainR) < 0.01 && Math.abs(neutral[2] - gainB) < 0.01;
            gainR = close ? neutral[0] : (gainR + neutral[0]) / 2;
            gainB = close ? neutral[2] : (gainB + neutral[2]) / 2;
            awbState = close ? CONTROL_AWB_STATE_CONVERGED : CONTROL_AWB_STATE_SEARCHING;
        } else if (awbMode == CONTROL_AWB_MODE_OFF) {
            // Only red and blue of a manual COLOR_CORRECTION_GAINS are used. Both green gains are
            // taken as 1 and reported as 1 whatever was asked. Without a vector, the previous
            // gains stay.
            RggbChannelVector manual = r.get(CaptureRequest.COLOR_CORRECTION_GAINS);
            if (manual != null) {
                gainR = manual.getRed();
                gainB = manual.getBlue();
            }
            awbState = CONTROL_AWB_STATE_INACTIVE;
        } else {
            double[] preset = Picture.gainsFor(awbMode);
            gainR = preset[0];
            gainB = preset[2];
            awbState = CONTROL_AWB_STATE_INACTIVE;
        }

        long timestamp = SystemClock.elapsedRealtimeNanos();
        double light = exposureNs / 1e9 * iso * Math.pow(2, sceneEv);
        // SENSOR_FRAME_DURATION and COLOR_CORRECTION_TRANSFORM in the request are ignored. The
        // duration reported is the fixed 33 ms interval, or the exposure if that is longer. The
        // transform is always the identity matrix, written as numerator and denominator pairs.
        TotalCaptureResultBuilder b = TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.CONTROL_MODE, get(r, CaptureRequest.CONTROL_MODE, CONTROL_MODE_AUTO))
                .set(CaptureResult.CONTROL_CAPTURE_INTENT, intent)
                .set(CaptureResult.CONTROL_AE_MODE, aeMode)
                .set(CaptureResult.CONTROL_AE_LOCK, aeLock)
                .set(CaptureResult.CONTROL_AE_STATE, aeState)
                .set(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION, compensation)
                .set(CaptureResult.CONTROL_AE_PRECAPTURE_TRIGGER,
                        get(r, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CONTROL_AE_PRECAPTURE_TRIGGER_IDLE))
                .set(CaptureResult.CONTROL_AF_MODE, afMode)
                .set(CaptureResult.CONTROL_AF_STATE, afState)
                .set(CaptureResult.CONTROL_AF_TRIGGER, afTrigger)
                .set(CaptureResult.CONTROL_AWB_MODE, awbMode)
                .set(CaptureResult.CONTROL_AWB_LOCK, awbLock)
                .set(CaptureResult.CONTROL_AWB_STATE, awbState)
                .set(CaptureResult.COLOR_CORRECTION_MODE,
                        get(r, CaptureRequest.COLOR_CORRECTION_MODE, COLOR_CORRECTION_MODE_FAST))
                .set(CaptureResult.COLOR_CORRECTION_GAINS, new RggbChannelVector((float) gainR, 1f, 1f, (float) gainB))
                .set(CaptureResult.COLOR_CORRECTION_TRANSFORM,
                        new ColorSpaceTransform(new int[]{1, 1, 0, 1, 0, 1, 0, 1, 1, 1, 0, 1, 0, 1, 0, 1, 1, 1}))
                .set(CaptureResult.SENSOR_EXPOSURE_TIME, exposureNs)
                .set(CaptureResult.SENSOR_SENSITIVITY, iso)
                .set(CaptureResult.SENSOR_FRAME_DURATION, Math.max(FRAME_MS * 1_000_000L, exposureNs))
                .set(CaptureResult.SENSOR_TIMESTAMP, timestamp)
                .set(CaptureResult.LENS_APERTURE, aperture)
                .set(CaptureResult.LENS_FOCAL_LENGTH, focalLength)
                .set(CaptureResult.LENS_FOCUS_DISTANCE, lens)
                .set(CaptureResult.LENS_FOCUS_RANGE, new Pair<>(lens + 0.3f, Math.max(0f, lens - 0.3f)))
                .set(CaptureResult.LENS_STATE, moving ? LENS_STATE_MOVING : LENS_STATE_STATIONARY)
                .set(CaptureResult.FLASH_MODE, flashMode)
                .set(CaptureResult.FLASH_STATE, flashState)
                .set(CaptureResult.BLACK_LEVEL_LOCK, get(r, CaptureRequest.BLACK_LEVEL_LOCK, false))
                .set(CaptureResult.EDGE_MODE, get(r, CaptureRequest.EDGE_MODE, EDGE_MODE_FAST))
                .set(CaptureResult.NOISE_REDUCTION_MODE, get(r, CaptureRequest.NOISE_REDUCTION_MODE, NOISE_REDUCTION_MODE_FAST));
        if (r.get(CaptureRequest.JPEG_ORIENTATION) != null) {
            b.set(CaptureResult.JPEG_ORIENTATION, r.get(CaptureRequest.JPEG_ORIENTATION));
        }
        if (r.get(CaptureRequest.JPEG_QUALITY) != null) {
            b.set(CaptureResult.JPEG_QUALITY, r.get(CaptureRequest.JPEG_QUALITY));
        }
        return new Frame(number, timestamp, exposureNs, iso, light, new double[]{gainR, 1, gainB}, fired,
                chars.get(CameraCharacteristics.LENS_FACING) == LENS_FACING_FRONT, b.build());
    }

    /**
     * How much more exposure a metering region asks for than the whole frame: the scene's mean
     * light over the frame divided by its mean over the region (1 without a region).
     */
    private double meteringCorrection(MeteringRectangle[] regions) {
        double frame = Picture.meanLight(0, 0, 1, 1);
        MeteringRectangle region = weighted(regions);
        if (region == null) {
            return 1;
        }
        double w = activeArray.width();
        double h = activeArray.height();
        return frame / Picture.meanLight(region.getX() / w, region.getY() / h,
                (region.getX() + region.getWidth()) / w, (region.getY() + region.getHeight()) / h);
    }

    /** The distance (diopters) of what the AF region looks at, or of the frame centre. */
    private float subjectDistance(MeteringRectangle[] regions) {
        MeteringRectangle region = weighted(regions);
        double v = region == null ? 0.5 : (region.getY() + region.getHeight() / 2.0) / activeArray.height();
        return (float) Picture.depth(v);
    }

    /**
     * Only the first region with positive weight and non-empty size is used, and the rest are
     * ignored; camera2 combines all regions by their weights.
     */
    private static MeteringRectangle weighted(MeteringRectangle[] regions) {
        if (regions != null) {
            for (MeteringRectangle region : regions) {
                if (region != null && region.getMeteringWeight() > 0 && region.getWidth() > 0 && region.getHeight() > 0) {
                    return region;
                }
            }
        }
        return null;
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }

    private static <T> T get(CaptureRequest r, CaptureRequest.Key<T> key, T fallback) {
        T value = r.get(key);
        return value != null ? value : fallback;
    }
}
