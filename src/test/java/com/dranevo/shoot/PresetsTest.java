/*
 * Drives override presets through the ShootActivity screen with the ShootScreen helpers: menu
 * swipes the menu open and clicks an item, click taps a view and lets device time pass, list reads
 * the override rows, and asked reads what the preview request holds. A test sets overrides, saves
 * them as a preset, clears them and loads the preset again, then checks both the screen text and
 * the capture request. The second test starts the activity again to show presets persist, then
 * switches camera to show each camera has its own list.
 */
package com.dranevo.shoot;

import static android.hardware.camera2.CameraMetadata.FLASH_MODE_OFF;
import static com.dranevo.shoot.ShootScreen.asked;
import static com.dranevo.shoot.ShootScreen.list;
import static com.dranevo.shoot.ShootScreen.menu;
import static com.dranevo.shoot.ShootScreen.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.camera2.CaptureRequest;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PresetsTest {

    /** The preset rows of the open presets panel, as "title: number of override icons". */
    private static String presets(ShootActivity activity) {
        // Reads each row's title and its count of override icons; "Untitled: 2" means one preset
        // named Untitled holding two overrides.
        ViewGroup rows = activity.findViewById(R.id.override_presets_list);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            text.append(text.length() > 0 ? ", " : "")
                    .append(((TextView) row.findViewById(R.id.override_preset_title)).getText()).append(": ")
                    .append(((ViewGroup) row.findViewById(R.id.override_preset_icons)).getChildCount());
        }
        return text.toString();
    }

    private static void clickPreset(ShootActivity activity, int position) {
        // Clicks the row's override_preset view, not the row itself; ShootScreen.click throws if
        // that view is hidden or not clickable.
        click(activity.<ViewGroup>findViewById(R.id.override_presets_list).getChildAt(position).findViewById(R.id.override_preset));
    }

    @Test
    public void theOverridesSavedAsANewPresetLoadBackAndTheManageScreenListsIt() {
        ActivityController<ShootActivity> controller = ShootScreen.start();
        ShootActivity activity = controller.get();
        menu(activity, R.id.override_flash);
        click(activity.findViewById(R.id.override_flash_off));
        menu(activity, R.id.override_exposure_compensation);
        // Puts exposure compensation at its maximum; the list later shows it as +2.0 while the
        // request carries 6, since camera2 counts it in compensation steps, here a third of a stop
        // each.
        click(activity.findViewById(R.id.override_details_seekbar_max));
        menu(activity, R.id.override_save_preset);
        // Saves the current overrides as a new preset, which gets the name Untitled.
        click(activity.findViewById(R.id.override_preset_add));

        // Clearing first shows that what appears after loading comes from the preset.
        menu(activity, R.id.override_clear_all);
        assertEquals("", list(activity));
        menu(activity, R.id.override_load_preset);
        assertEquals("Untitled: 2", presets(activity));
        clickPreset(activity, 0);
        assertEquals("flash Off, exposurecompensation +2.0", list(activity));
        assertEquals(FLASH_MODE_OFF, (int) asked(activity, CaptureRequest.FLASH_MODE));
        assertEquals(6, (int) asked(activity, CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
        click(ShootScreen.rows(activity).get(1)); // a change after loading leaves the preset as saved
        // Moves compensation to its minimum in the live overrides only; reloading the preset below
        // brings back +2.0.
        click(activity.findViewById(R.id.override_details_seekbar_min));
        menu(activity, R.id.override_load_preset);
        clickPreset(activity, 0);
        assertEquals("flash Off, exposurecompensation +2.0", list(activity));

        menu(activity, R.id.override_load_preset);
        click(activity.findViewById(R.id.override_preset_manage));
        // Robolectric records the started intent instead of launching it, so the manage screen is
        // built from that intent by hand.
        Intent manage = shadowOf(activity).getNextStartedActivity();
        controller.pause(); // as the manage screen comes up
        RecyclerView managed = Robolectric.buildActivity(ManagePresetsActivity.class, manage).setup().get()
                .findViewById(R.id.manage_preset_list);
        // The manage list has a single row, the preset saved above.
        assertEquals(1, managed.getChildCount());
        assertEquals("Untitled", ((TextView) managed.getChildAt(0).findViewById(R.id.manage_presets_item_text)).getText().toString());
    }

    @Test
    public void savingOverAPresetReplacesItsOverridesAndPresetsAreKeptPerCamera() {
        ActivityController<ShootActivity> controller = ShootScreen.start();
        ShootActivity activity = controller.get();
        menu(activity, R.id.override_flash);
        click(activity.findViewById(R.id.override_flash_off));
        menu(activity, R.id.override_save_preset);
        click(activity.findViewById(R.id.override_preset_add));
        // Adds a timer override, which lists as "timer 3 s", on top of flash Off before saving
        // again.
        menu(activity, R.id.override_timer);
        menu(activity, R.id.override_save_preset);
        assertEquals("Untitled: 1", presets(activity));
        // Clicking the existing preset in the save panel replaces its overrides with both current
        // ones instead of adding a second preset.
        clickPreset(activity, 0);
        menu(activity, R.id.override_clear_all);
        menu(activity, R.id.override_load_preset);
        clickPreset(activity, 0);
        assertEquals("flash Off, timer 3 s", list(activity));

        controller.pause();
        // ShootScreen.start resets the process-wide statics, so the preset here can only come from
        // the stored preferences.
        activity = ShootScreen.start().get();
        menu(activity, R.id.override_load_preset);
        assertEquals("Untitled: 2", presets(activity));
        clickPreset(activity, 0);
        assertEquals("flash Off, timer 3 s", list(activity));

        menu(activity, R.id.override_switch_camera);
        // The swipe reopens the menu so the state of the load item on the front camera can be
        // read.
        ShootScreen.swipe(activity.findViewById(R.id.camera_preview), 1, 290, 200);
        // The front camera has no saved presets, so the load item is not clickable.
        assertFalse("no presets on the front camera", activity.findViewById(R.id.override_load_preset).isClickable());
    }
}
