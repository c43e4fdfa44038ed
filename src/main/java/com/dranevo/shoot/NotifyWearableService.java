/*
 * For each intent, builds a Google API client for the Wearable API and connects it. Once
 * connected, it deletes the data items at /connected and /config, then disconnects. Suspension and
 * connection failure are only logged. connect() returns without waiting, so the deletes run in the
 * connection callback after onHandleIntent has returned. The client is kept in a field so the
 * callbacks can reach it, and each new intent replaces it.
 */
package com.dranevo.shoot;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

public class NotifyWearableService extends IntentService {

    private GoogleApiClient apiClient;

    /**
     * An {@link IntentService} subclass for handling Wear notifications in a background thread.
     */
    public NotifyWearableService() {
        super("NotifyWearableService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        apiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnectionSuspended(int cause) {
                        Log.w("NotifyWearableService", "onConnectionSuspended: " + cause);
                    }

                    @Override
                    public void onConnected(Bundle bundle) {
                        Log.d("NotifyWearableService", "Connected to Wearable API: " + bundle);
                        // Deletes the "/connected" and "/config" data items once connected, so the
                        // wearable drops its notification, then disconnects right away.
                        Wearable.DataApi.deleteDataItems(apiClient, PutDataMapRequest.create("/connected").getUri());
                        Wearable.DataApi.deleteDataItems(apiClient, PutDataMapRequest.create("/config").getUri());

                        apiClient.disconnect();
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                        Log.e("NotifyWearableService", "onConnectionFailed: " + result);
                    }
                }).addApi(Wearable.API).build();
        // Starts the connection asynchronously; the outcome arrives through the callbacks
        // registered above.
        apiClient.connect();
    }
}
