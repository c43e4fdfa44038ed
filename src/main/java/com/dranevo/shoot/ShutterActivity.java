/*
 * Wear page with one full-screen button that asks the phone to take a photo. The client connects
 * in onStart and disconnects in onStop, and a tap sends the capture request path with no payload.
 * sendToPhone is shared with PreviewActivity, which uses it for its preview request.
 */
package com.dranevo.shoot;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

/**
 * Wear page that takes a photo with the connected phone.
 */
public class ShutterActivity extends Activity {

    private GoogleApiClient apiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apiClient = new GoogleApiClient.Builder(this).addApi(Wearable.API).build();
        Button shutter = new Button(this);
        shutter.setText(R.string.wear_shutter_button);
        shutter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendToPhone(apiClient, WearApiService.MESSAGE_REQUEST_CAPTURE_PATH, null);
            }
        });
        setContentView(shutter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        apiClient.connect();
    }

    @Override
    protected void onStop() {
        apiClient.disconnect();
        super.onStop();
    }

    /**
     * Sends a message to every connected node, on a thread of its own because the calls block.
     */
    static void sendToPhone(final GoogleApiClient apiClient, final String path, final byte[] data) {
        // Both await calls block until their result comes, so the work runs off the UI thread;
        // each call starts a new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Every connected node gets the same message in turn, and with no nodes
                    // nothing is sent. Any exception is printed and ends the loop, so nodes after
                    // the failing one get nothing.
                    for (Node node : Wearable.NodeApi.getConnectedNodes(apiClient).await().getNodes()) {
                        Wearable.MessageApi.sendMessage(apiClient, node.getId(), path, data).await();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
