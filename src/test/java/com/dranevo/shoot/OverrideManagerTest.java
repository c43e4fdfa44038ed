package com.dranevo.shoot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OverrideManagerTest {

    private static final String KEY = "overridesphoto0";

    private Activity activity;
    private SharedPreferences preferences;
    private CameraController camera;

    @Before
    public void controllerWithClosedCamera() throws ShootException {
        ShootScreen.newProcess();
        activity = Robolectric.setupActivity(Activity.class);
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        camera = new CameraController(activity);
    }

    @After
    public void shutdown() {
        camera.shutdown();
    }

    private OverrideManager load(String stored) {
        preferences.edit().putString(KEY, stored).commit();
        OverrideManager manager = new OverrideManager(activity, preferences, camera);
        manager.loadOverrides(KEY);
        return manager;
    }

    @Test
    public void onlyKnownKeysWithAValueAreKept() {
        OverrideManager manager = load("");
        manager.addOverride(new OverrideManager.Override("timer", "5"));
        manager.addOverride(new OverrideManager.Override("zoom", "2"));
        manager.addOverride(new OverrideManager.Override(null, "2"));
        manager.addOverride(new OverrideManager.Override("iso", null));
        manager.addOverride(new OverrideManager.Override("iso", "null"));
        assertEquals(1, manager.overrides.size());
        assertFalse(manager.hasOverride("zoom"));
        assertFalse(manager.hasOverride("iso"));
        assertEquals("timer=5", preferences.getString(KEY, null));
    }

    @Test
    public void aKeyAddedAgainIsReplacedInPlace() {
        OverrideManager manager = load("flash=On,timer=5");
        manager.addOverride(new OverrideManager.Override("flash", "Off"));
        assertEquals(0, manager.indexOf("flash"));
        assertEquals("Off", manager.getValue("flash"));
        assertEquals("flash=Off,timer=5", preferences.getString(KEY, null));
        assertNull(manager.getValue("iso"));
        assertEquals(-1, manager.indexOf("iso"));
    }

    @Test
    public void loadingDropsMalformedItemsFromTheStoredString() {
        OverrideManager manager = load("flash=On,bad,iso=,whitebalance=1=2,iso=100");
        assertEquals(2, manager.overrides.size());
        assertEquals("flash=On,iso=100", preferences.getString(KEY, null));
    }

    @Test
    public void outputOverridesSetTheirFlagAndLoadingAnotherKeyClearsIt() {
        OverrideManager manager = load("output=" + activity.getString(R.string.override_output_raw_on));
        assertTrue(preferences.getBoolean("raw", false));
        manager.loadOverrides("overridesvideo0");
        assertFalse(manager.hasOverrides());
        assertFalse(preferences.getBoolean("raw", false));
        manager.addOverride(new OverrideManager.Override("output", activity.getString(R.string.override_output_low_processing_on)));
        assertTrue(preferences.getBoolean("lowprocessing", false));
        manager.addOverride(new OverrideManager.Override("output", activity.getString(R.string.override_output_raw_on)));
        assertTrue(preferences.getBoolean("raw", false));
        assertFalse(preferences.getBoolean("lowprocessing", true));
    }

    @Test
    public void theAdapterTellsTheListWhereAnOverrideWasAddedReplacedOrRemoved() {
        OverrideManager manager = load("output=" + activity.getString(R.string.override_output_raw_on));
        OverridesAdapter adapter = new OverridesAdapter(manager);
        final List<String> changes = new ArrayList<>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int start, int count) {
                changes.add("changed " + start);
            }

            @Override
            public void onItemRangeInserted(int start, int count) {
                changes.add("inserted " + start);
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                changes.add("removed " + start);
            }
        });
        adapter.addOverride(new OverrideManager.Override("timer", "2"));
        adapter.addOverride(new OverrideManager.Override("timer", "10"));
        adapter.removeOverride("output");
        adapter.removeOverride("iso");
        assertEquals("[inserted 1, changed 1, removed 0]", changes.toString());
        assertEquals("timer=10", preferences.getString(KEY, null));
        assertFalse(preferences.getBoolean("raw", true));
        assertEquals(1, adapter.getItemCount());
        assertEquals(0, adapter.indexOf("timer"));
    }
}
