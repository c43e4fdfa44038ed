package com.dranevo.shoot;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen over the three preference groups that the camera reads.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The three groups appear in this order on one screen.
        addPreferencesFromResource(R.xml.pref_user_interface);
        addPreferencesFromResource(R.xml.pref_camera_operation);
        addPreferencesFromResource(R.xml.pref_extras);
    }
}
