package com.dranevo.shoot;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.g;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.util.Range;
import android.util.Rational;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import com.google.android.gms.wearable.h;
import java.io.File;
import java.util.List;

import app.security.PackageUtils;

public class ShootActivity extends g implements View.OnClickListener, View.OnTouchListener, h.a {

	private static ShootActivity instance;
	static int captureMode2 = 0;
	private static boolean limitedEdition = true;
	private static boolean skipReview = false;
	private static boolean captureIntentMode = false;
	static boolean externalCapture = false;
	static int currentMode = 0;
	private static int connectionRetries = 0;
	private static boolean introShown = false;
	static boolean aeLocked = false;
	static boolean exposureCompensationActive = false;
	private static boolean restarting = false;
	static boolean initialized = false;
	private static boolean cameraReady = false;
	private static int orientation = 0;
	static boolean stealthMode = false;
	private static MotionEvent lastDownEvent = null;
	CameraController cameraController;
	private Exception connectionError;
	Handler handler;
	SharedPreferences preferences;
	OverrideManager overrides;
	private PresetManager presets;
	File lastCaptureFile;
	Uri lastCaptureUri;
	private Uri outputUri;
	ImageView gridView;
	private Bitmap fullSizeImage;
	private ProgressBar exposureProgress;
	private Long exposureTime;
	private Float aperture;
	private RecyclerView overrideList;
	AutoFitTextureView textureView;
	private TextView exposureDetails;
	private TextView infoLabel;
	private ImageView flashIcon;
	ImageView thumbnail;
	private Integer iso;
	private int burstCount;
	private Thread recordingTimer;
	private long recordingStart;
	private boolean manualFocusSupported;
	private Float focusDistance;
	private Range<Float> focusRange;
	List<File> capturedFiles;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private CameraController.CameraEventListener cameraListener = new CameraController.CameraEventListener() {

		@Override
		public void onPreviewReady() {
			ShootActivity.this.connectionError = null;
			// A working preview ends the error streak, so later failures get a fresh set of 5
			// retries.
			ShootActivity.resetRetryCount();
			ShootActivity.this.initExposureCompensation();
			if (ShootActivity.stealthMode) {
				ShootActivity.this.setStealthMode(ShootActivity.stealthMode);
			}
			ShootActivity.this.manualFocusSupported = CameraController.supportsManualFocus();
			ShootActivity.this.focusRange = CameraController.getFocusRange();
			// Presets are stored per capture type and camera
			ShootActivity.this.presets.load(new StringBuilder()
					.append(CameraController.isVideoMode() ? "overridesvideo" : "overridesphoto")
					.append(CameraController.getCameraId()).append("presets").toString());
			ShootActivity.this.refreshOverrides();
			if (!ShootActivity.externalCapture) {
				if (ShootActivity.this.lastCaptureFile == null) {
					ShootActivity.this.findLastCapture();
				} else if (ShootActivity.this.thumbnail.getVisibility() != View.VISIBLE) {
					ShootActivity.this.showLastCaptureThumbnail();
				}
			}
			ShootActivity.this.updateControls();
			ShootActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ShootActivity.this.getWindow().getDecorView().setSystemUiVisibility(5894);
					final AutoFitTextureView plocker = ShootActivity.this.textureView;
					int hgaspect = ShootActivity.this.cameraController.previewSize.getWidth();
					int vgaspect = ShootActivity.this.cameraController.previewSize.getHeight();
					if (hgaspect < 0 || vgaspect < 0) throw new IllegalArgumentException("Size cannot be negative.");
					// Relayout only when the preview size actually changes, which avoids a layout
					// pass on every session start.
					if (hgaspect != plocker.ratioWidth || vgaspect != plocker.ratioHeight) {
						plocker.ratioWidth = hgaspect;
						plocker.ratioHeight = vgaspect;
						Log.d("AutoFitTextureView", "Texture aspect ratio changed to " + new Rational(plocker.ratioWidth, plocker.ratioHeight) + " (" + plocker.ratioWidth + "x" + plocker.ratioHeight + ")");
						if (!plocker.isLayoutRequested()) {
							plocker.requestLayout();
						}
					}
					ShootActivity.this.updateGridOverlay(!ShootActivity.cameraReady && ShootActivity.this.preferences.getBoolean("previewgrid", false));
					ShootActivity.this.updateOverlayVisibility(true);
					ShootActivity.this.updateAimRings(true);
					DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
					// The slide-in plays only until the intro overlay has been hidden. Later
					// previews just make the list opaque.
					if (!ShootActivity.introShown) {
						// Slide the override list in from the left on first start
						ShootActivity.this.overrideList.setAlpha(0f);
						ShootActivity.this.overrideList.setTranslationX(-ShootActivity.this.overrideList.getWidth());
						ShootActivity.this.overrideList.animate().alpha(1f).translationX(0f).setInterpolator(decelerateInterpolator).setDuration(200L).setStartDelay(1200L).withEndAction(new Runnable() {
							@Override
							public void run() {
								ShootActivity.hideIntroOverlay();
							}
						}).start();
					} else {
						ShootActivity.this.overrideList.setAlpha(1f);
					}
					ShootActivity.this.exposureDetails.animate().alpha(0.7F).setInterpolator(decelerateInterpolator).setDuration(500L).setStartDelay(1200L).start();
					ShootActivity.this.flashIcon.animate().alpha(ShootActivity.this.preferences.getBoolean("histogram", false) ? 0.7F : 0.3F).setInterpolator(decelerateInterpolator).setDuration(500L).setStartDelay(1200L).start();
				}
			});
		}

		@Override
		public void onFullSizeImage(final Bitmap image) {
			ShootActivity.this.fullSizeImage = image;
			ShootActivity.this.showFullSizeImage(image);
		}

		@Override
		public void onCaptureThumbnailReady(final Bitmap bitmap, final boolean isScanMode) {
			Log.w("ShootActivity", "onCaptureThumbnailReady()");
			ShootActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ShootActivity.this.gridView.setVisibility(View.GONE);
					// During a burst each frame replaces the thumbnail without the pop animation,
					// so the animation does not restart for every shot.
					if (!ShootActivity.this.overrides.hasOverride("burst")) {
						ShootActivity.this.thumbnail.setVisibility(View.INVISIBLE);
						ShootActivity.this.thumbnail.setImageBitmap(bitmap);
						// Record the starting scale and offset before rotateView and
						// setThumbnailVisible change them, then read the final values afterwards.
						// The thumbnail starts at 80% of the old scale at the old offset and
						// overshoots into the final pose. Reordering these steps would break the
						// animation.
						float scaleX = ShootActivity.this.thumbnail.getScaleX();
						float scaleY = ShootActivity.this.thumbnail.getScaleY();
						float translationY = ShootActivity.this.thumbnail.getTranslationY();
						ShootActivity.this.rotateView(ShootActivity.this.thumbnail, true);
						ShootActivity.this.setThumbnailVisible(true);
						float scaleX2 = ShootActivity.this.thumbnail.getScaleX();
						float scaleY2 = ShootActivity.this.thumbnail.getScaleY();
						float translationY2 = ShootActivity.this.thumbnail.getTranslationY();
						ShootActivity.this.thumbnail.setScaleX(scaleX * 0.8f);
						ShootActivity.this.thumbnail.setScaleY(scaleY * 0.8f);
						ShootActivity.this.thumbnail.setTranslationY(translationY);
						ShootActivity.this.thumbnail.setVisibility(View.VISIBLE);
						ShootActivity.this.thumbnail.animate().alpha(1.0f).scaleX(scaleX2).scaleY(scaleY2).translationY(translationY2).setInterpolator(new OvershootInterpolator(1.5F)).setDuration(400L).setStartDelay(0L).withEndAction(new Runnable() {
							@Override
							public void run() {
								// The grid returns only after the animation ends, and only in scan
								// mode.
								if (isScanMode) {
									ShootActivity.this.gridView.setVisibility(View.VISIBLE);
								}
							}
						}).start();
						return;
					}
					ShootActivity.this.thumbnail.setImageBitmap(bitmap);
					ShootActivity.this.rotateView(ShootActivity.this.thumbnail, true);
					ShootActivity.this.setThumbnailVisible(true);
				}
			});
		}

		@Override
		public void onMediaScanned(Uri uri) {
			ShootActivity.this.lastCaptureUri = uri;
		}

		@Override
		public void onImageSaved(File file, int i) {
			switch (i) {
				case 2:
					ShootActivity.this.lastCaptureFile = file;
					// The URI is cleared until onMediaScanned supplies the one for this file, so a
					// stale URI never refers to the new capture.
					ShootActivity.this.lastCaptureUri = null;
					if (ShootActivity.this.capturedFiles != null) {
						ShootActivity.this.capturedFiles.add(ShootActivity.this.lastCaptureFile);
					}
					// The capture is handed back and the activity finishes only when the caller
					// gave an output URI.
					if ((ShootActivity.captureIntentMode || ShootActivity.externalCapture) && ShootActivity.this.outputUri != null) {
						ShootActivity.this.returnCapture(file);
						ShootActivity.this.finish();
					}
					break;
				case 32:
					break;
				case 256:
					ShootActivity.this.lastCaptureFile = file;
					ShootActivity.this.lastCaptureUri = null;
					if (ShootActivity.this.capturedFiles != null) {
						ShootActivity.this.capturedFiles.add(ShootActivity.this.lastCaptureFile);
					}
					if ((ShootActivity.captureIntentMode || ShootActivity.externalCapture) && ShootActivity.this.outputUri != null) {
						ShootActivity.this.returnCapture(file);
						ShootActivity.this.finish();
					}
					break;
				default:
					Log.w("ShootActivity", "Capture saved in file '" + file + "' with unknown image format: " + i);
					break;
			}
			// Review runs for every reported format, including unknown ones, and only when review
			// is not skipped and the limited edition is off.
			if (!ShootActivity.skipReview && !ShootActivity.limitedEdition) {
				ShootActivity.this.showCaptureReview();
			}
		}

		@Override
		public void onConnectionError(Exception e) {
			// Only the first error since the last working preview is kept, so the final error
			// dialog reports the original cause rather than a retry's failure.
			if (ShootActivity.this.connectionError == null) {
				ShootActivity.this.connectionError = e;
			}
			new RuntimeException("onConnectionError(): Camera connection error", e).printStackTrace();
			ShootActivity.connectionRetries++;
			// Give up after more than 5 attempts, or when there is no handler to schedule a retry
			// on.
			if (ShootActivity.connectionRetries > 5 || ShootActivity.this.handler == null) {
				ShootActivity.this.showCameraError(ShootActivity.this.connectionError);
				return;
			}
			Log.i("ShootActivity", "Retry " + ShootActivity.connectionRetries + "/" + 5 + " to create capture session in " + 1000 + " ms...");
			// Drop pending retries first, so repeated errors cannot stack several reopen attempts.
			ShootActivity.this.handler.removeCallbacksAndMessages(null);
			ShootActivity.this.handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Shut down the old session before reopening, so the camera is not opened
					// twice.
					ShootActivity.this.cameraController.shutdown();
					ShootActivity.this.openCamera();
				}
			}, 1000L);
		}

		@Override
		public void onFocusDistanceChanged(final Float distance) {
			ShootActivity.this.focusDistance = distance;
			if (ShootActivity.this.focusRange != null && ShootActivity.this.focusDistance != null) {
				// Normalise the reported distance against the upper end of the focus range and
				// clamp it to 1, so the bar runs from 0 to 360. For example, distance 5 with an
				// upper bound of 10 gives 0.5, which becomes 180.
				float norm = distance / ShootActivity.this.focusRange.getUpper();
				final int round = Math.round((norm > 1.0F ? 1.0F : norm) * 360.0F);
				ShootActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Never animate below 4, so a small sliver of the bar stays visible even
						// at the nearest focus.
						ObjectAnimator.ofInt(ShootActivity.this.exposureProgress, "progress", round > 4 ? round : 4).setDuration(200L).start();
					}
				});
			}
		}

		@Override
		public void onExposureChanged(Long nanos, Float fstops, Integer iso) {
			ShootActivity.this.exposureTime = nanos;
			ShootActivity.this.aperture = fstops;
			ShootActivity.this.iso = iso;
			String exp = "";
			// Line breaks keeping the layout when a value is missing
			String padding = "";
			final SpannableStringBuilder exposureDetailsText = new SpannableStringBuilder();
			if (nanos != null && nanos > 0L) {
				float n = nanos.longValue() / 1e9F;
				// While auto exposure runs unlocked, the shutter time is rounded to coarse steps
				// so the readout does not flicker between neighbouring values.
				if (!ShootActivity.this.cameraController.isAutoExposureLocked() && ShootActivity.this.cameraController.isAutoExposureActive()) {
					// Times above a third of a second are shown in seconds with one decimal, so
					// 0.5 s reads "0.5 s".
					if (n > 0.33333334F) {
						exp = Math.round(10F * n) / 10F + " s";
					} else if (n > 1/20F) {
						// Between 1/20 and 1/3 s the reciprocal is shown exactly. For example, 1/8
						// s reads "1/8 s".
						exp = "1/" + Math.round(1/n) + " s";
					} else if (n > 1/200F) {
						// Between 1/200 and 1/20 s the reciprocal is rounded to tens. For example,
						// 1/60 s gives round(1/0.1667) = 6, which reads "1/60 s".
						exp = "1/" + Math.round((1/(n*10))) * 10 + " s";
					} else if (Math.round((1/(n*50))) * 50 < 1000) {
						exp = "1/" + Math.round((1/(n*50))) * 50 + " s";
					} else {
						// At 1/1000 s and faster the reciprocal is rounded to hundreds and has no
						// unit suffix. For example, 1/1000 s reads "1/1000".
						exp = "1/" + Math.round(1/(n*100))*100;
					}
				} else {
					// With exposure locked or not automatic, the value is shown closer to what was
					// set.
					if (n > 0.33333334F) {
						exp = Math.round(10F * n) / 10F + " s";
					} else if (Math.round(1/n) < 1000) {
						// Reciprocals from 201 to 999 are rounded to tens. For example, 1/250 s
						// reads "1/250 s".
						if (Math.round(1/n) > 200) {
							exp = "1/" + Math.round(1/n/10)*10 + " s";
						} else {
							exp = "1/" + Math.round(1/n) + " s";
						}
					} else if (Math.round(1/n) >= 10000) {
						exp = "1/" + Math.round(1/n/100)*100;
					} else {
						exp = "1/" + Math.round(1/n/10)*10;
					}
				}
				exposureDetailsText.append(exp + "\n");
			} else {
				// Each missing value adds one line break, appended after the present values, so
				// the label keeps the same number of lines.
				padding = "" + "\n";
			}
			if (fstops != null && fstops > 0F) {
				exp = "\u0192";
				exposureDetailsText.append(exp, new TextAppearanceSpan(ShootActivity.this.getApplicationContext(), R.style.TextAppearance_ExposureDetails_Fstop), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				float localFStop = fstops;
				// Whole f-numbers drop the decimal and others keep one place, so 2.0 reads "/2"
				// and 1.8 reads "/1.8".
				exp = localFStop == Math.round(localFStop)
						? "/" + Math.round(localFStop)
						: "/" + Math.round(10F * localFStop) / 10F;
				exposureDetailsText.append(exp + "\n");
			} else {
				padding = padding + "\n";
			}
			if (iso != null && iso > 0) {
				exp = "ISO";
				exposureDetailsText.append(exp, new TextAppearanceSpan(ShootActivity.this.getApplicationContext(), R.style.TextAppearance_ExposureDetails_Iso), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				int isoValue = iso;
				// A locked ISO is shown exactly. Otherwise values under 100 round to tens and
				// others to fifties. For example, 87 becomes 90 and 430 becomes 450.
				exp = " " + (ShootActivity.this.cameraController.isAutoExposureLocked() ? isoValue
						: (isoValue < 100 ? Math.round(isoValue/10.0F)*10 : Math.round(isoValue/50.0F)*50));
				exposureDetailsText.append(exp);
			} else {
				padding = padding + "\n";
			}
			// When no value is present the label is left unchanged, so the previous readout stays
			// on screen.
			if (exposureDetailsText.length() > 0) {
				exposureDetailsText.append(padding);
				ShootActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ShootActivity.this.exposureDetails.setText(exposureDetailsText);
					}
				});
			}
		}

		@Override
		public void onAfLocked() {
			ShootActivity.this.updateAimRings(false);
		}

		@Override
		public void onAfNotLocked() {
			ShootActivity.this.updateAimRings(false);
		}

		@Override
		public void onAfUnlocked() {
			ShootActivity.this.updateAimRings(false);
		}

		@Override
		public void onFocusReset() {
			if (ShootActivity.this.focusDistance != null && ShootActivity.this.overrides.hasOverride("focus")) {
				ShootActivity.this.addOverride(R.id.override_focus, ShootActivity.this.focusDistance);
				if (ShootActivity.this.isOverrideVisible("focus")) {
					SeekBar focusControl = (SeekBar) ShootActivity.this.findViewById(R.id.override_details_seekbar);
					if (focusControl != null) {
						// The seekbar runs inversely to distance on a ×1000 scale. For example, a
						// distance of 0.25 sets the progress to max − 250.
						focusControl.setProgress(focusControl.getMax() - Math.round(1000.0F * ShootActivity.this.focusDistance.floatValue()));
					}
				}
			}
		}

		@Override
		public void onAeLocked() {
			ShootActivity.this.updateAimRings(false);
			if (ShootActivity.introShown) {
				ShootActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ShootActivity.this.exposureDetails.setAlpha(1f);
					}
				});
			}
			if (ShootActivity.aeLocked) {
				ShootActivity.this.showSnackbar(R.string.snackbar_ae_locked);
			}
		}

		@Override
		public void onAeUnlocked() {
			ShootActivity.this.updateAimRings(false);
			if (ShootActivity.introShown) {
				ShootActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ShootActivity.this.exposureDetails.setAlpha(0.7F);
					}
				});
			}
			// This check reads aeLocked before resetExposureLock runs, so the reset must stay
			// after it.
			if (ShootActivity.aeLocked && ShootActivity.this.cameraController.isAutoExposureActive()) {
				ShootActivity.this.showSnackbar(R.string.snackbar_ae_unlocked);
			}
			ShootActivity.resetExposureLock();
		}

		@Override
		public void onCaptureStarted() {
			if (ShootActivity.this.cameraController.isFlashFiring()) {
				ShootActivity.this.playFeedback(1, false, true);
			}
			ShootActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
				}
			});
		}

		@Override
		public void onCaptureCompleted() {
			ShootActivity.this.playFeedback(0, true, false);
			if (ShootActivity.exposureCompensationActive) {
				ShootActivity.this.showOverrideDetails("exposurecompensation");
			}
			try {
				if (ShootActivity.this.cameraController.isAutoFocusActive()) {
					ShootActivity.this.cameraController.unlockAutoFocus();
				}
				// A user exposure lock keeps both white balance and exposure locked across
				// captures. Autofocus is released either way.
				if (!ShootActivity.aeLocked) {
					if (ShootActivity.this.cameraController.isAwbLocked()) {
						ShootActivity.this.cameraController.unlockAutoWhiteBalance();
					}
					if (ShootActivity.this.cameraController.isAutoExposureActive()) {
						ShootActivity.this.cameraController.unlockAutoExposure();
					}
				}
			} catch (ShootException e) {
				e.printStackTrace();
			}
			ShootActivity.captureMode2 = 0;
			// Every completed still, burst frame and video counts as one exposure.
			ShootActivity.this.preferences.edit().putInt("exposures", ShootActivity.this.preferences.getInt("exposures", 0) + 1).apply();
			if (ShootActivity.limitedEdition) {
				// Every tenth exposure, or after the first week, point to the full version
				if (ShootActivity.this.preferences.getInt("exposures", 1) % 10 == 0) {
					new AlertDialog.Builder(ShootActivity.this).setIcon(R.drawable.ic_information).setTitle(R.string.limited_edition_exposures_dialog_title).setMessage(R.string.limited_edition_exposures_dialog_message).setNeutralButton(R.string.limited_edition_dialog_google_play, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ShootActivity.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.dranevo.shoot")));
						}
					})
						.setPositiveButton(android.R.string.ok, null).setCancelable(false).create()
						.show();
				} else {
					try {
						// 8.64e7 ms is one day, so after more than 7 days since install this
						// dialog appears on every exposure that is not a tenth one.
						if ((System.currentTimeMillis() - PackageUtils.fetchPackageInfo(ShootActivity.this.getPackageManager(), ShootActivity.this.getPackageName(), 0).firstInstallTime) / 8.64e7F > 7.0F) {
							new AlertDialog.Builder(ShootActivity.this).setIcon(R.drawable.ic_information).setTitle(R.string.limited_edition_time_dialog_title).setMessage(R.string.limited_edition_time_dialog_message).setNeutralButton(R.string.limited_edition_dialog_google_play, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									ShootActivity.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.dranevo.shoot")));
								}
							})
									.setPositiveButton(android.R.string.ok, null).setCancelable(false).create()
									.show();
						}
					} catch (PackageManager.NameNotFoundException ignored) {
						// If the package lookup fails, only the time-based reminder is skipped.
						ignored.printStackTrace();
					}
				}
			}
		}

		@Override
		public void onCaptureFailed() {
			if (ShootActivity.exposureCompensationActive) {
				ShootActivity.this.showOverrideDetails("exposurecompensation");
			}
			try {
				if (ShootActivity.this.cameraController.isAutoFocusActive()) {
					ShootActivity.this.cameraController.unlockAutoFocus();
				}
				if (!ShootActivity.aeLocked) {
					if (ShootActivity.this.cameraController.isAwbLocked()) {
						ShootActivity.this.cameraController.unlockAutoWhiteBalance();
					}
					if (ShootActivity.this.cameraController.isAutoExposureActive()) {
						ShootActivity.this.cameraController.unlockAutoExposure();
					}
				}
			} catch (ShootException e) {
				e.printStackTrace();
			}
			ShootActivity.captureMode2 = 0;
			ShootActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
				}
			});
		}

		@Override
		public void onPhotoBurstCaptureStarted() {
			ShootActivity.this.playFeedback(1, false, true);
		}

		@Override
		public void onPhotoBurstCaptureCompleted() {
			ShootActivity.this.burstCount++;
			// The count is overlaid from the second frame on, so a single frame shows no number.
			if (ShootActivity.this.burstCount > 1) {
				ShootActivity.this.showOverlayText("" + ShootActivity.this.burstCount, false);
			}
			ShootActivity.this.preferences.edit().putInt("exposures", ShootActivity.this.preferences.getInt("exposures", 0) + 1).apply();
		}

		@Override
		public void onPhotoBurstCaptureFailed() {
			Log.d("ShootActivity", "onPhotoBurstCaptureFailed()");
		}

		@Override
		public void onPhotoBurstStopped() {
			try {
				if (ShootActivity.this.cameraController.isAutoFocusActive()) {
					ShootActivity.this.cameraController.unlockAutoFocus();
				}
				if (!ShootActivity.aeLocked) {
					if (ShootActivity.this.cameraController.isAwbLocked()) {
						ShootActivity.this.cameraController.unlockAutoWhiteBalance();
					}
					if (ShootActivity.this.cameraController.isAutoExposureActive()) {
						ShootActivity.this.cameraController.unlockAutoExposure();
					}
				}
			} catch (ShootException e) {
				e.printStackTrace();
			}
			ShootActivity.captureMode2 = 0;
		}

		@Override
		public void onVideoStarted() {
			ShootActivity.this.resetExposureDisplay();
			// Fade the exposure details out before fading the recording label in, so the two never
			// overlap.
			ShootActivity.this.exposureDetails.animate().alpha(0f).setStartDelay(0L).setDuration(200L).setInterpolator(new DecelerateInterpolator()).withEndAction(new Runnable() {
				@Override
				public void run() {
					ShootActivity.this.infoLabel.animate().alpha(0.7F).setStartDelay(0L).setDuration(200L).setInterpolator(new DecelerateInterpolator()).start();
				}
			}).start();
			ShootActivity.this.recordingStart = SystemClock.elapsedRealtime();
			// Updates the recording time once a second until interrupted
			ShootActivity.this.recordingTimer = new Thread() {
				@Override
				public void run() {
					try {
						while (!isInterrupted()) {
							ShootActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The elapsed seconds are split into hours, minutes and
									// seconds, with minutes and seconds zero-padded. For example,
									// 3725 s shows "1:02:05".
									int seconds = (int) ((SystemClock.elapsedRealtime() - ShootActivity.this.recordingStart) / 1000L);
									int hours = seconds / 3600;
									int minutes = (seconds - hours * 60 * 60) / 60;
									seconds = seconds - hours * 60 * 60 - minutes * 60;
									SpannableStringBuilder prefix = new SpannableStringBuilder();
									prefix.append("●", new TextAppearanceSpan(ShootActivity.this.getApplicationContext(), R.style.TextAppearance_ExposureDetails_Rec), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
									prefix.append(" " + ShootActivity.this.getString(R.string.details_rec) + "\n" + "\n" + hours + (minutes >= 10 ? ":" : ":0") + minutes + (seconds >= 10 ? ":" : ":0") + seconds);
									ShootActivity.this.infoLabel.setText(prefix);
								}
							});
							// Interrupting the thread during this sleep throws
							// InterruptedException and ends the loop, which is how onVideoStopped
							// stops the timer.
							Thread.sleep(1000L);
						}
					} catch (InterruptedException ignored) {
					}
				}
			};
			ShootActivity.this.recordingTimer.start();
		}

		@Override
		public void onVideoStopped() {
			ShootActivity.this.playFeedback(0, true, false);
			ShootActivity.this.endHistogramUpdate();
			ShootActivity.this.infoLabel.animate().alpha(0f).setStartDelay(0L).setDuration(200L).setInterpolator(new DecelerateInterpolator()).withEndAction(new Runnable() {
				@Override
				public void run() {
					ShootActivity.this.exposureDetails.animate().alpha(0.7F).setStartDelay(0L).setDuration(200L).setInterpolator(new DecelerateInterpolator()).start();
				}
			}).start();
			// With no timer running, no duration is logged or shown, but the exposure is still
			// counted.
			if (ShootActivity.this.recordingTimer != null) {
				Log.i("ShootActivity", "Captured " + Math.round((SystemClock.elapsedRealtime() - ShootActivity.this.recordingStart) / 1000F) + " seconds of video");
				ShootActivity.this.showOverlayText(ShootActivity.this.getString(R.string.snackbar_captured_video, Integer.valueOf(Math.round((SystemClock.elapsedRealtime() - ShootActivity.this.recordingStart) / 1000F))), true);
				ShootActivity.this.recordingTimer.interrupt();
				ShootActivity.this.recordingTimer = null;
			}
			ShootActivity.this.preferences.edit().putInt("exposures", ShootActivity.this.preferences.getInt("exposures", 0) + 1).apply();
		}

		@Override
		public void onFileWriteFailed() {
			ShootActivity.this.showSnackbar(R.string.snackbar_save_fail);
		}

	};

}
