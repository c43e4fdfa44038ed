// Stands in for the phone's two camera modules: the fixed characteristics their camera HAL reports.
package standin;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.util.Range;
import android.util.Rational;
import android.util.Size;

import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import static org.robolectric.Shadows.shadowOf;

/** The rear camera (id "0") and the front camera (id "1"). */
final class CameraModules {
    static final String REAR = "0";
    static final String FRONT = "1";
    private static final int HAL_PIXEL_FORMAT_BLOB = 0x21;

    private CameraModules() {
    }

    /** Rear: flash, manual sensor and post-processing, manual focus down to 10 cm, 3 MP. */
    static CameraCharacteristics rear() {
        CameraCharacteristics c = common(new Size(2048, 1536),
                new Size[]{new Size(2048, 1536), new Size(1600, 1200), new Size(1280, 960), new Size(640, 480)},
                new Size[]{new Size(1920, 1080), new Size(1440, 1080), new Size(1280, 960), new Size(1280, 720),
                        new Size(960, 720), new Size(640, 480), new Size(640, 360), new Size(320, 240)});
        ShadowCameraCharacteristics s = shadowOf(c);
        s.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK);
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        s.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[]{
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE,
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR,
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_POST_PROCESSING,
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_READ_SENSOR_SETTINGS,
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BURST_CAPTURE});
        s.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        s.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f); // diopters: 10 cm
        s.set(CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE, 0.4f);   // 2.5 m
        s.set(CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION,
                CameraMetadata.LENS_INFO_FOCUS_DISTANCE_CALIBRATION_APPROXIMATE);
        s.set(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES, new float[]{1.8f});
        s.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{4.3f});
        s.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{
                CameraMetadata.CONTROL_AF_MODE_OFF, CameraMetadata.CONTROL_AF_MODE_AUTO,
                CameraMetadata.CONTROL_AF_MODE_MACRO, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO,
                CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE});
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[]{
                CameraMetadata.CONTROL_AE_MODE_OFF, CameraMetadata.CONTROL_AE_MODE_ON,
                CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH, CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH,
                CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE});
        s.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[]{
                CameraMetadata.CONTROL_AWB_MODE_OFF, CameraMetadata.CONTROL_AWB_MODE_AUTO,
                CameraMetadata.CONTROL_AWB_MODE_INCANDESCENT, CameraMetadata.CONTROL_AWB_MODE_FLUORESCENT,
                CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT, CameraMetadata.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT,
                CameraMetadata.CONTROL_AWB_MODE_SHADE});
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB, 1);
        s.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(50_000L, 1_000_000_000L));
        s.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(50, 3200));
        s.set(CameraCharacteristics.SENSOR_MAX_ANALOG_SENSITIVITY, 800);
        return c;
    }

    /** Front: no flash, fixed focus, manual sensor, 2 MP. */
    static CameraCharacteristics front() {
        CameraCharacteristics c = common(new Size(1600, 1200),
                new Size[]{new Size(1600, 1200), new Size(1280, 960), new Size(640, 480)},
                new Size[]{new Size(1280, 960), new Size(1280, 720), new Size(960, 720), new Size(640, 480),
                        new Size(640, 360), new Size(320, 240)});
        ShadowCameraCharacteristics s = shadowOf(c);
        s.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_FRONT);
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, false);
        s.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[]{
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE,
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR,
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_READ_SENSOR_SETTINGS});
        s.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        s.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 0f); // fixed focus
        s.set(CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE, 1.2f);
        s.set(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES, new float[]{2.2f});
        s.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{2.8f});
        s.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{CameraMetadata.CONTROL_AF_MODE_OFF});
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[]{
                CameraMetadata.CONTROL_AE_MODE_OFF, CameraMetadata.CONTROL_AE_MODE_ON});
        s.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[]{
                CameraMetadata.CONTROL_AWB_MODE_AUTO, CameraMetadata.CONTROL_AWB_MODE_INCANDESCENT,
                CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT, CameraMetadata.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT});
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 0);
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB, 0);
        s.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(100_000L, 500_000_000L));
        s.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 1600));
        s.set(CameraCharacteristics.SENSOR_MAX_ANALOG_SENSITIVITY, 800);
        return c;
    }

    /** What both modules share: stream sizes, exposure compensation and the processing modes. */
    private static CameraCharacteristics common(Size sensor, Size[] jpegSizes, Size[] streamSizes) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = shadowOf(c);
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : jpegSizes) {
            map.addOutputSize(HAL_PIXEL_FORMAT_BLOB, size); // the map takes HAL formats: JPEG is BLOB
        }
        for (Size size : streamSizes) {
            map.addOutputSize(size); // SurfaceTexture, MediaRecorder (IMPLEMENTATION_DEFINED)
            map.addOutputSize(ImageFormat.YUV_420_888, size);
        }
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, sensor.getWidth(), sensor.getHeight()));
        s.set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, sensor);
        s.set(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE, CameraMetadata.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME);
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-6, 6));
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 3));
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES, new int[]{
                CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_OFF, CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_50HZ,
                CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_60HZ, CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_AUTO});
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[]{new Range<>(15, 30), new Range<>(30, 30)});
        int[] offFastHq = {0, 1, 2}; // OFF, FAST, HIGH_QUALITY for each of these keys
        s.set(CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES, offFastHq);
        s.set(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES, offFastHq);
        s.set(CameraCharacteristics.HOT_PIXEL_AVAILABLE_HOT_PIXEL_MODES, offFastHq);
        s.set(CameraCharacteristics.COLOR_CORRECTION_AVAILABLE_ABERRATION_MODES, offFastHq);
        s.set(CameraCharacteristics.TONEMAP_AVAILABLE_TONE_MAP_MODES, new int[]{
                CameraMetadata.TONEMAP_MODE_CONTRAST_CURVE, CameraMetadata.TONEMAP_MODE_FAST,
                CameraMetadata.TONEMAP_MODE_HIGH_QUALITY});
        s.set(CameraCharacteristics.REQUEST_MAX_NUM_OUTPUT_PROC, 3);
        s.set(CameraCharacteristics.REQUEST_MAX_NUM_OUTPUT_PROC_STALLING, 1);
        s.set(CameraCharacteristics.REQUEST_MAX_NUM_OUTPUT_RAW, 0);
        return c;
    }
}
