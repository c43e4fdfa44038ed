/*
 * Listens for Wearable data-layer events from a paired node and turns them into a single ongoing
 * full-screen notification, and keeps the latest thumbnail in the default shared preferences. A
 * changed "/connected" item posts the notification. Its first page opens ShutterActivity, and two
 * extra pages open PreviewActivity and ReviewActivity. Deleting that item or losing the peer
 * cancels it. Thumbnail messages are Base64-encoded and stored under one preference key, and each
 * new one overwrites the last. The public path and key constants name the shared protocol, while
 * "/config" changes are only logged here.
 */
package com.dranevo.shoot;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;

public class WearApiService extends WearableListenerService {
    private static final String TAG = "WearApiService";

    private NotificationManager mNotificationManager;
    private SharedPreferences mPreferences;

    public static final String DATA_CONNECTED_PATH = "/connected";
    public static final String DATA_CONFIG_PATH = "/config";

    public static final String DATA_CONFIG_KEY_ORIENTATION = "orientation";
    public static final String DATA_CONFIG_KEY_FRONT = "front";
    public static final String DATA_CONFIG_KEY_REAR = "rear";
    public static final String DATA_CONFIG_KEY_PHOTO = "photo";
    public static final String DATA_CONFIG_KEY_BURST = "burst";
    public static final String DATA_CONFIG_KEY_TIMER = "timer";
    public static final String DATA_CONFIG_KEY_FLASH_OFF = "flash-off";
    public static final String DATA_CONFIG_KEY_FLASH_ON = "flash-on";
    public static final String DATA_CONFIG_KEY_FLASH_AUTO = "flash-auto";
    public static final String DATA_CONFIG_KEY_VIDEO = "video";

    /**
     * Tri-state values for feature entries; the config handler below reads each config entry with
     * getInt, and an absent key reads as 0, which equals FEATURE_DISABLED.
     */
    public static final int FEATURE_DISABLED = 0;
    public static final int FEATURE_ENABLED = 1;
    public static final int FEATURE_AVAILABLE = 2;

    public static final String DATA_CONFIG_KEY_VIDEO_REC = "video-rec";

    public static final String MESSAGE_FRAME_PATH = "/frame";

    public static final String MESSAGE_REQUEST_PHOTO_PATH = "/request-photo";
    public static final String MESSAGE_REQUEST_VIDEO_PATH = "/request-video";
    public static final String MESSAGE_REQUEST_CAPTURE_PATH = "/request-capture";
    public static final String MESSAGE_REQUEST_PREVIEW_PATH = "/request-preview";
    public static final String MESSAGE_REQUEST_FRONT_PATH = "/request-front";
    public static final String MESSAGE_REQUEST_REAR_PATH = "/request-rear";

    public static final String MESSAGE_THUMBNAIL_PATH = "/thumbnail";
    public static final String MESSAGE_EXPOSED_PATH = "/exposed";

    public static final String PREF_THUMBNAIL_KEY_DATA = "data";

    /**
     * One fixed id means each notify replaces the previous notification instead of stacking, and
     * every cancel call targets that same notification.
     */
    private static final int NOTIFICATION_ID = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // Both fields are set here before any listener callback runs; the handlers below use them
        // without null checks.
        mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    }
    @Override
    public void onPeerConnected(Node peer) {
        super.onPeerConnected(peer);
        Log.d(TAG, "Peer connected");
    }

    @Override
    public void onPeerDisconnected(Node peer) {
        super.onPeerDisconnected(peer);
        // Cancelling an id with nothing posted does nothing, so this is harmless when no
        // "/connected" item was ever seen.
        mNotificationManager.cancel(NOTIFICATION_ID);
        Log.i(TAG, "Cancelled notification as connection to peer was lost");
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        if (MESSAGE_THUMBNAIL_PATH.equals(messageEvent.getPath())) {
            // NO_WRAP keeps the encoded payload on one line with no newline characters; apply()
            // writes asynchronously, so a reader right after this call may briefly see the old
            // value.
            mPreferences.edit()
                    .putString(PREF_THUMBNAIL_KEY_DATA,
                            Base64.encodeToString(messageEvent.getData(), Base64.NO_WRAP))
                    .apply();
            Log.d(TAG, "Thumbnail data stored in preferences");
        }
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        // Events are handled in buffer order, so a change followed by a delete of "/connected" in
        // the same batch ends with the notification cancelled. Paths are matched exactly, and only
        // the CHANGED and DELETED types are acted on.
        for (DataEvent event : dataEvents) {
            Log.d(TAG, "Data item change: " + event);
            DataItem item = event.getDataItem();
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                if (item.getUri().getPath().equals(DATA_CONNECTED_PATH)) {
                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    // The background matches the display size in pixels; for a 320x320 screen,
                    // ARGB_8888 uses 4 bytes per pixel, so 320*320*4 = 409,600 bytes.
                    Bitmap background = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels,
                            Bitmap.Config.ARGB_8888);
                    background.eraseColor(getResources().getColor(R.color.grey));

                    // Each page is its own notification carrying a display intent. The three
                    // PendingIntents all use request code 0 with FLAG_UPDATE_CURRENT, but their
                    // Intents target different activity classes, so they stay distinct rather than
                    // overwriting one another.
                    Notification.WearableExtender extender = new Notification.WearableExtender()
                            .setContentIcon(R.drawable.ic_camera_iris)
                            .setDisplayIntent(
                                    PendingIntent.getActivity(this, 0,
                                            new Intent(this, ShutterActivity.class),
                                            PendingIntent.FLAG_UPDATE_CURRENT))
                            .setBackground(background)
                            .setCustomSizePreset(Notification.WearableExtender.SIZE_FULL_SCREEN)
                            .addPage(new Notification.Builder(this)
                                    .extend(new Notification.WearableExtender()
                                            .setDisplayIntent(
                                                    PendingIntent.getActivity(this, 0,
                                                            new Intent(this, PreviewActivity.class),
                                                            PendingIntent.FLAG_UPDATE_CURRENT))
                                            .setCustomSizePreset(Notification.WearableExtender.SIZE_FULL_SCREEN))
                                    .build())
                            .addPage(new Notification.Builder(this)
                                    .extend(new Notification.WearableExtender()
                                            .setDisplayIntent(
                                                    PendingIntent.getActivity(this, 0,
                                                            new Intent(this, ReviewActivity.class),
                                                            PendingIntent.FLAG_UPDATE_CURRENT))
                                            .setCustomSizePreset(Notification.WearableExtender.SIZE_FULL_SCREEN))
                                    .build());

                    // setOngoing stops the user from swiping it away, so only the cancel paths
                    // remove it. setLocalOnly keeps it from being bridged to other devices.
                    // DEFAULT_ALL applies the default sound, vibration and lights on each post.
                    Notification notification = new Notification.Builder(this)
                            .setSmallIcon(R.drawable.ic_camera_iris)
                            .setContentTitle(getString(R.string.notification_title))
                            .setOngoing(true)
                            .setPriority(Notification.PRIORITY_HIGH)
                            .setCategory(Notification.CATEGORY_STATUS)
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setLocalOnly(true)
                            .extend(extender)
                            .build();

                    // Repeated "/connected" changes re-post under the same id and so refresh the
                    // one notification.
                    mNotificationManager.notify(NOTIFICATION_ID, notification);
                }
                else if (item.getUri().getPath().equals(DATA_CONFIG_PATH)) {
                    // The config map is only logged here; a missing key shows as 0 in the log
                    // rather than failing.
                    DataMap data = DataMapItem.fromDataItem(item).getDataMap();
                    Log.d(TAG, "Data: " + DATA_CONFIG_KEY_ORIENTATION + "=" + data.getInt(DATA_CONFIG_KEY_ORIENTATION) +
                            ", " + DATA_CONFIG_KEY_FRONT + ": " + data.getInt(DATA_CONFIG_KEY_FRONT) +
                            ", " + DATA_CONFIG_KEY_REAR + ": " + data.getInt(DATA_CONFIG_KEY_REAR) +
                            ", " + DATA_CONFIG_KEY_PHOTO + ": " + data.getInt(DATA_CONFIG_KEY_PHOTO) +
                            ", " + DATA_CONFIG_KEY_VIDEO + ": " + data.getInt(DATA_CONFIG_KEY_VIDEO) +
                            ", " + DATA_CONFIG_KEY_VIDEO_REC + ": " + data.getInt(DATA_CONFIG_KEY_VIDEO_REC));
                }
            } else if (event.getType() == DataEvent.TYPE_DELETED) {
                // Only deletion of "/connected" is acted on; a deleted "/config" item is ignored.
                if (item.getUri().getPath().equals(DATA_CONNECTED_PATH)) {
                    mNotificationManager.cancel(NOTIFICATION_ID);
                    Log.i(TAG, "Cancelled ongoing notification");
                }
            }
        }
    }
}
