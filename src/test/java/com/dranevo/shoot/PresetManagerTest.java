/*
 * Checks how PresetManager stores presets in SharedPreferences and reads them back: presets are
 * joined by "|", each written as its name, ";" and its overrides as key=value pairs joined by ",".
 * Each test writes the string through save or setOverrides, or commits it by hand, then builds a
 * new PresetManager on the same key, whose constructor loads it. Before each test, the
 * application's default preferences are fetched.
 */
package com.dranevo.shoot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PresetManagerTest {

    /**
     * Preference key the presets live under; the first test loads a second key to show that each
     * key holds a separate list.
     */
    private static final String KEY = "overridesvideo1presets";

    private SharedPreferences preferences;

    @Before
    public void preferences() {
        preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Pairs consecutive arguments as key and value, so ("iso", "800", "focus", "0.5") gives
     * iso=800 and focus=0.5; an odd count throws ArrayIndexOutOfBoundsException at keysAndValues[i
     * + 1].
     */
    private static ArrayList<OverrideManager.Override> overrides(String... keysAndValues) {
        ArrayList<OverrideManager.Override> list = new ArrayList<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            list.add(new OverrideManager.Override(keysAndValues[i], keysAndValues[i + 1]));
        }
        return list;
    }

    @Test
    public void savedPresetsLoadBackUnderTheirKey() {
        PresetManager presets = new PresetManager(preferences, KEY);
        presets.presets.add(new PresetManager.Preset("Low light", overrides("iso", "800", "focus", "0.5")));
        presets.presets.add(new PresetManager.Preset("Tripod", overrides("timer", "10")));
        presets.save();
        // Both presets keep the order they were added in, and each override keeps its key order.
        assertEquals("Low light;iso=800,focus=0.5|Tripod;timer=10", preferences.getString(KEY, null));

        // A fresh manager on the same key reads back what save just wrote.
        PresetManager loaded = new PresetManager(preferences, KEY);
        assertEquals(2, loaded.presets.size());
        assertEquals("Tripod", loaded.getPreset(1).name);
        // serialize returns only the overrides part, without the name or the ";".
        assertEquals("iso=800,focus=0.5", loaded.getPreset(0).serialize());
        // An index past the end gives null rather than an exception.
        assertNull(loaded.getPreset(2));
        // Another camera or mode has its own list.
        loaded.load("overridesphoto0presets");
        assertEquals(0, loaded.presets.size());
    }

    @Test
    public void setOverridesReplacesOnePresetAndSaves() {
        // commit writes synchronously, so the constructor on the next line reads this string.
        preferences.edit().putString(KEY, "A;flash=On|B;timer=2").commit();
        PresetManager presets = new PresetManager(preferences, KEY);
        presets.setOverrides(1, overrides("burst", "Burst"));
        // Index 2 is past the two stored presets; the saved string below shows this call changes
        // nothing.
        presets.setOverrides(2, overrides("iso", "100"));
        assertEquals("A;flash=On|B;burst=Burst", preferences.getString(KEY, null));
    }

    @Test
    public void malformedItemsAndPresetsWithoutOverridesAreSkippedOnLoad() {
        // "Empty;" is how a preset with no overrides saves: it does not load back.
        preferences.edit().putString(KEY, "A;flash=On|broken|Empty;|B;x=1=2,iso=100").commit();
        PresetManager presets = new PresetManager(preferences, KEY);
        // Of four items only A and B load: "broken" has no ";" and "Empty;" has no overrides.
        assertEquals(2, presets.presets.size());
        assertEquals("A", presets.getPreset(0).name);
        // In B, "x=1=2" has two "=" and is dropped, while the well-formed "iso=100" beside it is
        // kept.
        assertEquals(Arrays.asList("B", "iso=100"),
                Arrays.asList(presets.getPreset(1).name, presets.getPreset(1).serialize()));

        presets.presets.add(new PresetManager.Preset("None", new ArrayList<OverrideManager.Override>()));
        presets.save();
        // Saving a preset with an empty override list adds nothing that loads, so the count stays
        // 2.
        assertEquals(2, new PresetManager(preferences, KEY).presets.size());
    }
}
