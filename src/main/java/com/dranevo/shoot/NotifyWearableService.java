package com.dranevo.shoot;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.c;
import com.google.android.gms.wearable.l;
import com.google.android.gms.wearable.m;

public class NotifyWearableService extends IntentService {

    private c apiClient;

    /**
     * An {@link IntentService} subclass for handling Wear notifications in a background thread.
     */
    public NotifyWearableService() {
        super("NotifyWearableService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // Builds a new client on each intent. Connection is asynchronous, so onHandleIntent may
        // return before the callbacks run.
        apiClient = new c.a(this)
                .a(new c.b() {
                    @Override
                    public void a(int i) {
                        Log.w("NotifyWearableService", "onConnectionSuspended: " + i);
                    }

                    @Override
                    public void a(Bundle bundle) {
                        Log.d("NotifyWearableService", "Connected to Wearable API: " + bundle);
                        // Sends "/connected" and "/config" paths to the wearable once connected,
                        // then disconnects right away.
                        m.a.a(apiClient, l.a("/connected").a.b);
                        m.a.a(apiClient, l.a("/config").a.b);

                        apiClient.c();
                    }
                })
                .a(new c.c_2() {
                    @Override
                    public void a(ConnectionResult result) {
                        Log.e("NotifyWearableService", "onConnectionFailed: " + result);
                    }
                }).a(m.m).a();
        // Starts connecting; results arrive only through the callbacks registered above.
        apiClient.b();
    }
}
