/*
 * Checks that SettingsActivity has a switch for each listed preference key and that flipping one
 * writes to the shared preferences. Also checks that AboutActivity shows the app's name and
 * version as its first view.
 */
package com.dranevo.shoot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void settingsShowEveryPreferenceTheCameraReads() {
        PreferenceActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        for (String key : new String[] {"rotatingui", "previewgrid", "highlightswarning", "shadowswarning",
                "maxbrightness", "disablesound", "disablevibration", "geotagging", "stealthmode"}) {
            // A missing key fails here: findPreference returns null, or the cast throws if the
            // preference is not a switch.
            SwitchPreference preference = (SwitchPreference) activity.findPreference(key);
            preference.setChecked(!preference.isChecked());
        }
        // This passes only if stealthmode started unchecked, so the flip stored true.
        assertTrue(activity.getPreferenceManager().getSharedPreferences().getBoolean("stealthmode", false));
    }

    @Test
    public void aboutShowsTheNameAndVersion() {
        AboutActivity activity = Robolectric.setupActivity(AboutActivity.class);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The first child of the content frame must be a TextView, or the cast throws.
        assertEquals("Shoot 1.0", ((TextView) content.getChildAt(0)).getText().toString());
    }
}
