/*
 * Shows the phone camera's live preview on the watch. Building the GoogleApiClient in onCreate
 * only sets up callbacks; onStart connects it. Once connected, the activity registers itself for
 * messages and asks the phone for frames, sending the larger display dimension through
 * ShutterActivity.sendToPhone. Each message on the frame path is decoded to a Bitmap and put on
 * the ImageView on the UI thread. onStop unregisters and disconnects, so frames arrive only
 * between onStart and onStop.
 */
package com.dranevo.shoot;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;

import java.math.BigInteger;

/**
 * Wear page that shows the phone's live preview: it asks for frames sized to its screen and shows
 * each one it receives.
 */
public class PreviewActivity extends Activity implements MessageApi.MessageListener {

    private GoogleApiClient apiClient;
    private ImageView preview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preview = new ImageView(this);
        // The iris drawable stays on screen until the first frame is shown.
        preview.setImageResource(R.drawable.ic_camera_iris);
        setContentView(preview);
        apiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle connectionHint) {
                        // The listener is registered before the request is sent, so frames sent in
                        // reply to it can reach onMessageReceived.
                        Wearable.MessageApi.addListener(apiClient, PreviewActivity.this);
                        DisplayMetrics metrics = getResources().getDisplayMetrics();
                        // The longer side goes as BigInteger's big-endian two's-complement bytes.
                        // For a 320x290 screen the value is 320 (0x140), sent as the two bytes
                        // 0x01 0x40.
                        ShutterActivity.sendToPhone(apiClient, WearApiService.MESSAGE_REQUEST_PREVIEW_PATH,
                                BigInteger.valueOf(Math.max(metrics.widthPixels, metrics.heightPixels)).toByteArray());
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                    }
                })
                .build();
    }

    @Override
    protected void onStart() {
        super.onStart();
        apiClient.connect();
    }

    @Override
    protected void onStop() {
        // removeListener is called only on a connected client, but disconnect runs either way.
        if (apiClient.isConnected()) {
            Wearable.MessageApi.removeListener(apiClient, this);
        }
        apiClient.disconnect();
        super.onStop();
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        // Messages on any other path are ignored; setImageBitmap is posted with runOnUiThread
        // because views may only be changed on the main thread.
        if (WearApiService.MESSAGE_FRAME_PATH.equals(messageEvent.getPath())) {
            final Bitmap frame = BitmapFactory.decodeByteArray(messageEvent.getData(), 0, messageEvent.getData().length);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    preview.setImageBitmap(frame);
                }
            });
        }
    }
}
