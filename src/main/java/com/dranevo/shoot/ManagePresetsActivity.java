/*
 * Lists the saved presets for the current mode and camera in a RecyclerView. Users drag rows to
 * reorder them, swipe sideways to delete, and click a row to rename it in a dialog. Each edit
 * changes the presets list of the adapter's PresetManager directly, saves it, and then notifies
 * the adapter so the row updates. The preferences key for the presets is built once in onCreate
 * from the video mode flag and the camera id.
 */
package com.dranevo.shoot;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

public class ManagePresetsActivity extends Activity {

    private RecyclerView presetList;
    private ManagePresetsAdapter presetAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTaskDescription(new ActivityManager.TaskDescription(
                getString(R.string.application_label),
                BitmapFactory.decodeResource(getResources(), R.mipmap.ic_application),
               getResources().getColor(R.color.pink)));
        setContentView(R.layout.activity_manage_presets);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The key is overridesvideo or overridesphoto, then the camera id, then presets; for
        // example, photo mode with camera id 0 gives overridesphoto0presets. A missing cameraid is
        // concatenated as the text null.
        presetAdapter = new ManagePresetsAdapter(new PresetManager(sharedPref, ((sharedPref.getBoolean("videomode", false) ? "overridesvideo" : "overridesphoto")) + sharedPref.getString("cameraid", null) + "presets"));

        presetList = (RecyclerView) findViewById(R.id.manage_preset_list);
        presetList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        presetList.setAdapter(presetAdapter);

        // implement swipe to remove and move to rearrange an item
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            // This callback allows dragging up and down and swiping left and right.
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                int fromPosition = viewHolder.getAdapterPosition();
                int toPosition = target.getAdapterPosition();
                PresetManager presetManager = presetAdapter.presetManager;
                // Stale or NO_POSITION (−1) positions fail these checks; otherwise the two entries
                // are swapped rather than shifted, which matches one row passing its neighbour in
                // a single drag step.
                if (fromPosition >= 0 && fromPosition < presetManager.presets.size()
                        && toPosition >= 0 && toPosition < presetManager.presets.size()
                        && fromPosition != toPosition) {
                    PresetManager.Preset preset = presetManager.presets.get(fromPosition);
                    presetManager.presets.set(fromPosition, presetManager.presets.get(toPosition));
                    presetManager.presets.set(toPosition, preset);
                    presetManager.save();
                    Log.i("PresetManager", "Moved preset '" + preset.name + "' from id " + fromPosition + " to " + toPosition);
                }
                // The adapter is notified even when the swap was skipped; returning false means
                // ItemTouchHelper does not call onMoved, so this notification is the only move
                // report.
                presetAdapter.notifyItemMoved(fromPosition, toPosition);
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                int position = viewHolder.getAdapterPosition();
                PresetManager presetManager = presetAdapter.presetManager;
                // The preset is removed and saved only if the swiped position is still inside the
                // list; the adapter is then told to drop the row.
                if (position >= 0 && position < presetManager.presets.size()) {
                    String name = presetManager.presets.get(position).name;
                    presetManager.presets.remove(position);
                    presetManager.save();
                    Log.i("PresetManager", "Removed preset '" + name + "'");
                }
                presetAdapter.notifyItemRemoved(position);
            }
        }).attachToRecyclerView(presetList);
    }

    public void onPresetClick(final View item) {
        // Inflated with a null parent because the dialog provides its own container through
        // setView.
        final FrameLayout content = (FrameLayout) getLayoutInflater().inflate(R.layout.manage_presets_rename, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.manage_presets_rename_dialog_title)
                .setIcon(R.drawable.ic_rename_box)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Hides the keyboard that onShow opened, using the token of the activity's
                        // window.
                        dialog.dismiss();

                        // hide software keyboard
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = (((EditText) content.findViewById(R.id.rename_preset_text)).getText().toString());
                        // Empty input leaves the name unchanged. The row position is looked up
                        // from the clicked view when OK is pressed; a detached row yields −1,
                        // which the bounds check skips.
                        if (name.length() > 0) {
                            int position = presetList.getChildAdapterPosition(item);
                            PresetManager presetManager = presetAdapter.presetManager;
                            if (position >= 0 && position < presetManager.presets.size()) {
                                String oldName = presetManager.presets.get(position).name;
                                presetManager.presets.get(position).name = name;
                                presetManager.save();
                                Log.i("PresetManager", "Renamed preset '" + oldName + "' to '" + presetManager.presets.get(position).name + "'");
                            }
                            presetAdapter.notifyItemChanged(position);
                        }
                    }
                }).setView(content);

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The field is filled from the row's visible label rather than from the preset
                // list, and fully selected so typing replaces it.
                EditText text = (EditText) dialog.findViewById(R.id.rename_preset_text);
                text.setText(((TextView) item.findViewById(R.id.manage_presets_item_text)).getText());
                text.requestFocus();
                text.selectAll();

                // show software keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is requested after the field has taken focus, because showSoftInput
                // acts on the focused view.
                imm.showSoftInput(text, 0);
            }
        });

        dialog.show();
    }
}
