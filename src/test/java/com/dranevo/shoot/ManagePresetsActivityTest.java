package com.dranevo.shoot;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ManagePresetsActivityTest {

    /** The key a photo-mode preset list has before any camera was chosen. */
    private static final String KEY = "overridesphotonullpresets";

    private SharedPreferences preferences;
    private ManagePresetsActivity activity;
    private RecyclerView list;

    @Before
    public void startWithTwoPresets() {
        preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        preferences.edit().putString(KEY, "Night;iso=1600,shutterspeed=50000000|Sport;burst=Burst,timer=2").commit();
        activity = Robolectric.setupActivity(ManagePresetsActivity.class);
        list = activity.findViewById(R.id.manage_preset_list);
    }

    private void rename(int position, String name) {
        activity.onPresetClick(list.getChildAt(position));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.rename_preset_text)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsEachPresetWithAnIconPerOverride() {
        assertEquals(2, list.getChildCount());
        View sport = list.getChildAt(1);
        assertEquals("Sport", ((TextView) sport.findViewById(R.id.manage_presets_item_text)).getText().toString());
        assertEquals(2, ((LinearLayout) sport.findViewById(R.id.manage_preset_item_icons)).getChildCount());
    }

    @Test
    public void renameThroughTheDialogIsSaved() {
        activity.onPresetClick(list.getChildAt(1));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The dialog opens with the current name.
        assertEquals("Sport", ((EditText) dialog.findViewById(R.id.rename_preset_text)).getText().toString());

        rename(1, "Race");
        assertEquals("Night;iso=1600,shutterspeed=50000000|Race;burst=Burst,timer=2", preferences.getString(KEY, null));
        assertEquals("Race", ((TextView) list.getChildAt(1).findViewById(R.id.manage_presets_item_text)).getText().toString());
    }

    @Test
    public void anEmptyNameIsIgnored() {
        rename(0, "");
        assertEquals("Night;iso=1600,shutterspeed=50000000|Sport;burst=Burst,timer=2", preferences.getString(KEY, null));
    }

    @Test
    public void swipingAPresetAwayDeletesIt() {
        View night = list.getChildAt(0);
        float y = night.getY() + night.getHeight() / 2f;
        float width = list.getWidth();
        long start = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, width * 0.9f, y, 0));
        for (int step = 1; step <= 8; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(start, start + step * 10, MotionEvent.ACTION_MOVE,
                    width * (0.9f - step * 0.1f), y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(start, start + 90, MotionEvent.ACTION_UP, width * 0.1f, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals("Sport;burst=Burst,timer=2", preferences.getString(KEY, null));
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
