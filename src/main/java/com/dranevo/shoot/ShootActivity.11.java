package com.dranevo.shoot;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageButton;
import android.widget.TextView;
import com.google.android.gms.wearable.h;
import com.google.android.gms.wearable.m;
import com.google.android.vending.licensing.LicenseCheckerCallback;

import app.security.PackageUtils;

public class ShootActivity extends FragmentActivity implements
		h.a, View.OnClickListener, View.OnTouchListener {

	/**
	 * Responsible for handling licensing callbacks.
	 */
	private final class LicenseCallback implements LicenseCheckerCallback {

		@Override
		public final void allow(final int reason) {

			if (isFinishing()) {
				return; // Don't care, we're no longer in control.
			}

			Log.d("ShootActivity", "LicenseCheckerCallback:allow:" + reason);

			enableApplicationStart();
		}

		@Override
		public final void dontAllow(final int reason) {

			if (isFinishing()) {
				return; // Don't care, we're no longer in control.
			}

			// 291: the check should be retried, no dialog in that case
			if (reason != 291) {
				new AlertDialog.Builder(ShootActivity.this)
						.setIcon(R.drawable.ic_error)
						.setTitle(R.string.license_error_dialog_title)
						.setMessage(R.string.license_error_dialog_message)
						.setNeutralButton(
								R.string.license_error_dialog_neutral_button,
								new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(
											final DialogInterface dialog,
											final int which) {
										finish();
									}
								})
						.setPositiveButton(
								R.string.license_error_dialog_positive_button,
								new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(
											final DialogInterface dialog,
											final int which) {
										// Opens the store listing for this package and then
										// finishes, so the user never gets back into the camera
										// from this dialog.
										startActivity(new Intent(
												Intent.ACTION_VIEW,
												Uri.parse("market://details?id="
														+ getApplicationContext()
																.getPackageName())));
										finish();
									}
								}).setCancelable(false).create().show();
			}

			Log.d("ShootActivity", "LicenseCheckerCallback:dontAllow:" + reason);
		}

		@Override
		public final void applicationError(final int reason) {

			if (isFinishing()) {
				return; // Don't care, we're no longer in control.
			}

			Log.d("ShootActivity", "LicenseCheckerCallback:applicationError:" + reason);
		}

		private LicenseCallback() {
		}
	}

	public static class RemoteControlReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {

				// Assumes every ACTION_MEDIA_BUTTON broadcast carries EXTRA_KEY_EVENT; a broadcast
				// without it would throw here.
				KeyEvent e = (KeyEvent) intent
						.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
				// Only the release is acted on; the press is ignored so one button press fires
				// only once.
				if (e.getAction() == KeyEvent.ACTION_UP) {
					if (e.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK
							|| e.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY) {
						// A headset button acts like the camera key
						getInstance().onKeyDown(KeyEvent.KEYCODE_CAMERA, e);
						// Forwards to the static instance, so this needs a live activity; when
						// none has been set the call fails.
						getInstance().onKeyUp(KeyEvent.KEYCODE_CAMERA, e);
					}
				}
			}
		}
	}

	static boolean stealthMode = false;

	private static boolean savedStealthMode = false;

	private static ShootActivity instance;

	private static boolean captureIntentMode = false;

	static boolean burstRunning = false;

	private static boolean cameraReady = false;

	private static boolean busy = false;

	private static int captureMode = 0;

	static int captureMode2 = 0;

	static boolean autoExposure = false;

	CameraController cameraController;

	SharedPreferences preferences;

	private SensorManager sensorManager;

	private ImageButton shutterButton;

	private Sensor accelerometer;

	private Sensor magnetometer;

	AutoFitTextureView textureView;

	private HandlerThread backgroundThread;

	Handler uiHandler;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private AudioManager audioManager;

	private Uri outputUri;

	private RecyclerView overrideList;

	private TextView infoLabel;

	com.google.android.gms.common.api.c apiClient;

	static int burstSequenceStart = 0;

	static PointF focusPoint = new PointF(0.5f, 0.5f);

	static boolean burstMode = false;

	private static long lastTouchTime = 0L;

	private static int touchCount = 0;

	private static long lastTapTime = 0L;

	private static MotionEvent downEvent = null;

	private static MotionEvent lastDownEvent = null;

	private static float swipeDistance = 0.0f;

	private static MotionEvent lastTouchDown = null;

	private static MotionEvent lastEvent = null;

	@Override
	public boolean onTouch(final View v, final MotionEvent event) {

		final int viewId = v.getId();
		final boolean requestNoScrolling;

		// While settings are shown, no gesture is handled and the touch is always consumed.
		if (isSettingsVisible()) {
			requestNoScrolling = true;
		} else {

			switch (event.getActionMasked()) {
			case (MotionEvent.ACTION_DOWN): {

				// Copies are taken because the framework recycles the event after dispatch.
				// downEvent anchors the whole swipe, while lastDownEvent is replaced on each move
				// for the speed estimate.
				downEvent = MotionEvent.obtain(event);
				lastDownEvent = MotionEvent.obtain(event);
				if (!isVideoMode()) updateOverrideUi();
				break;
			}
			case (MotionEvent.ACTION_UP): {

				if (downEvent != null) {

					if (busy) {

						// The horizontal offset is divided by the screen height, not the width, so
						// half a screen height in landscape counts as a full switch.
						final float swipeFraction = ((event.getRawX() - downEvent
								.getRawX()) / getResources()
								.getDisplayMetrics().heightPixels);
						// A swipe snaps to full when it covers half the distance, or when it was
						// quick (at least 500 dp/s) in the right direction; otherwise it springs
						// back. In mode 1 the directions and target values are reversed.
						if (captureMode == 0) {
							fadeOverlay(
									(swipeDistance >= 500.0f && swipeFraction > 0.0f)
											|| swipeFraction >= 0.5f ? 1.0f
											: 0.0f, true);

						} else {
							fadeOverlay(
									(swipeDistance >= 500.0f && swipeFraction < 0.0f)
											|| swipeFraction <= -0.5f ? 0.0f
											: 1.0f, true);
						}

					} else {

						switch (viewId) {
						case (R.id.overrides_pane): {
							if (autoExposure) hideCameraMenu();
							break;
						}
						case (R.id.shadow_frame): {
							// Tap on the shadow frame
							fadeOverlay(0.0f, true);
							hideGalleryMenu();
							break;
						}
						case (R.id.camera_preview): {
							// Tap on the screen
							if (v.isPressed() && event.getEventTime()
									- event.getDownTime() < ViewConfiguration
										.getLongPressTimeout() &&
									(captureMode2 == 0 || 5 == captureMode2) &&
									(CameraController.getMaxAfRegions() > 0 ||
											CameraController.getMaxAeRegions() > 0 ||
											CameraController.getMaxAwbRegions() > 0)) {
								setFocusAt(event.getX(), event.getY(),
										cameraController.isAutoFocusActive() || isOverrideVisible("focus"));
							}

							break;
						}
						}
					}

				}

				// Every finger lift resets busy, so a gesture that began a swipe or pinch cannot
				// leave tap handling blocked.
				busy = false;

				lastTapTime = event.getEventTime();

				break;
			}
			case (MotionEvent.ACTION_POINTER_UP): {

				if (viewId == R.id.camera_preview || viewId == R.id.overrides_pane) {
					if (lastTouchDown != null &&
							CameraController.hasMultipleCameras()) {

						final Float alphaTag = (Float) shutterButton.getTag();
						// The shutter button tag holds the animation progress. Anything below
						// 0.999 (or no tag yet) counts as unfinished and is rolled back to 0; a
						// finished gesture is committed at 1.
						if (alphaTag == null || Math.abs(alphaTag) < 0.999f) {
							animateCameraSwitch(0.0f, true);
						} else {
							animateCameraSwitch(1.0f, false);
						}

					} else if (lastEvent != null &&
							CameraController.supportsVideo()) {

						final Float alphaTag = (Float) shutterButton.getTag();
						if (alphaTag == null || Math.abs(alphaTag) < 0.999f) {
							switchMode(0.0f, true);
						} else {
							switchMode(1.0f, false);
						}

					}

					// Both multi-finger anchors and the swipe anchor are cleared, so lifting a
					// finger never lets a leftover swipe carry on.
					lastTouchDown = null;
					lastEvent = null;
					downEvent = null;
				}

				break;
			}
			case (MotionEvent.ACTION_POINTER_DOWN): {

				if ((viewId == R.id.camera_preview || viewId == R.id.overrides_pane) &&
						captureMode2 == 0 && !busy && !isGalleryMenuVisible()) {
					// Two fingers start the camera-switch gesture and three start the mode-switch
					// gesture. Each clears the other's anchor, so only one can be active.
					switch (event.getPointerCount()) {
					case (2): {
						lastTouchDown = MotionEvent.obtain(event);
						lastEvent = null;
						break;
					}
					case (3): {
						lastTouchDown = null;
						lastEvent = MotionEvent.obtain(event);
						break;
					}
					}
				}

				break;
			}
			case (MotionEvent.ACTION_MOVE): {

				if (lastEvent != null && event.getPointerCount() == 3 &&
						lastEvent.getPointerCount() == 3) {

					// Distance of the first pointer from where the gesture began, in dp. Moving 8
					// dp commits to the gesture.
					final float pinchDistance = (float) Math.sqrt(Math.pow(
							(lastEvent.getRawX() - event.getRawX()),
							2.0d)
							+ Math.pow(
							(lastEvent.getRawY() - event.getRawY()),
							2.0d))
							/ getResources().getDisplayMetrics().density;

					if (captureMode2 == 0 && pinchDistance >= 8.0f) {
						busy = true;
					}

					// Change in spread between the outer fingers, in px. Above 80 dp it looks like
					// a pinch-zoom, so the gesture is not driven.
					final float pinchSpanDistance = (float) Math.abs(Math
							.sqrt(Math
									.pow((lastEvent.getX(0) - lastEvent
											.getX(2)), 2.0d)
									+ Math.pow(
									(lastEvent.getY(0) - lastEvent
											.getY(2)),
									2.0d))
									-
									Math
											.sqrt(Math
													.pow(
															(event
																	.getX(0) - event
																	.getX(2)),
															2.0d)
															+ Math.pow(
															(event
																	.getY(0) - event
																	.getY(2)),
															2.0d)));

					if (busy
							&& pinchSpanDistance <= 80.0f
							* getResources().getDisplayMetrics().density) {

						// Progress is distance over 150 dp, so 75 dp gives 0.5. At full travel it
						// is held at 0.999, just under the commit threshold of the pointer-up
						// check, and the other anchors are dropped.
						float value = pinchDistance / 150.0f;
						if (value >= 1.0f) {

							value = 0.999f;
							lastTouchDown = null;
							downEvent = null;

						}

						switchMode(value, false);

					}

					// A live three-finger gesture ends the move handling here, so the two-finger
					// and swipe branches do not also run.
					break;

				}

				if (lastTouchDown != null && event.getPointerCount() == 2 &&
						lastTouchDown.getPointerCount() == 2) {

					final float pinchDistance = (float) Math.sqrt(Math.pow(
							(lastTouchDown.getRawX() - event.getRawX()),
							2.0d)
							+ Math.pow(
							(lastTouchDown.getRawY() - event.getRawY()),
							2.0d))
							/ getResources().getDisplayMetrics().density;

					if (captureMode2 == 0 && pinchDistance >= 8.0f) {
						busy = true;
					}

					final float pinchSpanDistance = (float) Math.abs(Math
							.sqrt(Math
									.pow((lastTouchDown.getX(0) - lastTouchDown
											.getX(1)), 2.0d)
									+ Math.pow(
									(lastTouchDown.getY(0) - lastTouchDown
											.getY(1)),
									2.0d))
									-
									Math
											.sqrt(Math
													.pow(
															(event
																	.getX(0) - event
																	.getX(1)),
															2.0d)
															+ Math.pow(
															(event
																	.getY(0) - event
																	.getY(1)),
															2.0d)));

					if (busy
							&& pinchSpanDistance <= 80.0f
							* getResources().getDisplayMetrics().density) {

						float value = pinchDistance / 150.0f;
						if (value >= 1.0f) {

							value = 0.999f;
							lastEvent = null;
							downEvent = null;

						}

						animateCameraSwitch(value, false);

					}

					break;

				}
				if (downEvent != null) {

					// Speed in dp per second since the previous move, e.g. 20 dp in 40 ms gives
					// 500. It is skipped when no time has passed, to avoid dividing by zero.
					if (event.getEventTime() > lastDownEvent.getEventTime()) {
						swipeDistance = Math.abs(
								((event.getRawX() - lastDownEvent.getRawX()) /
										getResources().getDisplayMetrics().density) *
										1000f /
										(event.getEventTime() - lastDownEvent.getEventTime()));
					}

					lastDownEvent = MotionEvent.obtain(event);

					// A swipe counts only if it is mostly horizontal and has moved 16 dp, which
					// keeps taps and vertical drags from taking over.
					final boolean horizontalSwipe = Math.abs(event.getRawX()
							- downEvent.getRawX()) > Math.abs(event.getRawY()
							- downEvent.getRawY());
					final float swipeDistanceH = Math.abs(event.getRawX()
							- downEvent.getRawX())
							/ getResources().getDisplayMetrics().density;

					if ((captureMode2 == 0 || 5 == captureMode2) &&
							!isGalleryMenuVisible() &&
							horizontalSwipe &&
							swipeDistanceH >= 16.0f) {
						busy = true;
					}

					if (busy) {

						float swipeFraction = ((event.getRawX() - downEvent
								.getRawX()) / getResources()
								.getDisplayMetrics().heightPixels);
						// Clamped to plus or minus 1 so the overlay alpha stays within 0 to 1.
						if (Math.abs(swipeFraction) > 1.0f) {
							swipeFraction = Math.signum(swipeFraction);
						}

						// Each mode follows only its own direction: rightward for mode 0, leftward
						// for mode 1.
						if (captureMode == 0
								&& swipeFraction >= 0.0f) {
							fadeOverlay(Math.abs(swipeFraction), false);

						} else if (captureMode == 1
								&& swipeFraction <= 0.0f) {
							fadeOverlay(1.0f - Math.abs(swipeFraction), false);
						}

					}

				}

				break;
			}
			}

			// only touches on the preview are passed on to its other listeners
			requestNoScrolling = (viewId != R.id.camera_preview);
		}

		return requestNoScrolling;
	}

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		// 5894 is the immersive-sticky fullscreen flag set. It is applied again on focus and on
		// every visibility change because the system clears it.
		getWindow().getDecorView().setSystemUiVisibility(5894);
    }

	@Override
	protected void onResume() {

		super.onResume();

		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				Log.i("ShootActivity", "Updating system ui flags due to visibility change");
				// immersive sticky fullscreen, navigation hidden
				getWindow().getDecorView().setSystemUiVisibility(5894);
			}
		});

		if (textureView.isAvailable())
		    openCamera();
		else
            textureView.setSurfaceTextureListener(surfaceListener);

		if (accelerometer != null && magnetometer != null) {
			// Both sensors are registered only if both exist; they deliver on the background
			// handler, which onStart must already have created.
			sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL, uiHandler);
			sensorManager.registerListener(sensorListener, magnetometer, SensorManager.SENSOR_DELAY_NORMAL, uiHandler);
		}

		final android.view.WindowManager.LayoutParams	layout;
		// -1 means no override, so the system brightness applies.
		final float			normalBrightness = -1f;

		layout				= getWindow().getAttributes();
		layout.screenBrightness		= preferences.getBoolean("maxbrightness",
											false) ? 1f : normalBrightness;
		getWindow().setAttributes(layout);

		captureMode2 = 0;
        overrideList.setAlpha(0f);
        infoLabel.setAlpha(0f);
		hideCameraMenu();
		hideGalleryMenu();

		updateOverlayVisibility(true);

		setHistogramVisible(preferences.getBoolean("histogram", true), true);

		// savedStealthMode keeps the persisted value so later toggles can compare against it. The
		// tap counter and timer restart on each resume.
		savedStealthMode = stealthMode = preferences.getBoolean("stealthmode", false);
		lastTouchTime = SystemClock.elapsedRealtime();
		touchCount = 0;
		setStealthMode(stealthMode);
		scheduleUpdate();
	}

	  @Override
	    protected void onStart() {
	        super.onStart();
	        // The background thread is created only if none exists, and onStop always tears it
	        // down, so the thread lives from onStart to onStop.
	        if (backgroundThread == null) {
	            backgroundThread = new HandlerThread("ShootBackgroundThread");
	            backgroundThread.start();
	            uiHandler = new Handler(backgroundThread.getLooper());
	            Log.i("ShootActivity", "Background thread 'ShootBackgroundThread' started");
	        }

	        registerReceiver(
	                ringerReceiver,
	                new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION));

	        audioManager
					.registerMediaButtonEventReceiver(new ComponentName(this
							.getPackageName(), RemoteControlReceiver.class
							.getName()));

	        apiClient.b();

			captureIntentMode = false;
			burstRunning = false;

			// Handle camera Intents

			final Intent intent = getIntent();
			// Assumes the launching intent always has an action; a null action throws here.
			final String action = intent.getAction();
			if (action.equals(MediaStore.ACTION_IMAGE_CAPTURE) ||
					action.equals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA)) {

				captureIntentMode = true;
				Log.i("ShootActivity", "Running in capture intent mode");

				final Uri uO = intent
						.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
				if (uO != null) {
					outputUri = uO;
				}

			} else if (action.equals(MediaStore.ACTION_IMAGE_CAPTURE_SECURE) ||
					action.equals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE)) {

				// Secure capture intents set burstRunning rather than captureIntentMode. The
				// output URI is replaced only when one is supplied, so a previous value can
				// remain.
				burstRunning = true;
				Log.i("ShootActivity", "Running in capture secure intent mode");

				final Uri uO = intent
						.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
				if (uO != null) {
					outputUri = uO;
				}

			}

	        // On first start the current versionCode is stored before the check below, so a fresh
	        // install does not also get the new-version dialog.
	        if (preferences.getBoolean("firststart", true)) {

			startActivity(new Intent(this, IntroActivity.class));
			try {
				final PackageInfo pInfo = PackageUtils
						.fetchPackageInfo(getPackageManager(), getPackageName(),
								0);
				final int version = pInfo.versionCode;
				Editor edit = preferences.edit();
				edit.putInt("installedversion", version);
				edit.apply();
			} catch (final PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

		}

			try {

				final PackageInfo pInfo = PackageUtils.fetchPackageInfo(
						getPackageManager(), getPackageName(), 0);
				final int version = pInfo.versionCode;
				// A stored version that differs from the installed one (0 if none) shows the
				// dialog once, then stores the new version.
				if (preferences.getInt("installedversion", 0) != version) {

					new AlertDialog.Builder(this)
							.setIcon(R.drawable.ic_information)
							.setTitle(R.string.new_version_dialog_title)
							.setMessage(R.string.new_version_dialog_message)
							.setNeutralButton(
									R.string.new_version_dialog_neutral_button,
									new DialogInterface.OnClickListener() {
										@Override
										public final void onClick(
												final DialogInterface dialog,
												final int which) {
											startActivity(new Intent(
													ShootActivity.this,
													AboutActivity.class));
											dialog.dismiss();
										}
									})
							.setPositiveButton(android.R.string.ok, null)
							.create().show();

					Editor edit = preferences.edit();
					edit.putInt("installedversion", version);
					edit.apply();

				}

			} catch (final PackageManager.NameNotFoundException e) {
			}

		}

		/** Called when the activity is being stopped.
		 */
		@Override
		protected void onStop () {
			super.onStop();

			unregisterReceiver(ringerReceiver);

			audioManager
			.unregisterMediaButtonEventReceiver(new ComponentName(this
					.getPackageName(), RemoteControlReceiver.class
					.getName()));

	        // The wearable listener is removed before the client is disconnected.
	        m.c.b(apiClient, this);

			apiClient.c();

	        if (uiHandler != null) {
	            // Pending work is dropped and the handler is set to null before the thread quits,
	            // so nothing can post to a thread that has stopped.
	            uiHandler.removeCallbacksAndMessages(null);
	            uiHandler = null;
	        }
	        if (backgroundThread != null) {
	            // quitSafely lets messages that are already due run first; join then waits for the
	            // thread to end. The reference is cleared even if the wait is interrupted, so
	            // onStart will create a new one.
	            backgroundThread.quitSafely();
	            try {
	                backgroundThread.join();
	            } catch (InterruptedException e) {
	                e.printStackTrace();
	            } finally {
	                backgroundThread = null;
	                Log.i("ShootActivity", "Background thread 'ShootBackgroundThread' stopped");
	            }
	        }

			startService(new Intent(this, NotifyWearableService.class));

	}

}
