/*
 * Drives one Camera2 camera for photos, bursts and video through a static state machine,
 * captureState, shared by all instances. open() only marks the state as opening and re-registers
 * the availability callback; once the selected camera is reported, that callback sizes the readers
 * and preview and opens the device, then onOpened and configureCaptureSession reach READY and
 * start the repeating preview request. Each still capture is tagged with an id and parks
 * ImageSaverBuilders in pending maps; the capture callback adds file and result, the reader
 * listener adds the image, and whichever completes a builder sends it to a thread pool.
 * sessionLock guards request builder, readers and pending maps.
 */
package com.dranevo.shoot;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.DngCreator;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.RggbChannelVector;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaActionSound;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Pair;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.view.Surface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.security.PackageUtils;

/**
 * Class that has all the Camera API 2 functionality and makes it available to the rest of the app.
 */
public final class CameraController {
	private static final String TAG = "CameraController";

    /**
     * Current state of the connection and of the capture process, one of the values below
     * (0 means not connected).
     */
    static int captureState = 0;

    /**
     * Values of captureState. A connection moves from 0 to CAMERA_OPENING in open(), to
     * CAMERA_OPENED in the device's onOpened, and to READY in the session's onConfigured;
     * closeCamera sets it back to 0. isConnected counts every value above CAMERA_OPENED as
     * connected, so the metering, capture and video states all count.
     */
    private static final int CAMERA_OPENING = 1;
    private static final int CAMERA_OPENED = 2;
    private static final int READY = 3;
    private static final int AUTO_METERING_SCHEDULED = 4;
    /**
     * The AFTER_METERING states record that a photo or burst was asked for while metering ran.
     * meteringCaptureCallback turns them into the SCHEDULED states when the metering sequence
     * completes, and the next preview result then starts the capture from previewCaptureCallback.
     */
    private static final int TAKE_SINGLE_CAPTURE_AFTER_METERING = 5;
    private static final int TAKE_BURST_CAPTURE_AFTER_METERING = 6;
    private static final int TAKE_SINGLE_CAPTURE_SCHEDULED = 7;
    private static final int TAKE_BURST_CAPTURE_SCHEDULED = 8;
    /**
     * The STARTED states make takePhoto and startBurstCapture refuse further requests. The single
     * state goes back to READY in singleCaptureCallback; the burst state leaves only through
     * stopBurstCapture.
     */
    private static final int TAKE_SINGLE_CAPTURE_STARTED = 9;
    private static final int TAKE_BURST_CAPTURE_STARTED = 10;
    /**
     * Set by startVideoRecording. stopVideoRecording does not set READY itself; it closes and
     * reopens the camera, which passes the state through 0 again.
     */
    private static final int CAPTURE_VIDEO_ON = 11;

    /**
     * Chosen in the availability callback before the device is opened and applied in onOpened as
     * the preview buffer size; if it is still null there, no preview Surface is created.
     */
    Size previewSize;
    /**
     * The repeating preview request. It is created in onConfigured, changed by the setters below
     * under sessionLock and sent again through updateRepeatingRequest, copied into still requests,
     * and set to null by closeCamera.
     */
    CaptureRequest.Builder requestBuilder;
    // time when the connection to the camera was started
    static long connectStartTime;
    /**
     * Static, set by open(); the static nested ImageSaver reaches it too, so save events go to the
     * listener of the latest open() call.
     */
    private static CameraEventListener eventListener;
    // the video dimensions
    private Size videoSize;
    /**
     * Thread where the camera callbacks and location updates are handled.
     */
    private HandlerThread backgroundThread;
    /**
     * Handler for the background thread.
     */
    private Handler backgroundHandler;
    /**
     * Kept from open() so switchCamera, toggleVideoMode and stopVideoRecording can reopen onto the
     * same texture.
     */
    private SurfaceTexture surfaceTexture;
    /**
     * Wraps surfaceTexture once the device is open; it is the first output of every capture
     * session and a target of every preview request.
     */
    private Surface previewSurface;
    // Media recorder for video mode
    private MediaRecorder mediaRecorder;
    /**
     * The file the MediaRecorder writes into; it is created in configureCaptureSession when the
     * session is set up, not when recording starts.
     */
    private File videoFile;
    /**
     * Named by startVideoRecording at the moment recording starts; stopVideoRecording renames
     * videoFile to it, so the saved name carries the start time rather than the session setup
     * time.
     */
    private File pendingVideoFile;
    /**
     * Id of the currently selected camera.
     */
    private static String cameraId;
    /**
     * {@code true} if the currently selected camera is set in video mode, {@code false} otherwise.
     */
    private static boolean videoMode;
    /**
     * A {@link CameraCaptureSession} for camera preview.
     */
    private CameraCaptureSession captureSession;
    /**
     * A reference to the opened {@link CameraDevice}.
     */
    CameraDevice cameraDevice;
    /**
     * A {@link Semaphore} to prevent the camera from being opened and closed at the same time.
     */
    private Semaphore cameraOpenLock = new Semaphore(1);
    /**
     * Static context; the availability callback casts it to Activity to read the display size, so
     * the constructor must be given an Activity.
     */
    private static Context appContext;
    /**
     * Set when a photo, burst frame or video action is requested; describeCapture subtracts it
     * from the completion time to log the capture lag.
     */
    private long lastCaptureRequestTime;
    /**
     * Lock guarding the request builder, the image readers and the pending savers.
     */
    final Object sessionLock = new Object();
    /**
     * Image reader object for JPEG format.
     */
    private RefCountedCloseable<ImageReader> jpegImageReader;
    /**
     * Image reader object for RAW (DNG) format.
     */
    private RefCountedCloseable<ImageReader> rawImageReader;
    /**
     * Keeps the most recent location for geotagging.
     */
    private LocationListener locationListener = new LocationListener() {
        // Accepts a new fix when there is none yet, when a GPS fix is newer, when a network fix is
        // more than 300000 ms (5 minutes) newer, or when a network fix is newer than a previous
        // network fix. For example, with a GPS fix at time t, a network fix at t + 200 s is
        // dropped and one at t + 301 s replaces it.
        @Override
        public void onLocationChanged(final Location location) {
            // The constructor passes getLastKnownLocation straight in, which can be null.
            if (location != null) {
                if (lastLocation == null
                        || LocationManager.GPS_PROVIDER.equals(location.getProvider()) && location.getTime() > lastLocation.getTime()
                        || LocationManager.NETWORK_PROVIDER.equals(location.getProvider()) && location.getTime() > lastLocation.getTime() + 300000
                        || ((LocationManager.NETWORK_PROVIDER.equals(location.getProvider())) && location.getProvider().equals(lastLocation.getProvider())
                        && location.getTime() > lastLocation.getTime())) {
                    lastLocation = location;
                    Log.i(TAG, "New location from provider '" + lastLocation.getProvider() + "' on "
                            + new Date(lastLocation.getTime()) + ": " + lastLocation);
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Names already handed out by assignOutputFiles. They are checked as well as File.exists()
     * because files are written later on a pool thread, so a name can be taken before its file
     * appears.
     */
    private List<String> savedFileNames = new LinkedList<>();

    /**
     * Incrementing ID for next capture request.
     */
    private final AtomicInteger requestCounter = new AtomicInteger();
    /**
     * Pending captures. Key: the capture request id; Value: image saver builder.
     */
    private final TreeMap<Integer, ImageSaver.ImageSaverBuilder> pendingJpegSavers = new TreeMap<>();
    /**
     * Same keying as pendingJpegSavers, filled only when RAW is supported and the "raw" preference
     * is on. Both are TreeMaps so saveNextImage can pair each arriving image with the lowest
     * pending id.
     */
    private final TreeMap<Integer, ImageSaver.ImageSaverBuilder> pendingRawSavers = new TreeMap<>();
    /**
     * Latest accepted fix; still captures and video use it only while it is under two hours old
     * and the "geotagging" preference is on.
     */
    private Location lastLocation;
    private LocationManager locationManager;
    private CameraManager cameraManager;
    /**
     * A {@link CameraManager.AvailabilityCallback} to listen for
     * when cameras are connected or disconnected.
     */
    private CameraManager.AvailabilityCallback cameraAvailabilityCallback
            = new CameraManager.AvailabilityCallback() {
        // Runs on the background thread for every camera reported available, including every
        // already available camera each time the callback is registered. The first report of an id
        // caches its characteristics; then, if the state is CAMERA_OPENING and the id is the
        // selected one, the readers and preview size are prepared and the device is opened.
        @Override
        public void onCameraAvailable(final String cameraId) {
            if (!characteristicsCache.containsKey(cameraId)) {
                try {
                    final CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                    characteristicsCache.put(cameraId, characteristics);
                    // Any lens that is not LENS_FACING_BACK, front or external, is logged as
                    // front.
                    boolean isBackCamera = characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK;
                    Log.d(TAG, "Added characteristics for camera " + cameraId + " " + (isBackCamera ? "(rear)" : "(front)") + " to hash map");
                    // A camera becomes selected if none is yet, and any rear camera replaces the
                    // selection, so among several rear cameras the last one first reported wins.
                    // Ids already cached never reach this line again.
                    if (CameraController.cameraId == null || isBackCamera) {
                        CameraController.cameraId = cameraId;
                    }
                } catch (final CameraAccessException e) {
                    throw new RuntimeException("Unable to evaluate available camera devices", e);
                }
            }

            // connect to the camera if it is the one selected for this controller
            if (captureState == CAMERA_OPENING && CameraController.cameraId.equals(cameraId)) {
                // Held while the readers are replaced, since saveNextImage and closeCamera read
                // them under the same lock.
                synchronized (sessionLock) {
                    final StreamConfigurationMap map = getCurrentCharacteristics().get(
                            CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

                    // Find the largest supported capture size for JPEG format
                    final Size largestJpeg = Collections.max(
                            Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)),
                            new CompareSizesByArea());

                    // Setup an image reader to receive JPEG data
                    if (jpegImageReader == null || jpegImageReader.acquire() == null) {
                        jpegImageReader = new RefCountedCloseable<>(ImageReader.newInstance(largestJpeg.getWidth(),
                                largestJpeg.getHeight(), ImageFormat.JPEG, /*maxImages*/ 10));
                    }
                    // Delivered on the background thread; each new image is matched to the lowest
                    // pending JPEG capture id.
                    jpegImageReader.get().setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                        @Override
                        public void onImageAvailable(final ImageReader reader) {
                            saveNextImage(pendingJpegSavers, jpegImageReader);
                        }
                    }, backgroundHandler);

                    // The RAW reader is created whenever the camera supports RAW, even with the
                    // "raw" preference off, so that configureCaptureSession can always add its
                    // surface.
                    if (supportsRaw()) {
                        final Size largestRaw = Collections.max(Arrays.asList(map.getOutputSizes(ImageFormat.RAW_SENSOR)), new CompareSizesByArea());

                        // Setup an image reader to receive RAW data
                        if (rawImageReader == null || rawImageReader.acquire() == null) {
                            rawImageReader = new RefCountedCloseable<>(ImageReader.newInstance(largestRaw.getWidth(),
                                    largestRaw.getHeight(), ImageFormat.RAW_SENSOR, /*maxImages*/ 10));
                        }
                        rawImageReader.get().setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                            @Override
                            public void onImageAvailable(final ImageReader reader) {
                                saveNextImage(pendingRawSavers, rawImageReader);
                            }
                        }, backgroundHandler);
                    }

                    // In video mode the preview follows the recorder size; no size from
                    // chooseVideoSize's list ends the connection with a RuntimeException.
                    if (videoMode) {
                        videoSize = chooseVideoSize();
                        if (videoSize == null) {
                            throw new RuntimeException("Unable to find suitable video size");
                        }
                    }

                    // The preview must have the aspect ratio of the video or of the JPEG capture
                    final Rational aspectRatio = new Rational(videoMode ? videoSize.getWidth() : largestJpeg.getWidth(),
                            videoMode ? videoSize.getHeight() : largestJpeg.getHeight());

                    // Get device display size
                    final Point displaySize = new Point();
                    ((Activity) appContext).getWindowManager().getDefaultDisplay().getRealSize(displaySize);

                    // Sort the preview sizes with the same aspect ratio by whether they are at least
                    // as high as the display or lower
                    final List<Size> withBiggerEqualNativeResolution = new ArrayList<>();
                    final List<Size> withSmallerThanNativeResolution = new ArrayList<>();
                    for (final Size size : map.getOutputSizes(SurfaceTexture.class)) {
                        // This is an exact float comparison, so a size passes only when its width
                        // equals its height times the ratio at float precision.
                        if (size.getWidth() == size.getHeight() * aspectRatio.floatValue()) {
                            if (size.getHeight() >= displaySize.y) {
                                withBiggerEqualNativeResolution.add(size);
                            } else {
                                withSmallerThanNativeResolution.add(size);
                            }
                        }
                    }
                    // If there are sizes at least as high as the display, select the smallest of them
                    if (withBiggerEqualNativeResolution.size() > 0) {
                        previewSize = Collections.min(withBiggerEqualNativeResolution, new CompareSizesByArea());
                    }
                    // Otherwise select the biggest of the lower ones
                    else if (withSmallerThanNativeResolution.size() > 0) {
                        previewSize = Collections.max(withSmallerThanNativeResolution, new CompareSizesByArea());
                    }
                    // Fallback to the first size available
                    else {
                        Log.w(TAG, "Unable to find suitable preview size, using largest one");
                        // Neither list got a size, so the first entry the map lists is used,
                        // whatever its ratio.
                        previewSize = map.getOutputSizes(SurfaceTexture.class)[0];
                    }
                }

                // Open the camera resource
                try {
                    // Waits at most 5 s for the open/close permit. The permit stays taken until
                    // onOpened, or onDisconnected or onError while still opening, or the
                    // refused-open catch below gives it back, so closeCamera cannot run between
                    // openCamera and the device callback.
                    if (!cameraOpenLock.tryAcquire(5000, TimeUnit.MILLISECONDS)) {
                        eventListener.onConnectionError(new ShootException("Time out trying to acquire camera "
                                + "connection semaphore permit for camera " + CameraController.cameraId));
                    } else {
                        cameraManager.openCamera(CameraController.cameraId, new CameraDevice.StateCallback() {
                            @Override
                            public void onOpened(final CameraDevice camera) {
                                // This method is called when the camera is opened
                                cameraOpenLock.release();
                                // The permit is given back first so that a later closeCamera can
                                // take it; CAMERA_OPENED is what configureCaptureSession requires.
                                cameraDevice = camera;
                                captureState = CAMERA_OPENED;
                                Log.e(TAG, "Opened camera " + cameraDevice.getId());

                                // The buffer size must be set before the Surface is made from the
                                // texture, so the preview stream gets previewSize.
                                if (previewSize != null) {
                                    Log.d(TAG, "Setting default preview buffer size to " + previewSize);
                                    surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
                                    previewSurface = new Surface(surfaceTexture);
                                } else {
                                    Log.w(TAG, "Unable to prepare preview surface as preview size is null");
                                }
                                configureCaptureSession();
                            }

                            @Override
                            public void onDisconnected(CameraDevice camera) {
                                // This method is called when a camera device has been disconnected from the application's process space
                                // onOpened gave the permit back already unless the camera was still opening.
                                if (CAMERA_OPENING == captureState) {
                                    cameraOpenLock.release();
                                }
                                // The device is closed and the reference cleared, but captureState
                                // is not changed here.
                                camera.close();
                                cameraDevice = null;
                                Log.e(TAG, "Camera " + CameraController.cameraId + " disconnected while opening connection to camera");
                            }

                            @Override
                            public void onError(CameraDevice camera, int error) {
                                // This method is called when the camera device encounters a fatal error
                                if (CAMERA_OPENING == captureState) {
                                    cameraOpenLock.release();
                                }
                                camera.close();
                                cameraDevice = null;

                                // The message carries the numeric code followed by a text for each
                                // StateCallback error constant.
                                String errorMessage = "Error opening connection to camera " + camera.getId() + " (error code " + error + "): ";
                                switch (error) {
                                    case CameraDevice.StateCallback.ERROR_CAMERA_IN_USE:
                                        errorMessage += "The camera device is in use already. This error can be produced when opening the camera fails.";
                                        break;
                                    case CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE:
                                        errorMessage += "The camera device could not be opened because there are " +
                                                "too many other open camera devices. The system-wide limit for number of open cameras " +
                                                "has been reached, and more camera devices cannot be opened until previous instances are " +
                                                "closed. This error can be produced when opening the camera fails.";
                                        break;
                                    case CameraDevice.StateCallback.ERROR_CAMERA_DISABLED:
                                        errorMessage += "The camera device could not be opened due to a device policy";
                                        break;
                                    case CameraDevice.StateCallback.ERROR_CAMERA_DEVICE:
                                        errorMessage += "The camera device has encountered a fatal error";
                                        break;
                                    case CameraDevice.StateCallback.ERROR_CAMERA_SERVICE:
                                        errorMessage += "The camera service has encountered a fatal error. The Android device may need to be shut down " +
                                                "and restarted to restore camera function, or there may be a persistent hardware problem. An attempt at recovery " +
                                                "may be possible by closing the CameraDevice and the CameraManager, and trying to acquire all resources again from scratch.";
                                        break;
                                    default:
                                        errorMessage += "Unknown error (no constants defined in CameraDevice.StateCallback)";
                                        break;
                                }
                                Log.e(TAG, errorMessage);
                            }
                        }, backgroundHandler);
                    }
                } catch (final CameraAccessException e) {
                    // No callback will run for a refused open, so the permit taken above goes back here.
                    cameraOpenLock.release();
                    Log.e(TAG, "Unable to open camera " + CameraController.cameraId + ". This happens if the camera " +
                            "is disabled by device policy, has been disconnected, or is " +
                            "being used by a higher-priority camera API client.");
                    e.printStackTrace();
                } catch (final InterruptedException e) {
                    // tryAcquire was interrupted, so no permit is held and none is given back.
                    eventListener.onConnectionError(new ShootException("Unable to open camera " + CameraController.cameraId, e));
                }
            }
        }

        // Nothing happens when a camera becomes unavailable; its cached characteristics stay.
        @Override
        public void onCameraUnavailable(final String cameraId) {
        }
    };

    /**
     * The fields from here to flashState hold the last values reported by preview results. Each is
     * null until first reported and changes only when a result carries a different value; the is*
     * queries, the flash helpers and createStillCaptureRequest read them.
     */
    private Integer afMode;
    private Integer afState;
    private Integer lensState;
    /**
     * Set by refreshAutoFocus and cleared once the lens reports stationary, which gives the
     * refresh duration in the log.
     */
    private Long afRefreshTime;
    /**
     * In diopters, as reported by the lens; setManualFocus and manual still captures reuse it to
     * hold the lens where auto focus left it.
     */
    private Float focusDistance;
    private Pair<Float,Float> lensFocusRange;
    private Integer aeMode;
    private Integer aeState;
    private Boolean aeLock;
    private Integer exposureCompensation;
    private Long exposureTime;
    private Float aperture;
    private Integer iso;
    private Integer awbMode;
    private Integer awbState;
    private Boolean awbLock;
    private Integer flashMode;
    private Integer flashState;
    /**
     * The last non-null color gains and transform; createStillCaptureRequest copies them into
     * still requests when auto white balance is not active.
     */
    private RggbChannelVector colorCorrectionGains;
    private ColorSpaceTransform colorCorrectionTransform;
    private Boolean blackLevelLock;
    /**
     * Flash mode for still requests. null means no FLASH_MODE is set on them, which is the state
     * enableFlashAuto selects; SINGLE, TORCH and OFF come from the other flash methods and from
     * triggerMetering.
     */
    private Integer requestedFlashMode;

    /**
     * {@code true} while focus should go back to manual once the lens is stationary again.
     */
    private static boolean manualFocusPending = false;

    /**
     * Start of the latest triggerMetering call, used only to log how long metering took.
     */
    private long meteringStartTime;

    /**
     * Static cache keyed by camera id, filled by the availability callback.
     * getCurrentCharacteristics returns null for an id not yet reported, so the static queries
     * that dereference it need the selected camera to be cached first.
     */
    private static Map<String, CameraCharacteristics> characteristicsCache = new HashMap<>();

    /**
     * The DCIM/Camera folder of external storage; the constructor creates it.
     */
    static final File captureDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/Camera");

    /**
     * Produces the yyyyMMdd_HHmmss part of IMG_ and VID_ names in the US locale, so digits do not
     * depend on the device language.
     */
    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);

    static float displayDensity;

    private final MediaActionSound mediaActionSound = new MediaActionSound();

    /**
     * Taken once when a burst starts, so every frame of the burst shares it as its base name and
     * gets a number from assignOutputFiles.
     */
    private String burstTimestamp;

    /**
     * Read for the "raw", "geotagging" and "lowprocessing" keys; the constructor loads the default
     * values first.
     */
    private SharedPreferences sharedPreferences;

    /**
     * Receives the results of the repeating preview request, tracks the camera state
     * and triggers scheduled captures.
     */
    private CameraCaptureSession.CaptureCallback previewCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureStarted(final CameraCaptureSession session, final CaptureRequest request, final long timestamp, long frameNumber) {
        }

        @Override
        public void onCaptureProgressed(final CameraCaptureSession session, final CaptureRequest request, final CaptureResult partialResult) {
        }

        // Called on the background thread for every preview frame. In the SCHEDULED states it
        // starts the deferred capture; in READY and the metering states it refreshes the cached 3A
        // values; in every other state, including the STARTED states and video recording, results
        // are ignored, so cached values stay unchanged during captures.
        @Override
        public void onCaptureCompleted(final CameraCaptureSession session, final CaptureRequest request, final TotalCaptureResult result) {
            // process the result, depending on the current state
            switch (captureState) {
                case TAKE_SINGLE_CAPTURE_SCHEDULED:
                    Log.i(TAG, "Triggering scheduled single capture");
                    // takePhoto only captures from READY, so the state is set back first; a
                    // ShootException is rethrown unchecked on the background thread.
                    captureState = READY;
                    try {
                        takePhoto();
                    } catch (ShootException e) {
                        throw new RuntimeException(e);
                    }
                    return;

                case TAKE_BURST_CAPTURE_SCHEDULED:
                    Log.i(TAG, "Triggering scheduled burst capture");
                    // startBurstCapture likewise only starts from READY.
                    captureState = READY;
                    startBurstCapture();
                    return;

                case READY:
                case AUTO_METERING_SCHEDULED:
                case TAKE_SINGLE_CAPTURE_AFTER_METERING:
                case TAKE_BURST_CAPTURE_AFTER_METERING: {
                    // get the different settings states to update the camera state
                    final Integer afModeResult = result.get(CaptureResult.CONTROL_AF_MODE);
                    // Each key below follows the same rule: null means the result lacks the key,
                    // equal means unchanged, and only a change is logged and stored.
                    if (afModeResult != null && !afModeResult.equals(afMode)) {
                        switch (afModeResult) {
                            case CaptureResult.CONTROL_AF_MODE_OFF:
                                Log.i(TAG, "AF mode: CONTROL_AF_MODE_OFF");
                                break;
                            case CaptureResult.CONTROL_AF_MODE_AUTO:
                                Log.i(TAG, "AF mode: CONTROL_AF_MODE_AUTO");
                                break;
                            case CaptureResult.CONTROL_AF_MODE_MACRO:
                                Log.i(TAG, "AF mode: CONTROL_AF_MODE_MACRO");
                                break;
                            case CaptureResult.CONTROL_AF_MODE_CONTINUOUS_VIDEO:
                                Log.i(TAG, "AF mode: CONTROL_AF_MODE_CONTINUOUS_VIDEO");
                                break;
                            case CaptureResult.CONTROL_AF_MODE_CONTINUOUS_PICTURE:
                                Log.i(TAG, "AF mode: CONTROL_AF_MODE_CONTINUOUS_PICTURE");
                                break;
                            case CaptureResult.CONTROL_AF_MODE_EDOF:
                                Log.i(TAG, "AF mode: CONTROL_AF_MODE_EDOF");
                                break;
                            default:
                                Log.w(TAG, "Unknown AF mode '" + afModeResult + "'");
                                break;
                        }
                        afMode = afModeResult;
                    }

                    final Integer lensStateResult = result.get(CaptureResult.LENS_STATE);
                    if (lensStateResult != null && !lensStateResult.equals(lensState)) {
                        switch (lensStateResult) {
                            case CaptureResult.LENS_STATE_MOVING:
                                break;
                            case CaptureResult.LENS_STATE_STATIONARY:
                                // Logs how long the lens took to settle after refreshAutoFocus.
                                if (afRefreshTime != null) {
                                    Log.d(TAG, "Lens state: LENS_STATE_STATIONARY ("
                                            + (SystemClock.elapsedRealtime() - afRefreshTime) + " ms after AF refresh)");
                                    afRefreshTime = null;
                                }
                                // after a focus refresh in manual mode, go back to manual focus
                                if (manualFocusPending) {
                                    manualFocusPending = false;
                                    setManualFocus();
                                    eventListener.onFocusReset();
                                }
                                break;
                            default:
                                Log.w(TAG, "Unknown Lens state '" + lensStateResult + "'");
                                break;
                        }
                        lensState = lensStateResult;
                    }

                    final Float focusDistanceResult = result.get(CaptureResult.LENS_FOCUS_DISTANCE);
                    // The listener hears of each change of focus distance, in diopters.
                    if (focusDistanceResult != null && !focusDistanceResult.equals(focusDistance)) {
                        focusDistance = focusDistanceResult;
                        eventListener.onFocusDistanceChanged(focusDistance);
                    }

                    final Pair<Float,Float> lensFocusRangeResult = result.get(CaptureResult.LENS_FOCUS_RANGE);
                    if (lensFocusRangeResult != null && !lensFocusRangeResult.equals(lensFocusRange)) {
                        lensFocusRange = lensFocusRangeResult;
                    }

                    final Integer afStateResult = result.get(CaptureResult.CONTROL_AF_STATE);
                    if (afStateResult != null && !afStateResult.equals(afState)) {
                        // Leaving either locked state, whether focused or not, first reports
                        // onAfUnlocked, then the new state is handled.
                        if (afState != null && (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState || CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState)) {
                            Log.d(TAG, "AF unlocked");
                            eventListener.onAfUnlocked();
                        }
                        switch (afStateResult) {
                            case CaptureResult.CONTROL_AF_STATE_INACTIVE:
                                break;
                            case CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN:
                            case CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED:
                            case CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED:
                                break;
                            case CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN:
                                break;
                            case CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED:
                                Log.d(TAG, "AF state: CONTROL_AF_STATE_FOCUSED_LOCKED");
                                eventListener.onAfLocked();
                                break;
                            case CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
                                Log.d(TAG, "AF state: CONTROL_AF_STATE_NOT_FOCUSED_LOCKED");
                                eventListener.onAfNotLocked();
                                break;
                            default:
                                Log.w(TAG, "Unknown AF state '" + afStateResult + "'");
                                break;
                        }
                        afState = afStateResult;
                    }

                    final Integer aeModeResult = result.get(CaptureResult.CONTROL_AE_MODE);
                    if (aeModeResult != null && !aeModeResult.equals(aeMode)) {
                        switch (aeModeResult) {
                            case CaptureResult.CONTROL_AE_MODE_OFF:
                                Log.i(TAG, "AE mode: CONTROL_AE_MODE_OFF");
                                // aeMode is still the previous value here, so the manual values
                                // are logged only when AE changes to OFF.
                                if (aeMode == null || aeMode != CaptureResult.CONTROL_AE_MODE_OFF) {
                                    // log manual exposure settings
                                    final Long exposureTimeResult = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                                    final Float apertureResult = result.get(CaptureResult.LENS_APERTURE);
                                    final Integer isoResult = result.get(CaptureResult.SENSOR_SENSITIVITY);
                                    Log.d(TAG, "Manual exposure: exposureTime=" + exposureTimeResult + ", aperture=" + apertureResult + ", iso=" + isoResult);
                                }
                                break;
                            case CaptureResult.CONTROL_AE_MODE_ON:
                                Log.i(TAG, "AE mode: CONTROL_AE_MODE_ON");
                                break;
                            case CaptureResult.CONTROL_AE_MODE_ON_AUTO_FLASH:
                                Log.i(TAG, "AE mode: CONTROL_AE_MODE_ON_AUTO_FLASH");
                                break;
                            case CaptureResult.CONTROL_AE_MODE_ON_ALWAYS_FLASH:
                                Log.i(TAG, "AE mode: CONTROL_AE_MODE_ON_ALWAYS_FLASH");
                                break;
                            case CaptureResult.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE:
                                Log.i(TAG, "AE mode: CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE");
                                break;
                            default:
                                Log.w(TAG, "Unknown AE mode '" + aeModeResult + "'");
                                break;
                        }
                        aeMode = aeModeResult;
                    }

                    final Boolean aeLockResult = result.get(CaptureResult.CONTROL_AE_LOCK);
                    if (aeLockResult != null && !aeLockResult.equals(aeLock)) {
                        // The first report also counts as a change, since aeLock starts null; a
                        // first result of false therefore calls onAeUnlocked.
                        if (aeLockResult) {
                            eventListener.onAeLocked();
                        } else {
                            Log.d(TAG, "AE unlocked");
                            eventListener.onAeUnlocked();
                        }
                        aeLock = aeLockResult;
                    }

                    // log when receiving exposure compensation result (taking exposure compensation steps into account)
                    final Integer exposureCompensationResult = result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
                    // The compensation is logged in EV from the camera's step. With step 1/3 and a
                    // value of 2, the Rational is (2 × 1)/3 and the log reads "+2/3 EV".
                    if (exposureCompensationResult != null && !exposureCompensationResult.equals(exposureCompensation)) {
                        final Rational compensationSteps = getCurrentCharacteristics().get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
                        Log.i(TAG, "AE exposure compensation: "
                                + (exposureCompensationResult > 0 ? "+" : "")
                                + new Rational(exposureCompensationResult * compensationSteps.getNumerator(), compensationSteps.getDenominator()) + " EV");
                        exposureCompensation = exposureCompensationResult;
                    }

                    final Long exposureTimeResult = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                    final Float apertureResult = result.get(CaptureResult.LENS_APERTURE);
                    final Integer isoResult = result.get(CaptureResult.SENSOR_SENSITIVITY);
                    // Unlike the other keys, these three are stored and sent on every result that
                    // carries any of them, not only on change, and a missing value overwrites the
                    // field with null.
                    if (exposureTimeResult != null || apertureResult != null || isoResult != null) {
                        exposureTime = exposureTimeResult;
                        aperture = apertureResult;
                        iso = isoResult;
                        eventListener.onExposureChanged(exposureTime, aperture, iso);
                    }

                    final Integer aeStateResult = result.get(CaptureResult.CONTROL_AE_STATE);
                    // Read by triggerMetering, which starts the AE precapture sequence when the
                    // state is FLASH_REQUIRED.
                    if (aeStateResult != null && !aeStateResult.equals(aeState)) {
                        switch (aeStateResult) {
                            case CaptureResult.CONTROL_AE_STATE_SEARCHING:
                            case CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED:
                            case CaptureResult.CONTROL_AE_STATE_INACTIVE:
                                break;
                            case CaptureResult.CONTROL_AE_STATE_PRECAPTURE:
                                Log.d(TAG, "AE state: CONTROL_AE_STATE_PRECAPTURE (transient)");
                                break;
                            case CaptureResult.CONTROL_AE_STATE_LOCKED:
                                Log.d(TAG, "AE state: CONTROL_AE_STATE_LOCKED");
                                break;
                            case CaptureResult.CONTROL_AE_STATE_CONVERGED:
                                break;
                            default:
                                Log.w(TAG, "Unknown AE state '" + aeStateResult + "'");
                                break;
                        }
                        aeState = aeStateResult;
                    }

                    final Integer awbModeResult = result.get(CaptureResult.CONTROL_AWB_MODE);
                    if (awbModeResult != null && !awbModeResult.equals(awbMode)) {
                        switch (awbModeResult) {
                            case CaptureResult.CONTROL_AWB_MODE_OFF:
                                Log.i(TAG, "AWB mode: CONTROL_AWB_MODE_OFF");
                                break;
                            case CaptureResult.CONTROL_AWB_MODE_AUTO:
                                Log.i(TAG, "AWB mode: CONTROL_AWB_MODE_AUTO");
                                break;
                            case CaptureResult.CONTROL_AWB_MODE_INCANDESCENT:
                                Log.i(TAG, "AWB mode: CONTROL_AWB_MODE_INCANDESCENT");
                                break;
                            case CaptureResult.CONTROL_AWB_MODE_FLUORESCENT:
                                Log.i(TAG, "AWB mode: CONTROL_AWB_MODE_FLUORESCENT");
                                break;
                            case CaptureResult.CONTROL_AWB_MODE_WARM_FLUORESCENT:
                                Log.i(TAG, "AWB mode: CONTROL_AWB_MODE_WARM_FLUORESCENT");
                                break;
                            case CaptureResult.CONTROL_AWB_MODE_DAYLIGHT:
                                Log.i(TAG, "AWB mode: CONTROL_AWB_MODE_DAYLIGHT");
                                break;
                            case CaptureResult.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT:
                                Log.i(TAG, "AWB mode: CONTROL_AWB_MODE_CLOUDY_DAYLIGHT");
                                break;
                            case CaptureResult.CONTROL_AWB_MODE_TWILIGHT:
                                Log.i(TAG, "AWB mode: CONTROL_AWB_MODE_TWILIGHT");
                                break;
                            case CaptureResult.CONTROL_AWB_MODE_SHADE:
                                Log.i(TAG, "AWB mode: CONTROL_AWB_MODE_SHADE");
                                break;
                            default:
                                Log.w(TAG, "Unknown AWB mode '" + awbModeResult + "'");
                                break;
                        }
                        awbMode = awbModeResult;
                    }

                    final Boolean awbLockResult = result.get(CaptureResult.CONTROL_AWB_LOCK);
                    if (awbLockResult != null && !awbLockResult.equals(awbLock)) {
                        if (!awbLockResult) {
                            Log.d(TAG, "AWB unlocked");
                        }
                        awbLock = awbLockResult;
                    }

                    // Gains and transform keep the last non-null value instead of being compared.
                    final RggbChannelVector colorCorrectionGainsResult = result.get(CaptureResult.COLOR_CORRECTION_GAINS);
                    if (colorCorrectionGainsResult != null) {
                        colorCorrectionGains = colorCorrectionGainsResult;
                    }
                    final ColorSpaceTransform colorCorrectionTransformResult = result.get(CaptureResult.COLOR_CORRECTION_TRANSFORM);
                    if (colorCorrectionTransformResult != null) {
                        colorCorrectionTransform = colorCorrectionTransformResult;
                    }

                    final Integer awbStateResult = result.get(CaptureResult.CONTROL_AWB_STATE);
                    // isAutoWhiteBalanceActive is based on this field, so white balance counts as
                    // active only after a non-INACTIVE state has been reported.
                    if (awbStateResult != null && !awbStateResult.equals(awbState)) {
                        switch (awbStateResult) {
                            case CaptureResult.CONTROL_AWB_STATE_INACTIVE:
                            case CaptureResult.CONTROL_AWB_STATE_SEARCHING:
                                break;
                            case CaptureResult.CONTROL_AWB_STATE_CONVERGED:
                                break;
                            case CaptureResult.CONTROL_AWB_STATE_LOCKED:
                                Log.d(TAG, "AWB state: CONTROL_AWB_STATE_LOCKED");
                                break;
                            default:
                                Log.w(TAG, "Unknown AWB state '" + awbStateResult + "'");
                                break;
                        }
                        awbState = awbStateResult;
                    }

                    final Integer flashModeResult = result.get(CaptureResult.FLASH_MODE);
                    if (flashModeResult != null && !flashModeResult.equals(flashMode)) {
                        switch (flashModeResult) {
                            case CaptureResult.FLASH_MODE_OFF:
                                Log.i(TAG, "Flash mode: FLASH_MODE_OFF");
                                break;
                            case CaptureResult.FLASH_MODE_SINGLE:
                                Log.i(TAG, "Flash mode: FLASH_MODE_SINGLE");
                                break;
                            case CaptureResult.FLASH_MODE_TORCH:
                                Log.i(TAG, "Flash mode: FLASH_MODE_TORCH");
                                break;
                            default:
                                Log.w(TAG, "Unknown flash mode '" + flashModeResult + "'");
                                break;
                        }
                        flashMode = flashModeResult;
                    }

                    final Integer flashStateResult = result.get(CaptureResult.FLASH_STATE);
                    if (flashStateResult != null && !flashStateResult.equals(flashState)) {
                        switch (flashStateResult) {
                            case CaptureResult.FLASH_STATE_UNAVAILABLE:
                            case CaptureResult.FLASH_STATE_CHARGING:
                            case CaptureResult.FLASH_STATE_READY:
                            case CaptureResult.FLASH_STATE_FIRED:
                            case CaptureResult.FLASH_STATE_PARTIAL:
                                break;
                            default:
                                Log.w(TAG, "Unknown flash state '" + flashStateResult + "'");
                                break;
                        }
                        flashState = flashStateResult;
                    }

                    final Boolean blackLevelLockResult = result.get(CaptureResult.BLACK_LEVEL_LOCK);
                    if (blackLevelLockResult != null && !blackLevelLockResult.equals(blackLevelLock)) {
                        Log.d(TAG, "Black level " + (blackLevelLockResult ? "locked" : "unlocked"));
                        blackLevelLock = blackLevelLockResult;
                    }
                    break;
                }
            }
        }

        // Failed preview frames are ignored; the repeating request keeps running.
        @Override
        public void onCaptureFailed(final CameraCaptureSession session, final CaptureRequest request, final CaptureFailure failure) {
        }

        @Override
        public void onCaptureSequenceCompleted(final CameraCaptureSession session, final int sequenceId, final long frameNumber) {
        }

        @Override
        public void onCaptureSequenceAborted(final CameraCaptureSession session, final int sequenceId) {
        }
    };

    /**
     * This listener is being called for capture progress events of the single captures
     * requested during a photo burst.
     */
    private CameraCaptureSession.CaptureCallback burstCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
            // Called once per burst frame, since each frame is its own capture request.
            eventListener.onPhotoBurstCaptureStarted();
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            // Taken before the saving work so the logged lag reflects the capture itself.
            final long currentTime = SystemClock.elapsedRealtime();
            if (request != null && result != null) {
                // The file must be set before the result: deliverCaptureResult may complete the
                // builder at once if the image already arrived, and build() needs the file.
                assignOutputFiles(request, true);
                deliverCaptureResult(request, result);
                Log.i(TAG, "New burst capture: " + describeCapture(result, lastCaptureRequestTime, currentTime));
            }
            eventListener.onPhotoBurstCaptureCompleted();

            // The next frame is only requested after this one completes, so a burst is a chain of
            // single captures with one in flight at a time. Once stopBurstCapture sets READY, the
            // chain ends here.
            if (CameraController.TAKE_BURST_CAPTURE_STARTED == captureState) {
                // Keep capturing as long as the burst has not been stopped
                backgroundHandler.post(burstCaptureRunnable);
            }
        }

        @Override
        public void onCaptureFailed(final CameraCaptureSession session, final CaptureRequest request, final CaptureFailure failure) {
            // A failed capture delivers no result, so its builders could never complete; left in
            // place, they would stay at the head of the TreeMaps and take the images of later
            // captures.
            final int captureId = (int) request.getTag();
            synchronized (sessionLock) {
                pendingJpegSavers.remove(captureId);
                pendingRawSavers.remove(captureId);
            }
            Log.e(TAG, "Failed to capture burst");
            eventListener.onPhotoBurstCaptureFailed();
        }

        @Override
        public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
            Log.d(TAG, "Burst photo capture aborted");
        }

        @Override
        public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
            Log.i(TAG, "onCaptureSequenceCompleted() New burst: " + frameNumber);
        }
    };

    /**
     * Runs on the background thread, posted by startBurstCapture and again after each completed
     * frame; it requests a single still frame with createStillCaptureRequest.
     */
    private Runnable burstCaptureRunnable = new Runnable() {
        @Override
        public void run() {
            // Updated per frame, so each burst frame logs its own capture lag.
            lastCaptureRequestTime = SystemClock.elapsedRealtime();

            if (captureSession != null) {
                synchronized (sessionLock) {
                    final CaptureRequest.Builder builder = createStillCaptureRequest();
                    // null once the camera device is gone: no frame to take
                    if (builder == null) {
                        return;
                    }
                    // The tag is the key of the pending builders; the callbacks read it back with
                    // request.getTag().
                    builder.setTag(requestCounter.getAndIncrement());
                    final CaptureRequest request = builder.build();
                    final CameraCharacteristics characteristics = getCurrentCharacteristics();
                    final ImageSaver.ImageSaverBuilder jpegBuilder = new ImageSaver.ImageSaverBuilder(appContext)
                            .withCharacteristics(characteristics);
                    // A RAW builder is added only under the same condition
                    // createStillCaptureRequest uses to add the RAW target, so each pending
                    // builder expects exactly one image.
                    pendingJpegSavers.put((int) request.getTag(), jpegBuilder);

                    if (supportsRaw() && sharedPreferences.getBoolean("raw", false)) {
                        final ImageSaver.ImageSaverBuilder rawBuilder = new ImageSaver.ImageSaverBuilder(appContext)
                                .withCharacteristics(characteristics);
                        pendingRawSavers.put((int) request.getTag(), rawBuilder);
                    }

                    try {
                        // A refused request is reported as a connection error and the chain stops,
                        // since burstCaptureCallback never runs for it.
                        captureSession.capture(request, burstCaptureCallback, backgroundHandler);
                    } catch (CameraAccessException | IllegalStateException e) {
                        eventListener.onConnectionError(new ShootException("Failed to request burst capture", e));
                    }
                }
            } else {
                // Reached when the session was closed while the runnable was queued.
                eventListener.onConnectionError(new ShootException("Failed to request burst capture: camera capture session suddenly null"));
            }
        }
    };

    /**
     * Attached to the final lock request of a metering sequence from triggerMetering.
     */
    private CameraCaptureSession.CaptureCallback meteringCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        }

        @Override
        public void onCaptureFailed(final CameraCaptureSession session, final CaptureRequest request, final CaptureFailure failure) {
            Log.w(TAG, "Auto metering failed");
        }

        @Override
        public void onCaptureSequenceAborted(final CameraCaptureSession session, final int sequenceId) {
            // Aborting returns to READY, which also drops a photo or burst that was waiting for
            // metering to finish.
            captureState = READY;
            Log.w(TAG, "Auto metering sequence aborted after " + (SystemClock.elapsedRealtime() - meteringStartTime) + " ms");
        }

        @Override
        public void onCaptureSequenceCompleted(final CameraCaptureSession session, final int sequenceId, final long frameNumber) {
            // A waiting capture becomes SCHEDULED and is started by the next preview result; plain
            // metering returns to READY. In any other state, such as READY after a simple lock,
            // nothing changes.
            switch (captureState) {
                case TAKE_SINGLE_CAPTURE_AFTER_METERING:
                    captureState = TAKE_SINGLE_CAPTURE_SCHEDULED;
                    break;
                case TAKE_BURST_CAPTURE_AFTER_METERING:
                    captureState = TAKE_BURST_CAPTURE_SCHEDULED;
                    break;
                case AUTO_METERING_SCHEDULED:
                    captureState = READY;
            }
            Log.d(TAG, "Auto metering completed in " + (SystemClock.elapsedRealtime() - meteringStartTime) + " ms");
        }
    };

    private CameraCaptureSession.CaptureCallback singleCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
            // Runs on the background thread when the sensor starts the frame, before any image or
            // result.
            eventListener.onCaptureStarted();
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            final long currentTime = SystemClock.elapsedRealtime();
            // READY is restored here, which lets the next takePhoto through.
            if (request != null && result != null) {
                assignOutputFiles(request, false);
                deliverCaptureResult(request, result);
                captureState = READY;
                Log.i(TAG, "New capture: " + describeCapture(result, lastCaptureRequestTime, currentTime));
            }
            eventListener.onCaptureCompleted();
        }

        @Override
        public void onCaptureFailed(final CameraCaptureSession session, final CaptureRequest request, final CaptureFailure failure) {
            // The builders are dropped for the same reason as in the burst failure path: they
            // would otherwise take the next capture's images.
            final int captureId = (int) request.getTag();
            synchronized (sessionLock) {
                pendingJpegSavers.remove(captureId);
                pendingRawSavers.remove(captureId);
            }
            captureState = READY;
            Log.e(TAG, "Failed to capture photo");
            eventListener.onCaptureFailed();
        }

        // The aborted sequence is reported as a failed capture after the flash is switched off
        // again.
        @Override
        public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
            captureState = READY;
            Log.w(TAG, "Photo capture aborted");
            resetFlash();
            eventListener.onCaptureFailed();
        }

        @Override
        public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
            // After each photo a one-shot flash-off request follows, unless the torch is on.
            resetFlash();
        }
    };




    /**
     * Stores the context and display density in static fields, seeds lastLocation, starts the
     * background thread and registers the availability callback, which begins filling the
     * characteristics cache. A device without the camera service ends in ShootException.
     */
    public CameraController(final Context context) throws ShootException {
        appContext = context;

        displayDensity = context.getResources().getDisplayMetrics().density;

        // setup location manager
        locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        // The GPS fix is taken as is; the network fix then goes through the listener's rule, so it
        // replaces a GPS fix only if there is none or the network fix is more than 5 minutes
        // newer.
        lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        locationListener.onLocationChanged(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));

        cameraManager = (CameraManager) appContext.getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager != null) {
            // The thread must exist first, because the availability callback and location updates
            // are delivered on backgroundHandler.
            startBackgroundThread();
            // Registering makes the camera manager report the available cameras right away, so the
            // cache fills before open() is called.
            cameraManager.registerAvailabilityCallback(cameraAvailabilityCallback, backgroundHandler);

            // Initialize shared preferences with default values without resetting values already set.
            PreferenceManager.setDefaultValues(appContext, R.xml.pref_user_interface, false);
            PreferenceManager.setDefaultValues(appContext, R.xml.pref_camera_operation, false);
            PreferenceManager.setDefaultValues(appContext, R.xml.pref_extras, false);
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);

            // prepare the directory where we save files
            captureDirectory.mkdirs();
        } else {
            throw new ShootException("This device does not support Camera2 API");
        }
    }

    /**
     * Unboxes the Integer from the characteristics, so the current camera must be cached.
     */
    public static int getMaxAeRegions() {
        return getCurrentCharacteristics().get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
    }

    /**
     * This range and the two sensitivity values below are null unless the camera lists
     * MANUAL_SENSOR.
     */
    public static Range<Long> getExposureTimeRange() {
        if (supportsManualSensor()) {
            return getCurrentCharacteristics().get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
        }
        return null;
    }

    public static Range<Integer> getSensitivityRange() {
        if (supportsManualSensor()) {
            return getCurrentCharacteristics().get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
        }
        return null;
    }

    public static Integer getMaxAnalogSensitivity() {
        if (supportsManualSensor()) {
            return getCurrentCharacteristics().get(CameraCharacteristics.SENSOR_MAX_ANALOG_SENSITIVITY);
        }
        return null;
    }

    /**
     * True when the range holds more than one value; for example [0, 0] gives false and [-12, 12]
     * gives true.
     */
    public static boolean hasExposureCompensation() {
        final Range<Integer> range = getExposureCompensationRange();
        return !range.getLower().equals(range.getUpper());
    }

    public static Range<Integer> getExposureCompensationRange() {
        return getCurrentCharacteristics().get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
    }

    public static Rational getExposureCompensationStep() {
        return getCurrentCharacteristics().get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
    }

    public static boolean hasFlash() {
        // Unboxes FLASH_INFO_AVAILABLE; callers need the current camera cached.
        return getCurrentCharacteristics().get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
    }

    public static boolean supportsFlash() {
        // The torch is gated on this: a flash plus the MANUAL_SENSOR capability.
        return hasFlash() && supportsManualSensor();
    }

    public static String getCameraId() {
        return cameraId;
    }

    /**
     * Builds a log line from a result. Exposures under 500000000 ns (0.5 s) print as 1/N s, so
     * 10000000 ns gives "1/100s" and 2000000000 ns gives "2.0s". Lag is completion time minus
     * request time minus exposure in whole ms: request 1000, completion 1150, exposure 20 ms gives
     * 130 ms. Focus distance turns diopters into metres, 2.0 into 0.5m and 3.0 into 0.333m, with 0
     * shown as ∞.
     */
    static String describeCapture(final CaptureResult result, final long requestTime, final long captureTime) {
        String summary = "";
        final Long exposureTime = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
        summary += (exposureTime != null ? (exposureTime < 500000000f ? "1/" + Math.round(1000000000f / exposureTime) + "s " : exposureTime / 1000000000f + "s ") : "");
        final Float aperture = result.get(CaptureResult.LENS_APERTURE);
        summary += (aperture != null ? "\u0192/" + aperture + " " : "");
        final Integer iso = result.get(CaptureResult.SENSOR_SENSITIVITY);
        summary += (iso != null ? "@ ISO " + iso + " " : "");
        summary += "(";
        // A request time of 0, for example before any capture was asked for, prints "unknown
        // capture lag".
        summary += (requestTime > 0 && captureTime > 0 ? "capture lag " + (captureTime - requestTime - (exposureTime != null ? exposureTime / 1000000 : 0)) + " ms" : "unknown capture lag");
        summary +=", focal length " + result.get(CaptureResult.LENS_FOCAL_LENGTH)
                + "mm";
        String suffix = "";
        // The calibration of the current camera is appended to the focus distance as a bracketed
        // word.
        final Integer focusDistanceCalibration = getCurrentCharacteristics().get(CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION);
        if (focusDistanceCalibration != null) {
            switch (focusDistanceCalibration) {
                case CameraMetadata.LENS_INFO_FOCUS_DISTANCE_CALIBRATION_UNCALIBRATED:
                    suffix = " [uncalibrated]";
                    break;
                case CameraMetadata.LENS_INFO_FOCUS_DISTANCE_CALIBRATION_APPROXIMATE:
                    suffix = " [approximate]";
                    break;
                case CameraMetadata.LENS_INFO_FOCUS_DISTANCE_CALIBRATION_CALIBRATED:
                    suffix = " [calibrated]";
                    break;
            }
        }
        final Float focusDistance = result.get(CaptureResult.LENS_FOCUS_DISTANCE);
        summary +=  (focusDistance != null ? ", focus distance " + (focusDistance == 0 ? "\u221e" : (Math.round(1000f / focusDistance) / 1000f) + "m")
                + suffix : "");
        return summary + ", orientation " + result.get(CaptureResult.JPEG_ORIENTATION) + " degrees)";
    }

    /**
     * build() returns null until image, file, result, characteristics and reader are all present.
     * deliverCaptureResult and saveNextImage both call this under sessionLock, so whichever adds
     * the last part removes the entry and runs the saver on the AsyncTask pool; the other later
     * finds no entry for that id.
     */
    private static void dispatchImageSaver(final int captureId, final ImageSaver.ImageSaverBuilder builder, final TreeMap<Integer, ImageSaver.ImageSaverBuilder> pendingSavers) {
        if (builder != null) {
            // If we are done with this capture, remove it from the pendingMap and start ImageSaver.
            final ImageSaver saver = builder.build();
            if (saver != null) {
                pendingSavers.remove(captureId);
                AsyncTask.THREAD_POOL_EXECUTOR.execute(saver);
            }
        }
    }

    /**
     * Sets one region for each 3A routine the camera lets meter regions for; routines with a
     * maximum of 0 get no key. A null area becomes a zero-sized rectangle with weight DONT_CARE.
     */
    static void setMeteringRegions(final CaptureRequest.Builder requestBuilder, MeteringRectangle focalArea, MeteringRectangle aeArea, MeteringRectangle awbArea) {
        final MeteringRectangle emptyRegion = new MeteringRectangle(0, 0, 0, 0, MeteringRectangle.METERING_WEIGHT_DONT_CARE);
        if (getCurrentCharacteristics().get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) > 0) {
            requestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{ focalArea != null ? focalArea : emptyRegion });
        }
        if (getCurrentCharacteristics().get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE) > 0) {
            requestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[]{ aeArea != null ? aeArea : emptyRegion });
        }
        if (getCurrentCharacteristics().get(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB) > 0) {
            requestBuilder.set(CaptureRequest.CONTROL_AWB_REGIONS, new MeteringRectangle[]{ awbArea != null ? awbArea : emptyRegion });
        }
    }

    private void deliverCaptureResult(final CaptureRequest request, final CaptureResult result) {
        // Add the capture result to the pending jpeg/raw save builders of this request and start
        // saving as soon as a builder is complete.
        final int captureId = (int) request.getTag();
        synchronized (sessionLock) {
            final ImageSaver.ImageSaverBuilder jpegBuilder = pendingJpegSavers.get(captureId);
            if (jpegBuilder != null) {
                jpegBuilder.withResult(result);
                dispatchImageSaver(captureId, jpegBuilder, pendingJpegSavers);
            }

            // Present only when RAW was enabled for this capture.
            final ImageSaver.ImageSaverBuilder rawBuilder = pendingRawSavers.get(captureId);
            if (rawBuilder != null) {
                rawBuilder.withResult(result);
                dispatchImageSaver(captureId, rawBuilder, pendingRawSavers);
            }
        }
    }

    /**
     * Names the output files of one completed capture and attaches them to its pending builders.
     * Both the .jpg and the .dng name are reserved even when no RAW file is saved, so the numbers
     * of the two stay in step.
     */
    private void assignOutputFiles(final CaptureRequest request, final boolean useBurst) {
        final String timestamp = timestampFormat.format(new Date());
        File captureFile = new File(captureDirectory, "IMG_" + (useBurst ? burstTimestamp + "_1" : timestamp) + ".jpg");
        File rawFile = new File(captureDirectory, "IMG_" + (useBurst ? burstTimestamp + "_1" : timestamp) + ".dng");

        // if there is already a file with this name, add version
        if (savedFileNames.contains(captureFile.getName()) || captureFile.exists()
                || savedFileNames.contains(rawFile.getName()) || rawFile.exists()) {
            // Tries _1 to _1000 and keeps the last candidate if all are taken. Example: burst
            // frames share base B, so frame one gets IMG_B_1; frame two finds IMG_B_1 taken, skips
            // i = 1 and gets IMG_B_2. Two single photos in the same second give IMG_T.jpg and then
            // IMG_T_1.jpg.
            for (int i = 1; i <= 1000; i++) {
                captureFile = new File(captureDirectory, "IMG_" + (useBurst ? burstTimestamp : timestamp) + "_" + i + ".jpg");
                rawFile = new File(captureDirectory, "IMG_" + (useBurst ? burstTimestamp : timestamp) + "_" + i + ".dng");
                if (!savedFileNames.contains(captureFile.getName()) && !captureFile.exists()
                        && !savedFileNames.contains(rawFile.getName()) && !rawFile.exists()) {
                    break;
                }
            }
        }

        // add the file names so we can skip them later on
        savedFileNames.add(captureFile.getName());
        savedFileNames.add(rawFile.getName());

        // The request tag identifies the pending save builders of this capture.
        final int captureId = (int) request.getTag();
        ImageSaver.ImageSaverBuilder jpegBuilder;
        ImageSaver.ImageSaverBuilder rawBuilder;
        // Only the lookup needs the lock; the builder methods are synchronized themselves.
        synchronized (sessionLock) {
            jpegBuilder = pendingJpegSavers.get(captureId);
            rawBuilder = pendingRawSavers.get(captureId);
        }
        if (jpegBuilder != null) {
            jpegBuilder.withFile(captureFile);
        }
        if (rawBuilder != null) {
            rawBuilder.withFile(rawFile);
        }
    }

    /**
     * Pairs the newest available image of a reader with the lowest pending capture id, which
     * relies on images arriving in request order. Each paired image takes a reader reference that
     * ImageSaver.run gives back after writing, so the reader stays open until the saver is done.
     * With nothing pending, no image is taken from the reader here.
     */
    private void saveNextImage(final TreeMap<Integer, ImageSaver.ImageSaverBuilder> pendingSavers,
                               final RefCountedCloseable<ImageReader> reader) {
        synchronized(sessionLock) {
            // Note that TreeMap sorts all entries based on the natural ordering of the keys,
            // so we can assume firstEntry contains the next request in sequence.
            if (pendingSavers.size() > 0) {
                final Map.Entry<Integer, ImageSaver.ImageSaverBuilder> entry = pendingSavers.firstEntry();
                final ImageSaver.ImageSaverBuilder builder = entry.getValue();
                // acquire() returns null once the reader wrapper was fully closed by closeCamera,
                // which sends this capture to the else branch below.
                if (reader != null && reader.acquire() != null) {
                    Image image;
                    try {
                        image = reader.get().acquireNextImage();
                    } catch (final IllegalStateException e) {
                        // acquireNextImage throws once maxImages (10) images are held by savers
                        // not yet finished; the capture that should have received this image is
                        // dropped.
                        Log.e(TAG, "Too many images queued for saving, dropping image for request: " + entry.getKey());
                        pendingSavers.remove(entry.getKey());
                        return;
                    }

                    // With the image and reader added, the builder may now be complete if its
                    // result and file arrived first.
                    builder.withImageReader(reader).withImage(image);

                    dispatchImageSaver(entry.getKey(), builder, pendingSavers);
                } else {
                    Log.e(TAG, "Paused the activity before we could save the image," + " ImageReader already closed.");
                    pendingSavers.remove(entry.getKey());
                }
            }
        }
    }

    /**
     * Only the listed int[] keys are accepted; any other key logs a warning and returns false. A
     * listed key returns true when the current camera lists the mode, and false, with a debug log,
     * when the key or the mode is absent.
     */
    private static boolean isModeAvailable(final CameraCharacteristics.Key<int[]> key, final int mode) {
        if (key != null
                && (key.equals(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)
                || key.equals(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES)
                || key.equals(CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES)
                || key.equals(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES)
                || key.equals(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES)
                || key.equals(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES)
                || key.equals(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES)
                || key.equals(CameraCharacteristics.COLOR_CORRECTION_AVAILABLE_ABERRATION_MODES)
                || key.equals(CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES)
                || key.equals(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES)
                || key.equals(CameraCharacteristics.HOT_PIXEL_AVAILABLE_HOT_PIXEL_MODES)
                || key.equals(CameraCharacteristics.TONEMAP_AVAILABLE_TONE_MAP_MODES))) {
            final int[] availableModes = getCurrentCharacteristics().get(key);
            if (availableModes != null) {
                for (final int availableMode : availableModes) {
                    if (mode == availableMode) {
                        return true;
                    }
                }
            }
            Log.d(TAG, "Current camera does not have " + (availableModes == null ? "any '" + key + "' modes defined" : "'" + key + "' mode " + mode));
        } else {
            Log.w(TAG, "Unable to verify that current camera has mode " + mode + " of unknown key '" + key + "'");
        }
        return false;
    }

    /**
     * Returns VID_<timestamp>.mp4, or the first free _1 to _1000 variant; unlike assignOutputFiles
     * it only checks the disk.
     */
    private static File createVideoFile() {
        final String timestamp = timestampFormat.format(new Date());
        File videoFile = new File(captureDirectory, "VID_" + timestamp + ".mp4");
        // if there is already a file with this name, add version
        if (videoFile.exists()) {
            for (int i = 1; i <= 1000; i++) {
                videoFile = new File(captureDirectory, "VID_" + timestamp + "_" + i + ".mp4");
                if (!videoFile.exists()) {
                    break;
                }
            }
        }
        return videoFile;
    }

    /**
     * Builds the repeating preview request. onConfigured sets READY before calling this, which the
     * isConnected check needs. Video mode uses the RECORD template and also targets the recorder
     * surface that configureCaptureSession prepared; photo mode sets automatic 3A, empty metering
     * regions and fast or off processing.
     */
    private CaptureRequest.Builder createPreviewRequest() {
        if (isConnected() && cameraDevice != null) {
            final CaptureRequest.Builder builder;
            try {
                builder = cameraDevice.createCaptureRequest(videoMode ? CameraDevice.TEMPLATE_RECORD : CameraDevice.TEMPLATE_PREVIEW);
            } catch (final CameraAccessException | IllegalStateException e) {
                eventListener.onConnectionError(new ShootException("Unable to create preview capture request", e));
                return null;
            }

            if (builder != null) {
                builder.addTarget(previewSurface);

                if (videoMode) {
                    builder.addTarget(mediaRecorder.getSurface());

                    // Video AF order: continuous video, continuous picture, auto, off; the first
                    // the camera lists wins.
                    if (isModeAvailable(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)) {
                        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                    } else if (isModeAvailable(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)) {
                        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                    } else if (isModeAvailable(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, CaptureRequest.CONTROL_AF_MODE_AUTO)) {
                        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                    } else if (isModeAvailable(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, CaptureRequest.CONTROL_AF_MODE_OFF)) {
                        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
                    } else {
                        Log.w(TAG, "Unable to find appropriate AF mode for preview capture request");
                    }
                } else {
                    if (isModeAvailable(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)) {
                        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                    } else if (isModeAvailable(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, CaptureRequest.CONTROL_AF_MODE_AUTO)) {
                        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                    } else if (isModeAvailable(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, CaptureRequest.CONTROL_AF_MODE_OFF)) {
                        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
                    } else {
                        Log.w(TAG, "Unable to find appropriate AF mode for preview capture request");
                    }
                    // Auto flash is preferred for the preview so AE can report FLASH_REQUIRED,
                    // which triggerMetering acts on.
                    builder.set(CaptureRequest.CONTROL_AE_MODE, isModeAvailable(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH)
                            ? CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH : CaptureRequest.CONTROL_AE_MODE_ON);
                    builder.set(CaptureRequest.CONTROL_AWB_MODE, CameraCharacteristics.CONTROL_AWB_MODE_AUTO);
                    // Null areas become the empty region for each routine with metering regions.
                    CameraController.setMeteringRegions(builder, null, null, null);
                    // Preview frames use the fast or off settings; createStillCaptureRequest
                    // chooses its own processing modes.
                    if (isModeAvailable(CameraCharacteristics.HOT_PIXEL_AVAILABLE_HOT_PIXEL_MODES, CaptureRequest.HOT_PIXEL_MODE_FAST)) {
                        builder.set(CaptureRequest.HOT_PIXEL_MODE, CaptureRequest.HOT_PIXEL_MODE_FAST);
                    }
                    if (isModeAvailable(CameraCharacteristics.TONEMAP_AVAILABLE_TONE_MAP_MODES, CaptureRequest.TONEMAP_MODE_FAST)) {
                        builder.set(CaptureRequest.TONEMAP_MODE, CaptureRequest.TONEMAP_MODE_FAST);
                    }
                    if (isModeAvailable(CameraCharacteristics.COLOR_CORRECTION_AVAILABLE_ABERRATION_MODES, CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE_OFF)) {
                        builder.set(CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE, CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE_OFF);
                    }
                    if (isModeAvailable(CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES, CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_AUTO)) {
                        builder.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE, CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_AUTO);
                    }
                    if (isModeAvailable(CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES, CaptureRequest.EDGE_MODE_OFF)) {
                        builder.set(CaptureRequest.EDGE_MODE, CaptureRequest.EDGE_MODE_OFF);
                    }
                    if (isModeAvailable(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES, CaptureRequest.NOISE_REDUCTION_MODE_OFF)) {
                        builder.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_OFF);
                    }

                    // SHADING_MODE is only set when the camera lists MANUAL_POST_PROCESSING.
                    if (supportsManualPostProcessing()) {
                        builder.set(CaptureRequest.SHADING_MODE, CaptureRequest.SHADING_MODE_FAST);
                    }
                }
            } else {
                eventListener.onConnectionError(new ShootException("Unable to create preview capture request: create capture request returned null"));
            }
            return builder;
        }
        Log.w(TAG, "Ignoring request to create new preview capture request");
        return null;
    }

    /**
     * @return new capture request builder with all the parameters (e.g. ISO, exposure time) set according
     * to either the values set by user or previously obtained in the preview mode.
     */
    private CaptureRequest.Builder createStillCaptureRequest() {
        if (isConnected() && cameraDevice != null) {
            final CaptureRequest.Builder builder;
            try {
                builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            } catch (final CameraAccessException | IllegalStateException e) {
                eventListener.onConnectionError(new ShootException("Unable to create single photo capture request"));
                return null;
            }

            if (builder != null) {
                // Every still request targets the JPEG reader; the RAW target is added under the
                // same condition that creates the RAW builders in takePhoto and
                // burstCaptureRunnable.
                builder.addTarget(jpegImageReader.get().getSurface());
                if (supportsRaw() && sharedPreferences.getBoolean("raw", false)) {
                    builder.addTarget(rawImageReader.get().getSurface());
                }

                // The 3A choices below copy the preview request; without one the template defaults
                // stay.
                if (requestBuilder != null) {
                    // use the latest focus distance if focus is manual
                    if (supportsManualFocus() && !isAutoFocusActive() && focusDistance != null) {
                        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
                        builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, focusDistance);
                    } else {
                        builder.set(CaptureRequest.CONTROL_AF_MODE, requestBuilder.get(CaptureRequest.CONTROL_AF_MODE));
                    }

                    // use the latest exposure values if exposure is manual
                    if (supportsManualSensor() && !isAutoExposureActive() && exposureTime != null && iso != null) {
                        builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
                        builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, exposureTime);
                        builder.set(CaptureRequest.SENSOR_SENSITIVITY, iso);
                    } else {
                        builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                        builder.set(CaptureRequest.CONTROL_AE_LOCK, requestBuilder.get(CaptureRequest.CONTROL_AE_LOCK));
                    }

                    // use the latest color correction gains and transform unless auto white balance is active
                    if (supportsManualPostProcessing() && !isAutoWhiteBalanceActive() && colorCorrectionGains != null && colorCorrectionTransform != null) {
                        builder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_OFF);
                        builder.set(CaptureRequest.COLOR_CORRECTION_MODE, CaptureRequest.COLOR_CORRECTION_MODE_TRANSFORM_MATRIX);
                        builder.set(CaptureRequest.COLOR_CORRECTION_GAINS, colorCorrectionGains);
                        builder.set(CaptureRequest.COLOR_CORRECTION_TRANSFORM, colorCorrectionTransform);
                    } else {
                        builder.set(CaptureRequest.CONTROL_AWB_MODE, requestBuilder.get(CaptureRequest.CONTROL_AWB_MODE));
                        builder.set(CaptureRequest.CONTROL_AWB_LOCK, requestBuilder.get(CaptureRequest.CONTROL_AWB_LOCK));
                    }

                    // apply manual flash setting
                    if (requestedFlashMode != null) {
                        // null leaves FLASH_MODE at the template default.
                        builder.set(CaptureRequest.FLASH_MODE, requestedFlashMode);
                    }
                    if (requestedFlashMode == null) {
                        Log.w(TAG, "Flash capture mode is null!");
                    }
                }

                // Fast processing is used only during a burst and only when the camera lacks
                // READ_SENSOR_SETTINGS; every other capture uses the high quality modes.
                boolean useFastProcessing = false;
                if (TAKE_BURST_CAPTURE_STARTED == captureState) {
                    useFastProcessing = true;
                    for (final int capability : getCurrentCharacteristics().get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)) {
                        if (CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_READ_SENSOR_SETTINGS == capability) {
                            useFastProcessing = false;
                            break;
                        }
                    }
                }
                if (useFastProcessing) {
                    if (isModeAvailable(CameraCharacteristics.HOT_PIXEL_AVAILABLE_HOT_PIXEL_MODES, CaptureRequest.HOT_PIXEL_MODE_FAST)) {
                        builder.set(CaptureRequest.HOT_PIXEL_MODE, CaptureRequest.HOT_PIXEL_MODE_FAST);
                    }
                    if (isModeAvailable(CameraCharacteristics.TONEMAP_AVAILABLE_TONE_MAP_MODES, CaptureRequest.TONEMAP_MODE_FAST)) {
                        builder.set(CaptureRequest.TONEMAP_MODE, CaptureRequest.TONEMAP_MODE_FAST);
                    }
                    if (isModeAvailable(CameraCharacteristics.COLOR_CORRECTION_AVAILABLE_ABERRATION_MODES, CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE_FAST)) {
                        builder.set(CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE, CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE_FAST);
                    }
                    if (supportsManualPostProcessing()) {
                        builder.set(CaptureRequest.SHADING_MODE, CaptureRequest.SHADING_MODE_FAST);
                    }
                } else {
                    if (isModeAvailable(CameraCharacteristics.HOT_PIXEL_AVAILABLE_HOT_PIXEL_MODES, CaptureRequest.HOT_PIXEL_MODE_HIGH_QUALITY)) {
                        builder.set(CaptureRequest.HOT_PIXEL_MODE, CaptureRequest.HOT_PIXEL_MODE_HIGH_QUALITY);
                    }
                    if (isModeAvailable(CameraCharacteristics.TONEMAP_AVAILABLE_TONE_MAP_MODES, CaptureRequest.TONEMAP_MODE_HIGH_QUALITY)) {
                        builder.set(CaptureRequest.TONEMAP_MODE, CaptureRequest.TONEMAP_MODE_HIGH_QUALITY);
                    }
                    if (isModeAvailable(CameraCharacteristics.COLOR_CORRECTION_AVAILABLE_ABERRATION_MODES, CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE_HIGH_QUALITY)) {
                        builder.set(CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE, CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE_HIGH_QUALITY);
                    }
                    if (supportsManualPostProcessing()) {
                        builder.set(CaptureRequest.SHADING_MODE, CaptureRequest.SHADING_MODE_HIGH_QUALITY);
                    }
                }

                if (isModeAvailable(CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES, CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_AUTO)) {
                    builder.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE, CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_AUTO);
                }

                // JPEG quality 95 on the 1 to 100 scale.
                builder.set(CaptureRequest.JPEG_QUALITY, (byte) 95);

                // set the capture orientation based on device orientation
                // the rotation reported by the activity is mirrored for front cameras
                int displayOrientation = (ShootActivity.getOrientation() - 90);
                // Example: rear camera with sensor orientation 90 and getOrientation() 90 gives 0,
                // so (90 + 0 + 360) % 360 = 90, which the swap below turns into 270;
                // getOrientation() 0 gives -90, so 0. A front camera with sensor 270 and
                // getOrientation() 0 gives -90, negated to 90, so (270 + 90 + 360) % 360 = 0.
                if (!isRearFacing()) {
                    displayOrientation *= -1;
                }
                final int jpegOrientation = (getCurrentCharacteristics().get(CameraCharacteristics.SENSOR_ORIENTATION) + displayOrientation + 360) % 360;
                // Results of 90 and 270 are swapped through 360 − x; 0 and 180 pass unchanged.
                builder.set(CaptureRequest.JPEG_ORIENTATION, jpegOrientation % 180 == 90
                        ? 360 - jpegOrientation
                        : jpegOrientation);

                // geotag only with a location not older than two hours
                if (lastLocation != null && sharedPreferences.getBoolean("geotagging", false)
                        && lastLocation.getTime() + 2 * 60 * 60 * 1000 > new Date().getTime()) {
                    builder.set(CaptureRequest.JPEG_GPS_LOCATION, lastLocation);
                }

                // The "lowprocessing" preference turns edge and noise reduction off; otherwise
                // bursts without sensor readback use the fast modes and all other captures the
                // high quality ones.
                if (sharedPreferences.getBoolean("lowprocessing", false)) {
                    if (isModeAvailable(CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES, CaptureRequest.EDGE_MODE_OFF)) {
                        builder.set(CaptureRequest.EDGE_MODE, CaptureRequest.EDGE_MODE_OFF);
                    }
                    if (isModeAvailable(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES, CaptureRequest.NOISE_REDUCTION_MODE_OFF)) {
                        builder.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_OFF);
                    }
                } else if (useFastProcessing) {
                    if (isModeAvailable(CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES, CaptureRequest.EDGE_MODE_FAST)) {
                        builder.set(CaptureRequest.EDGE_MODE, CaptureRequest.EDGE_MODE_FAST);
                    }
                    if (isModeAvailable(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES, CaptureRequest.NOISE_REDUCTION_MODE_FAST)) {
                        builder.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_FAST);
                    }
                } else {
                    if (isModeAvailable(CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES, CaptureRequest.EDGE_MODE_HIGH_QUALITY)) {
                        builder.set(CaptureRequest.EDGE_MODE, CaptureRequest.EDGE_MODE_HIGH_QUALITY);
                    }
                    if (isModeAvailable(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES, CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY)) {
                        builder.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY);
                    }
                }
            } else {
                eventListener.onConnectionError(new ShootException("Unable to create single photo capture request: create capture request returned null"));
            }
            return builder;
        }
        Log.w(TAG, "Ignoring request to create new photo capture request");
        return null;
    }

    /**
     * @return The device max number of simultaneous AWB regions for metering.
     */
    public static int getMaxAwbRegions() {
        return getCurrentCharacteristics().get(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB);
    }

    /**
     * @return The modes that this device supports for AWB metering.
     */
    public static int[] getAwbModes() {
        return getCurrentCharacteristics().get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);
    }

    public static boolean isRecordingVideo() {
        return CameraController.CAPTURE_VIDEO_ON == captureState;
    }

    /**
     * Moves the active array to the origin, for example (8, 8, 4040, 3032) becomes (0, 0, 4032,
     * 3024).
     */
    static Rect getActiveArraySize() {
        final Rect activeArray = getCurrentCharacteristics().get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        return new Rect(0, 0, activeArray.right - activeArray.left, activeArray.bottom - activeArray.top);
    }

    /**
     * True when the current camera lists MANUAL_POST_PROCESSING; unboxes nothing, but the camera
     * must be cached.
     */
    private static boolean supportsManualPostProcessing() {
        final int[] availableCapabilities = getCurrentCharacteristics().get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
        for (final int capability : availableCapabilities) {
            if (CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_POST_PROCESSING == capability) {
                return true;
            }
        }
        return false;
    }

    /**
     * Disconnects the current connection to the camera device (if any), releases the image readers
     * and the media recorder and deletes the last video file if it was left empty.
     */
    private void closeCamera() {
        final long currentTime = SystemClock.elapsedRealtime();
        // sessionLock is taken first and then the open permit, so this waits while an open is
        // between openCamera and its device callback.
        synchronized (sessionLock) {
            try {
                cameraOpenLock.acquire();
                if (null != captureSession) {
                    captureSession.close();
                }
                if (null != cameraDevice) {
                    cameraDevice.close();
                }
                if (jpegImageReader != null) {
                    // Reader close() only drops this controller's reference; the underlying reader
                    // closes once every saver holding a reference has closed its own.
                    jpegImageReader.close();
                }
                if (rawImageReader != null) {
                    rawImageReader.close();
                }
                if (mediaRecorder != null) {
                    mediaRecorder.release();
                }
            } catch (final InterruptedException e) {
                Log.e(TAG, "Thread interrupted while trying to disconnect the camera connection");
                e.printStackTrace();
            } finally {
                // The fields are cleared and the state set to 0 whatever happened above, so open()
                // accepts a new connection afterwards.
                captureSession = null;
                cameraDevice = null;
                jpegImageReader = null;
                rawImageReader = null;
                mediaRecorder = null;
                cameraOpenLock.release();
                requestBuilder = null;
                captureState = 0;
                Log.i(TAG, "Closed connection to camera " + cameraId + " in " + (SystemClock.elapsedRealtime() - currentTime) + " ms");
            }
        }

        // clean up the video file if nothing has been recorded into it
        if (videoFile != null) {
            if (PackageUtils.getFileSize(videoFile) <= 0) {
                videoFile.delete();
            }
            videoFile = null;
        }
    }

    /**
     * Decided from reported results: the torch counts as on only with a flash, manual sensor
     * support, a plain AE mode ON or OFF, and a reported FLASH_MODE_TORCH.
     */
    private boolean isFlashTorchEnabled() {
        return supportsFlash()
                && isConnected()
                && aeMode != null
                && (aeMode == CaptureRequest.CONTROL_AE_MODE_ON || aeMode == CaptureRequest.CONTROL_AE_MODE_OFF)
                && flashMode != null && CaptureRequest.FLASH_MODE_TORCH == flashMode;
    }

    /**
     * Starts a background thread and its {@link Handler}.
     */
    private void startBackgroundThread() {
        // The null check makes this a no-op while the thread runs, so open() can call it after
        // shutdown has stopped the thread.
        if (backgroundThread == null) {
            synchronized (sessionLock) {
                backgroundThread = new HandlerThread("CameraControllerBackgroundThread");
                backgroundThread.start();
                backgroundHandler = new Handler(backgroundThread.getLooper());
            }
            // register to listen to GPS and network updates
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 20, locationListener, backgroundHandler.getLooper());
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 20, locationListener, backgroundHandler.getLooper());
            Log.i(TAG, "Background thread '" + backgroundThread.getName() + "' started");
        }
    }

    /**
     * Returns the first size of a fixed preference list that the recorder can output, or null.
     * Example: a camera offering 1280x720 and 1920x1440 but not 1920x1080 gets 1280x720, since the
     * 16:9 sizes are listed first.
     */
    private static Size chooseVideoSize() {
        final Size[] choices = getCurrentCharacteristics().get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(MediaRecorder.class);
        Size returnSize = null;
        if (choices != null && choices.length > 0) {
            // 1920x1080 (16:9)
            for (final Size size : choices) {
                if (1920 == size.getWidth() && 1080 == size.getHeight()) {
                    returnSize = size;
                }
            }
            // 1280x720 (16:9)
            if (returnSize == null) {
                for (final Size size : choices) {
                    if (1280 == size.getWidth() && 720 == size.getHeight()) {
                        returnSize = size;
                    }
                }
            }
            // 1920x1440 (4:3)
            if (returnSize == null) {
                for (final Size size : choices) {
                    if (1920 == size.getWidth() && 1440 == size.getHeight()) {
                        returnSize = size;
                    }
                }
            }
            // 1440x1080 (4:3)
            if (returnSize == null) {
                for (final Size size : choices) {
                    if (1440 == size.getWidth() && 1080 == size.getHeight()) {
                        returnSize = size;
                    }
                }
            }
            // 1280x960 (4:3)
            if (returnSize == null) {
                for (final Size size : choices) {
                    if (1280 == size.getWidth() && 960 == size.getHeight()) {
                        returnSize = size;
                    }
                }
            }
            // 960x720 (4:3)
            if (returnSize == null) {
                for (final Size size : choices) {
                    if (960 == size.getWidth() && 720 == size.getHeight()) {
                        returnSize = size;
                    }
                }
            }
            // 640x360 (16:9)
            if (returnSize == null) {
                for (final Size size : choices) {
                    if (640 == size.getWidth() && 360 == size.getHeight()) {
                        returnSize = size;
                    }
                }
            }
            // 480x360 (4:3)
            if (returnSize == null) {
                for (final Size size : choices) {
                    if (480 == size.getWidth() && 360 == size.getHeight()) {
                        returnSize = size;
                    }
                }
            }
            // 320x180  (16:9)
            if (returnSize == null) {
                for (final Size size : choices) {
                    if (320 == size.getWidth() && 180 == size.getHeight()) {
                        returnSize = size;
                    }
                }
            }
            // 176x144 (QCIF)
            if (returnSize == null) {
                for (final Size size : choices) {
                    if (176 == size.getWidth() && 144 == size.getHeight()) {
                        returnSize = size;
                    }
                }
            }
            if (returnSize == null) {
                Log.w(TAG, "Unable to find optimal video size");
            }
        }
        return returnSize;
    }

    /**
     * @return The {@link CameraCharacteristics} object for the currently-set camera.
     */
    public static CameraCharacteristics getCurrentCharacteristics() {
        // null until the availability callback has reported the selected camera.
        return characteristicsCache.get(cameraId);
    }

    /**
     * @return The ids of the cameras whose characteristics are known.
     */
    public static Set<String> getCameraIds() {
        // A live view of the cache keys, not a copy.
        return characteristicsCache != null ? characteristicsCache.keySet() : null;
    }

    /**
     * True when the current camera lists MANUAL_SENSOR; exposure ranges and the torch depend on
     * it.
     */
    public static boolean supportsManualSensor() {
        final int[] availableCapabilities = getCurrentCharacteristics().get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
        for (final int capability : availableCapabilities) {
            if (CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR == capability) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return True if the device supports DNG export of RAW images.
     */
    public static boolean supportsRaw() {
        // Needs both the RAW capability and a RAW_SENSOR output in the stream map.
        final int[] availableCapabilities = getCurrentCharacteristics().get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
        for (final int capability : availableCapabilities) {
            if (CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_RAW == capability) {
                return getCurrentCharacteristics().get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).isOutputSupportedFor(ImageFormat.RAW_SENSOR);
            }
        }
        return false;
    }

    /**
     * @return Does the device support edge OFF mode or noise reduction OFF mode.
     */
    public static boolean supportsEdgeOffMode() {
        // True if either EDGE_MODE_OFF or NOISE_REDUCTION_MODE_OFF is listed; one of the two is
        // enough.
        boolean supported = false;
        final int[] availableEdgeModes = getCurrentCharacteristics().get(CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES);
        if (availableEdgeModes != null) {
            for (final int edgeMode : availableEdgeModes) {
                if (edgeMode == CaptureRequest.EDGE_MODE_OFF) {
                    supported = true;
                }
            }
        }

        final int[] availableNoiseReductionModes = getCurrentCharacteristics().get(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES);
        if (availableNoiseReductionModes != null) {
            for (final int noiseReductionMode : availableNoiseReductionModes) {
                if (noiseReductionMode == CaptureRequest.NOISE_REDUCTION_MODE_OFF) {
                    supported = true;
                }
            }
        }

        return supported;
    }

    public static boolean supportsManualFocus() {
        // Needs a minimum focus distance above 0 (a fixed focus lens reports 0), a known
        // hyperfocal distance and AF OFF among the AF modes.
        final Float minFocusDistance = getCurrentCharacteristics().get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        final Float hyperfocalDistance = getCurrentCharacteristics().get(CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE);
        return minFocusDistance != null && minFocusDistance > 0 && hyperfocalDistance != null && hyperfocalDistance >= 0
                && isModeAvailable(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, CaptureRequest.CONTROL_AF_MODE_OFF);
    }

    /**
     * @return If the device has equal or more than 3 AWB modes
     */
    public static boolean hasMultipleAwbModes() {
        return getCurrentCharacteristics().get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES).length >= 3;
    }

    /**
     * @return If the current camera supports auto-focus ({@code false} for fixed focus cameras).
     */
    public static boolean supportsAutoFocus() {
        // When the minimum focus distance is known it decides alone; only without it do the AF
        // modes decide.
        final Float minimumFocus = getCurrentCharacteristics().get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        return minimumFocus != null ? minimumFocus > 0
                : isModeAvailable(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                || isModeAvailable(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, CaptureRequest.CONTROL_AF_MODE_AUTO);
    }

    /**
     * @return {@code true} if the current camera controller has an open connection to the current camera device and a
     * configured capture session, {@code false} otherwise.
     */
    public static boolean isConnected() {
        return captureState != 0 && captureState != CAMERA_OPENING && captureState != CAMERA_OPENED;
    }

    /**
     * @return {@code true} if the current device has more than one cameras, {@code false} otherwise.
     */
    public static boolean hasMultipleCameras() {
        return characteristicsCache.size() > 1;
    }

    /**
     * @return If the current camera is facing the opposite direction of the display
     */
    public static boolean isRearFacing() {
        return getCurrentCharacteristics().get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK;
    }

    /**
     * @return Whether the current camera has a supported video recording size.
     */
    public static boolean supportsVideo() {
        // Runs chooseVideoSize for the current camera, so it needs its characteristics cached.
        return chooseVideoSize() != null;
    }

    public static boolean isVideoMode() {
        return videoMode;
    }

    public static int getMaxAfRegions() {
        return getCurrentCharacteristics().get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
    }

    /**
     * @return Whether the current camera takes metering regions for at least one of AF, AE and AWB.
     */
    static boolean supportsMeteringRegions() {
        return getMaxAfRegions() > 0 || getMaxAeRegions() > 0 || getMaxAwbRegions() > 0;
    }

    /**
     * @return The current camera's hyperfocal and minimum focus distances, specified in diopters
     */
    public static Range<Float> getFocusDistanceRange() {
        // Returns [hyperfocal, minimum] in diopters, for example [0.2, 10.0]; Range rejects a
        // lower bound above the upper one.
        if (supportsManualFocus()) {
            final Float minFocus = getCurrentCharacteristics().get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
            final Float hyperfocal = getCurrentCharacteristics().get(CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE);
            if (minFocus != null && minFocus > 0 && hyperfocal != null) {
                return new Range<>(hyperfocal, minFocus);
            }
        }
        return null;
    }

    /**
     * Reapplies the flash setting that the last results report, under the lock, and sends the
     * repeating request again; false when not connected or when the request could not be sent.
     */
    public boolean setAutoFlashMode() {
        boolean success = false;
        if (isConnected()) {
            synchronized (sessionLock) {
                if (hasFlash()) {
                    // The flash mode is applied again from the last reported state. No requested
                    // flash mode means AE decides, as after enableFlashAuto(), so auto exposure
                    // comes back with auto flash when it was off. When no state matches, the
                    // request stays as it is, but the repeating request is still sent again.
                    if (isFlashAutoEnabled() || requestedFlashMode == null) {
                        requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                        requestedFlashMode = null;
                    } else if (isFlashForced()) {
                        requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                        requestedFlashMode = CaptureRequest.FLASH_MODE_SINGLE;
                    } else if (isFlashTorchEnabled()) {
                        requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                        requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                        requestedFlashMode = CaptureRequest.FLASH_MODE_TORCH;
                    } else if (isFlashDisabled()) {
                        requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                        requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                        requestedFlashMode = CaptureRequest.FLASH_MODE_OFF;
                    } else {
                        Log.w(TAG, "Unable to select appropriate AE flash mode");
                    }
                } else {
                    // Without a flash, AE simply runs in plain ON mode.
                    requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                }
                success = updateRepeatingRequest();
            }
        }
        return success;
    }

    /**
     * With AE OFF, exposure comes from the SENSOR_EXPOSURE_TIME and SENSOR_SENSITIVITY values set
     * through setExposureTime and setSensitivity.
     */
    public boolean disableAutoExposure() {
        boolean success = false;
        if (isModeAvailable(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, CaptureRequest.CONTROL_AE_MODE_OFF) && isConnected()) {
            synchronized (sessionLock) {
                requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
                success = updateRepeatingRequest();
            }
        }
        return success;
    }

    public boolean isAutoExposureActive() {
        // An aeMode not reported yet counts as active; a closed connection counts as inactive.
        return isConnected() && (aeMode == null
                || aeMode != CaptureRequest.CONTROL_AE_MODE_OFF);
    }

    /**
     * Only clears the lock in the repeating request; a lock set by triggerMetering stays until
     * this is called.
     */
    public boolean unlockAutoExposure() {
        boolean success = false;
        if (isAutoExposureActive()) {
            synchronized (sessionLock) {
                requestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, false);
                success = updateRepeatingRequest();
            }
        }
        return success;
    }

    public boolean isAutoExposureLocked() {
        return isAutoExposureActive() && (aeLock != null && aeLock);
    }

    /**
     * In manual exposure the preview keeps the flash off and requestedFlashMode becomes null, so
     * still requests carry no flash mode. With auto exposure a one-shot request with plain AE ON
     * and flash OFF is built first, because in the AE flash modes the camera overrides FLASH_MODE;
     * it is sent after the repeating request switches to AE auto flash.
     */
    public boolean enableFlashAuto() {
        if (hasFlash() && isConnected()) {
            synchronized (sessionLock) {
                if (!isAutoExposureActive()) {
                    requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                    requestedFlashMode = null;
                    return updateRepeatingRequest();
                } else {
                    requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                    requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                    final CaptureRequest request = requestBuilder.build();
                    requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                    requestedFlashMode = null;
                    if (updateRepeatingRequest()) {
                        try {
                            captureSession.capture(request, null, backgroundHandler);
                            return true;
                        } catch (final CameraAccessException e) {
                            Log.e(TAG, "Failed to reset flash before enabling flash auto");
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same sequence as enableFlashAuto with AE always flash. In manual exposure requestedFlashMode
     * SINGLE makes each still request fire the flash while the preview keeps it off.
     */
    public boolean enableFlashAlways() {
        if (hasFlash() && isConnected()) {
            synchronized (sessionLock) {
                if (!isAutoExposureActive()) {
                    requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                    requestedFlashMode = CaptureRequest.FLASH_MODE_SINGLE;
                    return updateRepeatingRequest();
                } else {
                    requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                    requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                    final CaptureRequest request = requestBuilder.build();
                    requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                    requestedFlashMode = CaptureRequest.FLASH_MODE_SINGLE;
                    if (updateRepeatingRequest()) {
                        try {
                            captureSession.capture(request, null, backgroundHandler);
                            return true;
                        } catch (CameraAccessException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * The torch needs supportsFlash. Auto exposure drops to plain ON so AE does not override the
     * torch; manual exposure stays OFF.
     */
    public boolean enableFlashTorch() {
        boolean success = false;
        if (supportsFlash() && isConnected()) {
            synchronized (sessionLock) {
                if (isAutoExposureActive()) {
                    requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                }
                requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                requestedFlashMode = CaptureRequest.FLASH_MODE_TORCH;
                success = updateRepeatingRequest();
            }
        }
        return success;
    }

    /**
     * Plain AE ON with flash OFF in the preview, and OFF for still requests too.
     */
    public boolean disableFlash() {
        boolean success = false;
        if (hasFlash() && isConnected()) {
            synchronized (sessionLock) {
                if (isAutoExposureActive()) {
                    requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                }
                requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                requestedFlashMode = CaptureRequest.FLASH_MODE_OFF;
                success = updateRepeatingRequest();
            }
        }
        return success;
    }

    /**
     * Sends a single request with the flash off, keeping the flash settings of the preview request.
     * Does nothing while the torch is on.
     */
    public boolean resetFlash() {
        Log.d(TAG, "[Flash reset] hasFlash(): " + hasFlash() + ", isConnected(): " + isConnected()
                + ", isFlashAutoEnabled: " + isFlashAutoEnabled() + ", isFlashForcedEnabled: " + isFlashForced()
                + ", isFlashTorchEnabled: " + isFlashTorchEnabled() + ", isFlashDisabled: " + isFlashDisabled());
        if (hasFlash() && isConnected()) {
            if (!isFlashTorchEnabled()) {
                synchronized (sessionLock) {
                    // The current values are saved, the one-shot request is built with the flash
                    // off, and the values are put back, so the repeating request is not changed or
                    // sent again.
                    final Integer previousAeMode = requestBuilder.get(CaptureRequest.CONTROL_AE_MODE);
                    final Integer previousFlashMode = requestBuilder.get(CaptureRequest.FLASH_MODE);
                    if (isAutoExposureActive()) {
                        requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                    }
                    requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                    final CaptureRequest request = requestBuilder.build();
                    requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, previousAeMode);
                    requestBuilder.set(CaptureRequest.FLASH_MODE, previousFlashMode);
                    try {
                        captureSession.capture(request, null, backgroundHandler);
                        return true;
                    } catch (final CameraAccessException | IllegalStateException e) {
                        Log.e(TAG, "Failed to reset flash");
                        e.printStackTrace();
                        return false;
                    }
                }
            }
            // With the torch on, nothing is sent and the call still counts as done.
            return true;
        }
        return false;
    }

    public boolean isFlashAutoEnabled() {
        // Read from the reported AE mode, so this lags a change until the next preview result.
        return hasFlash() && isConnected() && aeMode != null
                && (aeMode == CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH
                || aeMode == CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE);
    }

    public boolean isFlashForced() {
        // True for a reported AE always flash, or for plain AE ON or OFF combined with a requested
        // SINGLE flash, the state enableFlashAlways leaves in manual exposure.
        return hasFlash() && isConnected() && aeMode != null && (aeMode == CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH
                || ((aeMode == CaptureRequest.CONTROL_AE_MODE_ON || aeMode == CaptureRequest.CONTROL_AE_MODE_OFF)
                && requestedFlashMode != null && CaptureRequest.FLASH_MODE_SINGLE == requestedFlashMode));
    }

    public boolean isFlashDisabled() {
        return hasFlash() && isConnected() && aeMode != null
                && (aeMode == CaptureRequest.CONTROL_AE_MODE_ON || aeMode == CaptureRequest.CONTROL_AE_MODE_OFF)
                && requestedFlashMode != null && requestedFlashMode == CaptureRequest.FLASH_MODE_OFF;
    }

    public boolean isFlashFiring() {
        // Beyond forced and torch, a requested SINGLE flash also counts; triggerMetering sets it
        // when AE reports that flash is required.
        return hasFlash() && isConnected() && (isFlashForced() || isFlashTorchEnabled()
                || requestedFlashMode != null && CaptureRequest.FLASH_MODE_SINGLE == requestedFlashMode);
    }

    /**
     * Sets AWB back to AUTO in the repeating request; false when not connected or the request
     * fails.
     */
    public boolean enableAutoWhiteBalance() {
        boolean success = false;
        if (isConnected()) {
            synchronized (sessionLock) {
                requestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
                success = updateRepeatingRequest();
            }
        }
        return success;
    }

    public boolean isAutoWhiteBalanceActive() {
        // This returns true for any known AWB state other than INACTIVE, including SEARCHING and
        // CONVERGED.
        return awbState != null && awbState != CaptureResult.CONTROL_AWB_STATE_INACTIVE;
    }

    /**
     * Only clears the lock in the repeating request; like AE, a lock from triggerMetering stays
     * until this is called.
     */
    public boolean unlockAutoWhiteBalance() {
        boolean success = false;
        if (isAutoWhiteBalanceActive()) {
            synchronized (sessionLock) {
                requestBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, false);
                success = updateRepeatingRequest();
            }
        }
        return success;
    }

    /**
     * From state 0 it stores the parameters and re-registers the availability callback, whose
     * renewed report opens the camera; a null cameraId keeps the previous selection. The log calls
     * isRearFacing, so the selected camera must already be cached. While opening or configuring it
     * throws; once connected it only logs and changes nothing.
     */
    public void open(final String cameraId, final boolean videoMode, final SurfaceTexture surfaceTexture, final CameraEventListener eventListener) throws ShootException {
        connectStartTime = SystemClock.elapsedRealtime();

        switch (captureState) {
            case 0:
                captureState = CAMERA_OPENING;

                if (cameraId != null) {
                    CameraController.cameraId = cameraId;
                }
                CameraController.videoMode = videoMode;
                this.surfaceTexture = surfaceTexture;
                CameraController.eventListener = eventListener;

                Log.i(TAG, "Connecting to camera " + CameraController.cameraId + " (" + (isRearFacing() ? "rear" : "front")
                        + ") in " + (CameraController.videoMode ? "video" : "photo") + " mode");

                // the camera is opened once the availability callback reports it
                startBackgroundThread();
                // Unregistering first makes the register call count as new, which reports the
                // available cameras again and reaches onCameraAvailable with CAMERA_OPENING set.
                cameraManager.unregisterAvailabilityCallback(cameraAvailabilityCallback);
                cameraManager.registerAvailabilityCallback(cameraAvailabilityCallback, backgroundHandler);
                break;
            case CAMERA_OPENING:
                // sneakyThrow hands the ShootException to the caller unchanged; the throw keyword
                // satisfies the compiler.
                throw sneakyThrow(new ShootException(
                        "Already opening a connection to camera " + CameraController.cameraId + " (" + (isRearFacing() ? "rear" : "front")
                                + ") in " + (CameraController.videoMode ? "video" : "photo")
                                + " mode. Close the current connection before trying again."));
            case CAMERA_OPENED:
                throw sneakyThrow(new ShootException(
                        "Already configuring a capture session for camera " + CameraController.cameraId + " (" + (isRearFacing() ? "rear" : "front")
                                + ") in " + (CameraController.videoMode ? "video" : "photo")
                                + " mode. Close the current connection before trying again."));
            default:
                Log.w(TAG, "Already connected to camera " + CameraController.cameraId + " (" + (isRearFacing() ? "rear" : "front")
                        + ") in " + (CameraController.videoMode ? "video" : "photo")
                        + " mode. Close the current connection before trying again.");
                break;
        }
    }

    /**
     * Sets the exposure compensation, in steps of the camera's compensation step, while auto exposure is active.
     */
    public boolean setExposureCompensation(final int exposureCompensationSteps) {
        boolean success = false;
        // The value is in steps, not EV: with a range of [-12, 12] and a step of 1/6, 3 steps mean
        // +1/2 EV, while 13 is refused.
        if (hasExposureCompensation() && isAutoExposureActive() && getExposureCompensationRange().contains(exposureCompensationSteps)) {
            synchronized (sessionLock) {
                requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposureCompensationSteps);
                success = updateRepeatingRequest();
            }
        }
        return success;
    }

    /**
     * Stores the distance, in diopters, in the repeating request and sends it; false without
     * manual focus support or connection.
     */
    public boolean setFocusDistance(final Float focusDistance) {
        boolean success = false;
        if (supportsManualFocus() && isConnected()) {
            synchronized (sessionLock) {
                requestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, focusDistance);
                success = updateRepeatingRequest();
            }
        }
        return success;
    }

    /**
     * Stores ISO in the repeating request; it takes effect while AE is OFF.
     */
    public boolean setSensitivity(final Integer sensitivity) {
        boolean success = false;
        if (supportsManualSensor() && isConnected()) {
            synchronized (sessionLock) {
                requestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, sensitivity);
                success = updateRepeatingRequest();
            }
        }
        return success;
    }

    /**
     * Stores the exposure time in nanoseconds in the repeating request; it takes effect while AE
     * is OFF.
     */
    public boolean setExposureTime(final Long exposureTime) {
        boolean success = false;
        if (supportsManualSensor() && isConnected()) {
            synchronized (sessionLock) {
                requestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, exposureTime);
                success = updateRepeatingRequest();
            }
        }
        return success;
    }

    /**
     * Captures a still image. After the capture, a callback will update the photo capture state machine what to do next.
     *
     * @throws ShootException if an error occurs while calling the Camera2 API.
     */
    public boolean takePhoto() throws ShootException {
        boolean success = false;
        lastCaptureRequestTime = SystemClock.elapsedRealtime();

        // States without a case, such as CAMERA_OPENING, CAMERA_OPENED and CAPTURE_VIDEO_ON, fall
        // out of the switch and return false without a log.
        switch (captureState) {
            case 0:
                Log.e(TAG, "The camera controller is currently not connected to any camera");
                break;

            case READY:
                // The state changes before the request is sent, so further photo or burst calls
                // are refused until singleCaptureCallback restores READY.
                captureState = TAKE_SINGLE_CAPTURE_STARTED;
                if (captureSession == null) {
                    throw new ShootException("Capture session suddenly null during photo capture");
                }

                // The id is taken before the builder so the catch below can remove builders under
                // it.
                final int captureId = requestCounter.getAndIncrement();
                try {
                    final CaptureRequest.Builder builder = createStillCaptureRequest();
                    // null once the camera device is gone; failed like a request the session refuses
                    if (builder == null) {
                        throw new IllegalStateException("No camera device for the still capture request");
                    }
                    builder.setTag(captureId);
                    final CaptureRequest request = builder.build();
                    final CameraCharacteristics characteristics = getCurrentCharacteristics();
                    final ImageSaver.ImageSaverBuilder jpegBuilder = new ImageSaver.ImageSaverBuilder(appContext)
                            .withCharacteristics(characteristics);
                    // The builders are registered before capture() so the callbacks and the reader
                    // listener can already find them.
                    synchronized (sessionLock) {
                        pendingJpegSavers.put(captureId, jpegBuilder);

                        if (supportsRaw() && sharedPreferences.getBoolean("raw", false)) {
                            final ImageSaver.ImageSaverBuilder rawBuilder = new ImageSaver.ImageSaverBuilder(appContext)
                                    .withCharacteristics(characteristics);
                            pendingRawSavers.put(captureId, rawBuilder);
                        }
                    }

                    captureSession.capture(request, singleCaptureCallback, backgroundHandler);
                    success = true;
                } catch (final CameraAccessException | IllegalStateException e) {
                    // The request never went out: its builders would take the next capture's
                    // images, and the state would refuse every later photo.
                    synchronized (sessionLock) {
                        pendingJpegSavers.remove(captureId);
                        pendingRawSavers.remove(captureId);
                    }
                    captureState = READY;
                    throw new ShootException("Unable to capture single photo", e);
                }
                break;

            // During metering the photo is deferred; meteringCaptureCallback and the preview
            // callback start it later, and true is returned at once.
            case AUTO_METERING_SCHEDULED:
                captureState = TAKE_SINGLE_CAPTURE_AFTER_METERING;
                Log.i(TAG, "New capture scheduled to trigger when ongoing metering has finished");
                success = true;
                break;

            case TAKE_SINGLE_CAPTURE_AFTER_METERING:
            case TAKE_BURST_CAPTURE_AFTER_METERING:
                Log.w(TAG, "A new capture has already been scheduled during metering");
                break;

            case TAKE_SINGLE_CAPTURE_SCHEDULED:
            case TAKE_BURST_CAPTURE_SCHEDULED:
                Log.w(TAG, "A new capture has already been scheduled");
                break;

            case TAKE_SINGLE_CAPTURE_STARTED:
            case TAKE_BURST_CAPTURE_STARTED:
                Log.w(TAG, "Camera is already capturing");
                break;
        }
        return success;
    }

    /**
     * From READY it sets the burst state, fixes the burst name and posts the first frame to the
     * background thread; during metering the burst is deferred. Other states return false.
     */
    public boolean startBurstCapture() {
        boolean success = false;
        Log.d(TAG, "Starting photo burst capture");

        switch (captureState) {
            case 0:
                Log.e(TAG, "The camera controller is currently not connected to any camera");
                break;

            case READY:
                captureState = TAKE_BURST_CAPTURE_STARTED;
                Log.d(TAG, "Set burst repeating request");
                burstTimestamp = timestampFormat.format(new Date());
                backgroundHandler.post(burstCaptureRunnable);
                Log.d(TAG, "Photo bust capture initiated");
                success = true;
                break;

            case AUTO_METERING_SCHEDULED:
                captureState = TAKE_BURST_CAPTURE_AFTER_METERING;
                Log.i(TAG, "New capture scheduled to trigger when ongoing metering has finished");
                success = true;
                break;

            case TAKE_SINGLE_CAPTURE_AFTER_METERING:
            case TAKE_BURST_CAPTURE_AFTER_METERING:
                Log.w(TAG, "A new capture has already been scheduled during metering");
                break;

            case TAKE_SINGLE_CAPTURE_SCHEDULED:
            case TAKE_BURST_CAPTURE_SCHEDULED:
                Log.w(TAG, "A new capture has already been scheduled");
                break;

            case TAKE_SINGLE_CAPTURE_STARTED:
            case TAKE_BURST_CAPTURE_STARTED:
                Log.w(TAG, "Camera is already capturing");
                break;
        }
        return success;
    }

    /**
     * Removes a queued next frame and sets READY whatever the state, so burstCaptureCallback posts
     * no further frame. A frame already sent still completes and is saved.
     */
    public void stopBurstCapture() {
        Log.d(TAG, "Stopping photo burst capture with " + (pendingJpegSavers.size() + pendingRawSavers.size()) + " image files left to save");
        backgroundHandler.removeCallbacks(burstCaptureRunnable);
        captureState = READY;
        eventListener.onPhotoBurstStopped();
    }

    /**
     * Starts the recorder prepared in configureCaptureSession, which writes into videoFile; the
     * final name is fixed now in pendingVideoFile.
     */
    public boolean startVideoRecording() {
        lastCaptureRequestTime = SystemClock.elapsedRealtime();

        boolean success;
        switch (captureState) {
            // Falls through to default, so 0 and every state other than READY return false.
            case 0:
                Log.e(TAG, "The camera controller is currently not connected to any camera");
            default:
                success = false;
                break;

            case READY:
                captureState = CAPTURE_VIDEO_ON;
                pendingVideoFile = createVideoFile();
                // Start recording
                mediaRecorder.start();
                eventListener.onVideoStarted();
                Log.i(TAG, "Video recording started");
                success = true;
                break;
        }
        return success;
    }

    /**
     * Stops the recorder, renames the file to the start time, makes a thumbnail, starts a media
     * scan and reports the file with format 2. The camera is then closed and reopened, which
     * prepares a fresh recorder and file for the next recording.
     */
    public boolean stopVideoRecording() throws ShootException {
        boolean success = true;
        lastCaptureRequestTime = SystemClock.elapsedRealtime();

        switch (captureState) {
            case 0:
                Log.e(TAG, "The camera controller is currently not connected to any camera");
                success = false;
                break;
            case READY:
                Log.w(TAG, "No video recording to stop");
                success = false;
                break;
            case CAPTURE_VIDEO_ON:
                // Stop recording
                mediaRecorder.stop();
                eventListener.onVideoStopped();
                Log.i(TAG, "Video recording stopped");

                // rename the recorded file with the timestamp of the recording start
                if (videoFile.renameTo(pendingVideoFile)) {
                    videoFile = pendingVideoFile;
                }

                // calculate video capture thumbnail
                long timestamp = SystemClock.elapsedRealtime();
                // A failed thumbnail is only logged; the file is still scanned and reported.
                final Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(videoFile.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
                if (thumbnail != null) {
                    Log.d(TAG, "Created video capture thumbnail (" + thumbnail.getWidth() + "x" + thumbnail.getHeight() + ") in " + (SystemClock.elapsedRealtime() - timestamp) + " ms");
                    eventListener.onCaptureThumbnailReady(thumbnail, true);
                } else {
                    Log.w(TAG, "Unable to create video capture thumbnail from latest file '" + videoFile.getAbsolutePath() + "'");
                }

                MediaScannerConnection.scanFile(appContext, new String[]{videoFile.getAbsolutePath()}, null, new MediaScannerConnection.MediaScannerConnectionClient() {
                    @Override
                    public void onMediaScannerConnected() {
                    }

                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i(TAG, "Media scanner processed '" + path + "'");
                        if (uri != null) {
                            eventListener.onMediaScanned(uri);
                        }
                    }
                });

                // notify listener, video files are reported with format 2
                eventListener.onImageSaved(videoFile, 2);

                // close and reopen the camera
                synchronized (sessionLock) {
                    // Java monitors are reentrant, so closeCamera can take sessionLock again
                    // inside this block. open() sets CAMERA_OPENING before returning, while the
                    // camera itself opens later on the background thread.
                    closeCamera();
                    open(cameraId, videoMode, surfaceTexture, eventListener);
                }
                break;
            default:
                success = false;
                break;
        }
        return success;
    }

    /**
     * Only acts in CAMERA_OPENED, the state onOpened sets before calling it. It collects the
     * session outputs: the preview surface plus either the prepared recorder surface (video) or
     * the JPEG and RAW reader surfaces (photo), then creates the session; onConfigured sets READY
     * and starts the preview.
     */
    final void configureCaptureSession() {
        if (CameraController.CAMERA_OPENED == captureState) {
            final List<Surface> surfaces = new ArrayList<>();

            // add preview surface
            surfaces.add(previewSurface);
            Log.d(TAG, "Added preview surface to capture session");

            if (videoMode) {
                try {
                    synchronized (sessionLock) {
                        // An existing recorder is reset rather than replaced; closeCamera releases
                        // it and clears the field.
                        if (mediaRecorder == null) {
                            Log.d(TAG, "Creating new media recorder");
                            mediaRecorder = new MediaRecorder();
                        } else {
                            Log.d(TAG, "Resetting existing media recorder");
                            mediaRecorder.reset();
                        }

                        // Step 1: Configure the data sources
                        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
                        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

                        // Step 2: Configure the output format and encoding
                        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                        Log.d(TAG, "Configuring video size to " + videoSize.getWidth() + "x" + videoSize.getHeight());
                        mediaRecorder.setVideoSize(videoSize.getWidth(), videoSize.getHeight());
                        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                        // 10000000 bit/s (10 Mbit/s) video at 25 frames per second, with 256000
                        // bit/s AAC audio.
                        mediaRecorder.setVideoEncodingBitRate(10000000);
                        mediaRecorder.setVideoFrameRate(25);
                        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                        mediaRecorder.setAudioEncodingBitRate(256000);

                        // Step 3: Configure max output file parameters and optional info
                        mediaRecorder.setMaxDuration(4 * 60 * 60 * 1000); // 4 hours max length
                        // The limits are 4 hours (14400000 ms) and 10000000000 bytes (10 GB).
                        mediaRecorder.setMaxFileSize(10000000000L); // 10 GB
                        if (lastLocation != null && sharedPreferences.getBoolean("geotagging", false)
                                && lastLocation.getTime() + 2 * 60 * 60 * 1000 > new Date().getTime()) {
                            mediaRecorder.setLocation((float) lastLocation.getLatitude(), (float) lastLocation.getLongitude());
                        }

                        // Step 4: Configure the orientation and the video file destination path
                        final int deviceRotation = ShootActivity.getOrientation();
                        Log.d(TAG, "Device orientation for video: " + deviceRotation);
                        // Example: rear camera at rotation 90 gives (0 + 270) % 360 = 270; front
                        // camera at 0 gives (180 + 360) % 360 = 180; front camera at 90 adds
                        // nothing because 90 % 180 is not 0, so 270.
                        mediaRecorder.setOrientationHint(((!isRearFacing() && deviceRotation % 180 == 0 ? 180 : 0) + (360 - deviceRotation)) % 360);
                        // delete possibly previously created video file that was left empty
                        if (videoFile != null) {
                            if (PackageUtils.getFileSize(videoFile) <= 0) {
                                videoFile.delete();
                            }
                        }
                        // A new file per session, so each recording after a reopen starts fresh.
                        videoFile = createVideoFile();
                        mediaRecorder.setOutputFile(videoFile.getAbsolutePath());

                        // Step 5: Prepare the MediaRecorder
                        try {
                            mediaRecorder.prepare();
                        } catch (final IOException e) {
                            throw new ShootException("Unable to prepare media recorder for '" + videoFile.getAbsolutePath() + "'", e);
                        }
                    }

                    surfaces.add(mediaRecorder.getSurface());
                    Log.d(TAG, "Added media recorder surface to capture session");
                } catch (final ShootException e) {
                    // The checked ShootException becomes unchecked here, on the thread that called
                    // onOpened.
                    throw new RuntimeException("Error configuring media recorder", e);
                }
            } else {
                surfaces.add(jpegImageReader.get().getSurface());
                Log.d(TAG, "Added jpeg image reader surface to capture session");

                // The RAW surface joins the session whenever RAW is supported, whatever the "raw"
                // preference, so changing the preference only changes request targets.
                if (supportsRaw()) {
                    surfaces.add(rawImageReader.get().getSurface());
                    Log.d(TAG, "Added raw image reader surface to capture session");
                }
            }

            Log.d(TAG, "CameraCharacteristics.REQUEST_MAX_NUM_OUTPUT_PROC: " + getCurrentCharacteristics().get(CameraCharacteristics.REQUEST_MAX_NUM_OUTPUT_PROC));
            Log.d(TAG, "CameraCharacteristics.REQUEST_MAX_NUM_OUTPUT_PROC_STALLING: " + getCurrentCharacteristics().get(CameraCharacteristics.REQUEST_MAX_NUM_OUTPUT_PROC_STALLING));
            Log.d(TAG, "CameraCharacteristics.REQUEST_MAX_NUM_OUTPUT_RAW: " + getCurrentCharacteristics().get(CameraCharacteristics.REQUEST_MAX_NUM_OUTPUT_RAW));

            if (cameraDevice != null) {
                try {
                    Log.w(TAG, "Creating new camera capture session with " + surfaces.size() + " surfaces");
                    // The null handler sends session callbacks to the calling thread's looper,
                    // here the background thread when called from onOpened.
                    cameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(final CameraCaptureSession session) {
                            // The device may have been closed between the call and this callback.
                            if (cameraDevice != null) {
                                captureSession = session;
                                captureState = READY;
                                Log.d(TAG, "Created new " + (videoMode ? "video" : "photo") + " capture session '" + session
                                        + "' for camera " + cameraId + " (" + (isRearFacing() ? "rear" : "front") + ") in "
                                            + (SystemClock.elapsedRealtime() - connectStartTime) + " ms");

                                // when the session is ready, we schedule the preview capture request
                                requestBuilder = createPreviewRequest();
                                // onPreviewReady is sent only when the repeating request was
                                // actually started.
                                if (requestBuilder != null && updateRepeatingRequest()) {
                                    eventListener.onPreviewReady();
                                }
                            }
                        }

                        @Override
                        public void onConfigureFailed(final CameraCaptureSession session) {
                            eventListener.onConnectionError(new ShootException("Failed to create new "
                                    + (videoMode ? "video" : "photo")
                                    + " capture session for camera " + cameraId));
                        }

                        @Override
                        public void onClosed(CameraCaptureSession session) {
                            super.onClosed(session);
                            Log.d(TAG, "Capture session '" + session + "' for camera " + cameraId + " closed");
                        }
                    }, null);
                } catch (final CameraAccessException | IllegalStateException e) {
                    Log.e(TAG, "Unable to create new "
                            + (videoMode ? "video" : "photo")
                            + " capture session for camera " + cameraId);
                    eventListener.onConnectionError(new ShootException("Unable to create new "
                            + (videoMode ? "video" : "photo")
                            + " capture session for camera " + cameraId, e));
                }
            }
        } else {
            Log.w(TAG, "Ignoring request to configure a new camera capture session");
        }
    }

    /**
     * Rebuilds the preview request from requestBuilder and replaces the repeating request. Callers
     * change the builder under sessionLock first; false when there is no session or builder, or
     * when the session refuses, which is also reported as a connection error.
     */
    final boolean updateRepeatingRequest() {
        if (captureSession != null && requestBuilder != null) {
            try {
                captureSession.setRepeatingRequest(requestBuilder.build(), previewCaptureCallback, backgroundHandler);
                return true;
            } catch (final CameraAccessException | IllegalStateException e) {
                eventListener.onConnectionError(new ShootException("Unable to update preview capture session"));
            }
        } else {
            Log.w(TAG, "Ignoring request to update preview capture session");
        }
        return false;
    }

    public boolean setAwbMode(final int awbMode) {
        boolean success = false;
        // The mode must be one the current camera lists for AWB.
        if (isModeAvailable(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, awbMode) && isConnected()) {
            synchronized (sessionLock) {
                requestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, awbMode);
                success = updateRepeatingRequest();
            }
        }
        return success;
    }

    /**
     * Shutdown background threads and handlers, close the camera controller.
     */
    public final void shutdown() {
        // Closes the camera before stopping the thread, since closing needs no handler but pending
        // callbacks still run there until quitSafely drains them.
        closeCamera();

        cameraManager.unregisterAvailabilityCallback(cameraAvailabilityCallback);
        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }

        // stop background thread and remove handlers
        synchronized (sessionLock) {
            if (backgroundHandler != null) {
                // Queued runnables such as a pending burst frame are dropped, and later posts must
                // not find a handler for a dead thread.
                backgroundHandler.removeCallbacksAndMessages(null);
                backgroundHandler = null;
            }
        }
        if (backgroundThread != null) {
            // quitSafely lets already due messages finish, and join waits for the thread to end.
            backgroundThread.quitSafely();
            try {
                backgroundThread.join();
            } catch (final InterruptedException e) {
                e.printStackTrace();
            } finally {
                backgroundThread = null;
                Log.i(TAG, "Background thread 'CameraControllerBackgroundThread' stopped");
            }
        }
    }

    /**
     * If there are several camera devices available, use the next one.
     *
     * @return {@code true} if another camera is connected, {@code false} if for example the requested operation is not available
     * before a previous operation has finished.
     */
    public final boolean switchCamera() throws ShootException {
        if (hasMultipleCameras() && CameraController.READY == captureState) {
            synchronized (sessionLock) {
                // Picks the first cached id other than the current one in HashMap order; with two
                // cameras this toggles, with more the order is not fixed.
                for (final String supportedCameraId : characteristicsCache.keySet()) {
                    if (!supportedCameraId.equals(cameraId)) {
                        closeCamera();
                        open(supportedCameraId, videoMode, surfaceTexture, eventListener);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean toggleVideoMode() throws ShootException {
        boolean success = false;
        // The static flag is flipped before reopening, so the next session is configured for the
        // other mode; only from READY.
        if (supportsVideo() && CameraController.READY == captureState) {
            synchronized (sessionLock) {
                videoMode = !videoMode;
                closeCamera();
                open(cameraId, videoMode, surfaceTexture, eventListener);
                success = true;
            }
        }
        return success;
    }

    /**
     * Plays the system camera sound for a capture: 1 is the shutter sound, 2 the record sound; any
     * other value plays nothing.
     */
    void playSound(final int sound) {
        switch (sound) {
            case 1:
                mediaActionSound.play(MediaActionSound.SHUTTER_CLICK);
                break;
            case 2:
                mediaActionSound.play(MediaActionSound.START_VIDEO_RECORDING);
                break;
            default:
                break;
        }
    }



    /**
     * Only from READY. An unlocked active AF gets a start trigger. If AE reports that flash is
     * needed and the flash is not off, the AE precapture is triggered instead of locking;
     * otherwise AE and AWB are locked at once. A trigger uses two requests, the trigger and then a
     * lock request with meteringCaptureCallback; a plain lock uses one. The triggers are reset to
     * IDLE in the builder so the repeating request does not fire them again.
     */
    public boolean triggerMetering() throws ShootException {
        boolean success = true;
        if (CameraController.READY == captureState) {
            meteringStartTime = SystemClock.elapsedRealtime();

            synchronized (sessionLock) {
                boolean focus = false;
                if (isAutoFocusActive() && !isAutoFocusLocked()) {
                    requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
                    focus = true;
                }
                boolean lockMetering = false;

                if (isAutoExposureActive() && !isAutoExposureLocked()) {
                    // The flash path moves to AUTO_METERING_SCHEDULED so takePhoto defers, and
                    // marks the flash as requested for the still capture.
                    if (aeState != null && CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED == aeState
                            && (requestedFlashMode == null || requestedFlashMode != CaptureRequest.FLASH_MODE_OFF)) {
                        // run the AE precapture sequence, which fires the flash
                        captureState = AUTO_METERING_SCHEDULED;
                        requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
                        Log.i(TAG, "Flash is required");
                        requestedFlashMode = CaptureRequest.FLASH_MODE_SINGLE;
                        focus = true;
                    } else {
                        // In this path the state stays READY, so meteringCaptureCallback's switch
                        // changes nothing.
                        lockMetering = true;
                        requestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, true);
                        requestBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, true);
                        // A forced or torch flash keeps its setting; otherwise still captures
                        // taken with the locked exposure use no flash.
                        if (!isFlashForced() && !isFlashTorchEnabled()) {
                            requestedFlashMode = CaptureRequest.FLASH_MODE_OFF;
                        }
                    }
                }

                // lock white balance if no trigger is pending and it is not locked yet
                if (!focus && isAutoWhiteBalanceActive() && !(isAutoWhiteBalanceActive() && awbLock != null && awbLock)) {
                    requestBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, true);
                    lockMetering = true;
                }

                CaptureRequest autoFocusCaptureRequest = null;
                if (focus || lockMetering) {
                    // The one-shot request carries the triggers; clearing them right after keeps
                    // them out of every later request built from the same builder.
                    autoFocusCaptureRequest = requestBuilder.build();
                    requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                    requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
                }

                if (focus) {
                    try {
                        captureSession.capture(autoFocusCaptureRequest,
                                // Once the trigger has been executed, lock exposure and white balance
                                new CameraCaptureSession.CaptureCallback() {
                                    @Override
                                    public void onCaptureCompleted(final CameraCaptureSession session, final CaptureRequest request, final TotalCaptureResult result) {
                                        // lock exposure and white balance (if they're not locked already)
                                        final Boolean aeLock = result.get(CaptureResult.CONTROL_AE_LOCK);
                                        if (isAutoExposureActive() && aeLock != null && !aeLock) {
                                            requestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, true);
                                        }
                                        final Boolean awbLock = result.get(CaptureResult.CONTROL_AWB_LOCK);
                                        if (isAutoExposureActive() && awbLock != null && !awbLock) {
                                            requestBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, true);
                                        }
                                        try {
                                            captureSession.capture(requestBuilder.build(), meteringCaptureCallback, backgroundHandler);
                                        } catch (final CameraAccessException e) {
                                            throw new RuntimeException(e);
                                        }
                                        updateRepeatingRequest();
                                    }

                                    @Override
                                    public void onCaptureSequenceAborted(final CameraCaptureSession session, final int sequenceId) {
                                        captureState = READY;
                                        Log.w(TAG, "Auto metering sequence aborted after " + (SystemClock.elapsedRealtime() - meteringStartTime) + " ms");
                                    }
                                }, backgroundHandler);
                    } catch (final CameraAccessException | IllegalStateException e) {
                        throw new ShootException("Unable to lock auto metering with AF/AE trigger", e);
                    }
                } else if (lockMetering) {
                    try {
                        captureSession.capture(autoFocusCaptureRequest, meteringCaptureCallback, backgroundHandler);
                        // The trigger path returns true once its first request is sent; this path
                        // returns the outcome of the repeating request update.
                        success = updateRepeatingRequest();
                    } catch (CameraAccessException|IllegalStateException e) {
                        throw new ShootException("Unable to lock auto metering", e);
                    }
                }
            }
        } else {
            success = false;
        }
        return success;
    }

    /**
     * Photo mode prefers continuous picture, video mode continuous video; either falls back to
     * AUTO.
     */
    public boolean setContinuousAutoFocus() {
        boolean success = false;
        if (supportsAutoFocus() && isConnected()) {
            synchronized (sessionLock) {
                if (videoMode) {
                    requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, isModeAvailable(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
                            ? CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO : CaptureRequest.CONTROL_AF_MODE_AUTO);
                } else {
                    requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, isModeAvailable(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                            ? CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE : CaptureRequest.CONTROL_AF_MODE_AUTO);
                }
                success = updateRepeatingRequest();
            }
        }
        return success;
    }

    /**
     * Turns AF off at the last reported focus distance, so the lens holds where auto focus left
     * it.
     */
    public boolean setManualFocus() {
        boolean success = false;
        if (supportsAutoFocus() && supportsManualFocus() && isConnected()) {
            synchronized (sessionLock) {
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
                requestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, focusDistance);
                success = updateRepeatingRequest();
            }
        }
        return success;
    }

    /**
     * AUTO, MACRO and both continuous modes count as auto focus; OFF, EDOF and a mode not reported
     * yet do not.
     */
    public boolean isAutoFocusActive() {
        if (supportsAutoFocus() && isConnected() && afMode != null) {
            switch (afMode) {
                case CameraMetadata.CONTROL_AF_MODE_AUTO:
                case CameraMetadata.CONTROL_AF_MODE_MACRO:
                case CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO:
                case CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE:
                    return true;
            }
        }
        return false;
    }

    /**
     * Sends one request with the AF cancel trigger and resets the builder's trigger to IDLE; the
     * repeating request is not sent again.
     */
    public boolean unlockAutoFocus() throws ShootException {
        boolean success = false;
        if (isAutoFocusActive()) {
            synchronized (sessionLock) {
                requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
                final CaptureRequest request = requestBuilder.build();
                requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);

                try {
                    captureSession.capture(request, null, backgroundHandler);
                    success = true;
                } catch (final CameraAccessException | IllegalStateException e) {
                    throw new ShootException("Unable to unlock auto focus", e);
                }
            }
        }
        return success;
    }

    public boolean isAutoFocusLocked() {
        return isAutoFocusActive()
                && (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState
                || CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState);
    }

    /**
     * With auto focus active, one request in AUTO mode is sent and the repeating request goes back
     * to continuous focus if the camera has it; without continuous modes the repeating request
     * stays in AUTO. In manual focus, continuous focus runs once and manualFocusPending lets
     * previewCaptureCallback return to manual when the lens is stationary.
     */
    public boolean refreshAutoFocus() throws ShootException {
        boolean success = false;
        if (isAutoFocusActive()) {
            afRefreshTime = SystemClock.elapsedRealtime();
            synchronized (sessionLock) {
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                final CaptureRequest request = requestBuilder.build();
                if (videoMode) {
                    if (isModeAvailable(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)) {
                        requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                    }
                } else {
                    if (isModeAvailable(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)) {
                        requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                    }
                }

                try {
                    captureSession.capture(request, null, backgroundHandler);
                    success = updateRepeatingRequest();
                } catch (final CameraAccessException | IllegalStateException e) {
                    throw new ShootException("Unable to refresh auto focus", e);
                }
            }
        }

        // in manual focus mode, focus continuously once and go back to manual focus when the lens is stationary
        else if (supportsAutoFocus() && supportsManualFocus() && isConnected() && afMode != null && afMode == CaptureRequest.CONTROL_AF_MODE_OFF) {
            manualFocusPending = true;
            success = setContinuousAutoFocus();
        }
        return success;
    }

    /**
     * T is inferred as RuntimeException at each call site, so the compiler asks no throws clause;
     * the cast is erased at run time, and the original checked exception is thrown unchanged. The
     * return type lets callers write throw sneakyThrow(...).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // throws a checked exception from a method that does not declare it
        throw (T) thrown;
    }

    /**
     * Receives the camera events of the controller.
     */
    public interface CameraEventListener {

        /**
         * Called when the preview request is running.
         */
        void onPreviewReady();

        /**
         * Sent for every preview result that has any exposure value, not only on change, and any
         * of the three can be null. Like most methods here it may be called off the main thread,
         * from the background thread or, for save events, a pool thread.
         */
        void onExposureChanged(final Long newExposureTime, final Float newExposureAperture, final Integer newExposureIsoSpeed);

        /**
         * The new distance in diopters, sent only when it changes.
         */
        void onFocusDistanceChanged(final Float newFocusDistance);

        /**
         * onAfLocked and onAfNotLocked follow the two AF locked states; onAfUnlocked follows
         * leaving either.
         */
        void onAfLocked();

        void onAfNotLocked();

        void onAfUnlocked();

        void onAeLocked();

        void onAeUnlocked();

        /**
         * onCaptureStarted, onCaptureFailed and onCaptureCompleted cover single photos; a sequence
         * abort is reported as onCaptureFailed too.
         */
        void onCaptureStarted();

        void onCaptureFailed();

        void onCaptureCompleted();

        /**
         * The burst callbacks are sent once per frame, and onPhotoBurstStopped once from
         * stopBurstCapture.
         */
        void onPhotoBurstCaptureStarted();

        void onPhotoBurstCaptureFailed();

        void onPhotoBurstCaptureCompleted();

        void onPhotoBurstStopped();

        /**
         * @param file        the file that was saved.
         * @param imageFormat the format of the saved image ({@link ImageFormat#JPEG} or {@link ImageFormat#RAW_SENSOR}),
         *                    or 2 for a video file.
         */
        void onImageSaved(final File file, final int imageFormat);

        /**
         * Sent after focus returned to manual following a one-time refresh.
         */
        void onFocusReset();

        /**
         * Carries the ShootException of a failed open, session setup, request creation or
         * repeating request update.
         */
        void onConnectionError(final Exception e);

        /**
         * isVideo is true for the thumbnail made by stopVideoRecording and false for the 1/8 scale
         * JPEG thumbnail.
         */
        void onCaptureThumbnailReady(final Bitmap bitmap, final boolean isVideo);

        void onVideoStarted();

        void onVideoStopped();

        /**
         * Sent when writing a capture file throws an IOException; the file is then neither scanned
         * nor reported.
         */
        void onFileWriteFailed();

        /**
         * A full resolution decode of each saved JPEG, skipped while a burst is running.
         */
        void onFullSizeImage(final Bitmap bitmap);

        /**
         * Sent only when the media scan returned a non-null Uri.
         */
        void onMediaScanned(final Uri uri);
    }

    /**
     * Saves a JPEG or RAW {@link Image} into the specified {@link File}.
     */
    private static final class ImageSaver implements Runnable {
        /**
         * The image
         */
        private final Image image;
        /**
         * The file we save the image into.
         */
        private final File file;
        /**
         * The CaptureResult for this image capture
         */
        private final CaptureResult result;
        /**
         * The CameraCharacteristics for this camera device
         */
        private final CameraCharacteristics characteristics;
        /**
         * The ImageReader that owns {@code image}.
         */
        private final RefCountedCloseable<ImageReader> imageReader;
        /**
         * Used only to start the media scan of the written file.
         */
        private final Context context;

        /**
         * Only reached through ImageSaverBuilder.build(), which checks that every part is present.
         */
        private ImageSaver(final Image image, final File file, final CaptureResult result,
                           final CameraCharacteristics characteristics, final RefCountedCloseable<ImageReader> imageReader, final Context context) {
            this.image = image;
            this.file = file;
            this.result = result;
            this.characteristics = characteristics;
            this.imageReader = imageReader;
            this.context = context;
        }

        /**
         * Collects the parts of one capture from different threads: characteristics at request
         * time, file and result from the capture callback, image and reader from the reader
         * listener. Each method is synchronized for that reason.
         */
        public static final class ImageSaverBuilder {
            private Image image;
            private File file;
            private CaptureResult result;
            private CameraCharacteristics characteristics;
            private RefCountedCloseable<ImageReader> imageReader;
            private Context context;

            public ImageSaverBuilder(final Context context) {
                this.context = context;
            }

            /**
             * A null here fails at once instead of leaving a builder that can never complete.
             */
            public synchronized ImageSaverBuilder withCharacteristics(final CameraCharacteristics characteristics) {
                if (characteristics == null) {
                    throw new NullPointerException();
                }
                this.characteristics = characteristics;
                return this;
            }

            public synchronized ImageSaverBuilder withResult(final CaptureResult result) {
                if (result == null) {
                    throw new NullPointerException();
                }
                this.result = result;
                return this;
            }

            public synchronized ImageSaverBuilder withImage(final Image image) {
                if (image == null) {
                    throw new NullPointerException();
                }
                this.image = image;
                return this;
            }

            public synchronized ImageSaverBuilder withImageReader(final RefCountedCloseable<ImageReader> imageReader) {
                if (imageReader == null) {
                    throw new NullPointerException();
                }
                this.imageReader = imageReader;
                return this;
            }

            /**
             * Unlike the other setters, a null file is accepted and simply keeps build() returning
             * null.
             */
            public synchronized ImageSaverBuilder withFile(final File file) {
                this.file = file;
                return this;
            }

            /**
             * Returns null while any part except the context is missing; dispatchImageSaver calls
             * it after each added part and dispatches on the first non-null result.
             */
            public synchronized ImageSaver build() {
                if (image == null || file == null || result == null
                        || characteristics == null || imageReader == null) {
                    return null;
                }
                return new ImageSaver(image, file, result, characteristics, imageReader, context);
            }
        }

        /**
         * Runs on an AsyncTask pool thread. It writes a DNG for RAW images or the JPEG bytes,
         * closes the image, gives back its reader reference and, when the write worked, scans the
         * file and reports it with the image format.
         */
        @Override
        public void run() {
            // Storage that is not mounted for writing ends the task with a RuntimeException before
            // the image is closed.
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                throw new RuntimeException("External storage not mounted with write access.");
            }
            boolean success = false;
            final int format = image.getFormat();
            switch (format) {
                case ImageFormat.RAW_SENSOR: {
                    // DngCreator needs the characteristics and the capture result together, which
                    // is why RAW saving waits for both.
                    final DngCreator dngCreator = new DngCreator(characteristics, result);
                    FileOutputStream output = null;
                    try {
                        output = new FileOutputStream(file);
                        dngCreator.writeImage(output, image);
                        success = true;
                    } catch (final FileNotFoundException ex) {
                        throw new RuntimeException("File '" + file.getAbsolutePath() + "' cannot be opened for writing.", ex);
                    } catch (final IOException e) {
                        Log.e(TAG, "Write to file '" + file.getAbsolutePath() + "' not successful.");
                        e.printStackTrace();
                        eventListener.onFileWriteFailed();
                    } finally {
                        // The image is closed in every case so its reader slot is freed, and
                        // DngCreator is closed after the stream.
                        image.close();
                        if (null != output) {
                            try {
                                output.close();
                            } catch (final IOException e) {
                                e.printStackTrace();
                            }
                        }
                        dngCreator.close();
                    }
                    break;
                }
                case ImageFormat.JPEG: {
                    // A JPEG image has one plane holding the compressed file; the bytes are copied
                    // so they stay usable after the image is closed.
                    final ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                    final byte[] bytes = new byte[buffer.remaining()];
                    buffer.get(bytes);

                    final long thumbnailStartTime = SystemClock.elapsedRealtime();
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    // inSampleSize 8 decodes at one eighth of each side, so a 4000x3000 JPEG gives
                    // a 500x375 thumbnail.
                    options.inSampleSize = 8;
                    options.inPreferQualityOverSpeed = false;
                    final Bitmap thumbnail = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                    Log.d(TAG, "Created capture bitmap thumbnail (" + thumbnail.getWidth() + "x" + thumbnail.getHeight() + ") in " + (SystemClock.elapsedRealtime() - thumbnailStartTime) + " ms");
                    // The thumbnail is sent before the file is written, so it can appear before
                    // the file exists.
                    eventListener.onCaptureThumbnailReady(thumbnail, false);

                    // write file to external media storage
                    FileOutputStream output = null;
                    try {
                        output = new FileOutputStream(file);
                        output.write(bytes);
                        success = true;
                    } catch (final FileNotFoundException ex) {
                        throw new RuntimeException("File '" + file.getAbsolutePath() + "' cannot be opened for writing.", ex);
                    } catch (final IOException e) {
                        Log.e(TAG, "Write to file '" + file.getAbsolutePath() + "' not successful.");
                        e.printStackTrace();
                        eventListener.onFileWriteFailed();
                    } finally {
                        image.close();
                        if (null != output) {
                            try {
                                output.close();
                            } catch (final IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // The full-size decode reads the static state, so it is skipped while any
                    // burst is running.
                    if (CameraController.captureState != CameraController.TAKE_BURST_CAPTURE_STARTED) {
                        final long fullSizeStartTime = SystemClock.elapsedRealtime();
                        options.inSampleSize = 1;
                        final Bitmap fullSizeBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                        Log.d(TAG, "Created full size capture bitmap ("+ fullSizeBitmap.getWidth() + "x"+ fullSizeBitmap.getHeight() +") in " + (SystemClock.elapsedRealtime() - fullSizeStartTime) + " ms");
                        eventListener.onFullSizeImage(fullSizeBitmap);
                    }
                    break;
                }
                default: {
                    Log.e(TAG, "Cannot save image, unexpected image format '" + format + "'");
                    break;
                }
            }

            // if saved successfully, notify gallery so it knows to load the new image
            imageReader.close();
            if (success) {
                MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, new MediaScannerConnection.MediaScannerConnectionClient() {
                    @Override
                    public void onMediaScannerConnected() {
                    }

                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i(TAG, "Media scanner processed '" + path + "'");
                        if (uri != null) {
                            eventListener.onMediaScanned(uri);
                        }
                    }
                });
                // imageFormat is the ImageFormat constant of the image, JPEG or RAW_SENSOR.
                eventListener.onImageSaved(file, format);
            }
        }
    }

    /**
     * Comparator based on area of the given {@link Size} objects.
     */
    private static final class CompareSizesByArea implements Comparator<Size> {
        @Override
        public int compare(final Size lhs, final Size rhs) {
            // The products are taken as long so large sizes cannot overflow int; signum gives -1,
            // 0 or 1, so 4000x3000 against 1920x1080 gives 1.
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
        }
    }

    /**
     * A wrapper for an {@link AutoCloseable} object that implements reference counting to allow
     * for resource management.
     */
    private static final class RefCountedCloseable<T extends AutoCloseable> implements AutoCloseable {
        /**
         * The underlying {@link AutoCloseable} object that each RefCountedCloseable wraps.
         */
        private T referent;

        /**
         * A reference counter indicating how many objects have references to this object.
         */
        private long refCount = 0;

        /**
         * Wrap an {@link AutoCloseable} object.
         */
        public RefCountedCloseable(final T referent) {
            // The wrapper starts at count 0, which stands for the creator's own reference.
            if (referent == null) {
                throw new NullPointerException();
            }
            this.referent = referent;
        }

        /**
         * Increment the reference count and return the wrapped reference.
         *
         * @return the wrapped reference, or {@code null} if the object has been released.
         */
        public synchronized T acquire() {
            // A count below 0 marks a released object. Example: new gives 0, acquire gives 1,
            // close gives 0, a second close gives -1 and closes the referent, and a later acquire
            // returns null.
            if (refCount < 0) {
                return null;
            }
            refCount++;
            return referent;
        }

        public synchronized T get() {
            // Does not change the count and returns null once the referent has been closed.
            return referent;
        }

        @Override
        public synchronized void close() {
            // Calls past the final release do nothing, so the referent is closed at most once.
            if (refCount >= 0) {
                refCount--;

                if (refCount < 0) {
                    try {
                        referent.close();
                    } catch (final Exception e) {
                        // AutoCloseable.close() may throw any Exception; it is rethrown unchecked.
                        throw new RuntimeException(e);
                    } finally {
                        // The field is cleared even when closing throws, so get() afterwards
                        // returns null rather than a half-closed object.
                        referent = null;
                    }
                }
            }
        }
    }
}
