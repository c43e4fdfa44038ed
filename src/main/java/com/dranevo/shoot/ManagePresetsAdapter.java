/*
 * Shows the presets held by a PresetManager as RecyclerView rows, each with the preset's name and
 * a strip of small icons, one per override saved in that preset. The count comes from the
 * manager's presets list and each row from getPreset, both read live. Changes to that list
 * therefore appear only once the adapter is notified. Icons are picked from the override key. For
 * flash and output, the value is also compared with the app's string resources to choose the icon.
 */
package com.dranevo.shoot;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Recycler view adapter for manage presets list.
 */
public final class ManagePresetsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * Shared with the code that builds the adapter. Nothing here copies the list, so edits made
     * through the manager are what later bindings see.
     */
    PresetManager presetManager;

    public ManagePresetsAdapter(PresetManager presetManager)
    {
        this.presetManager = presetManager;
    }

    /**
     * Total number of items in the data set held by the adapter.
     * @return The total number of items in this adapter.
     */
    @Override
    public int getItemCount()
    {
        // Must agree with the list getPreset walks. A position at or past this size would make
        // getPreset return null.
        return presetManager.presets.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView attaches the row itself. The parent is passed
        // only so the item's layout parameters resolve against it.
        View view = inflater.inflate(R.layout.manage_presets_item, parent, false);
        return new PresetHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        PresetHolder presetHolder = (PresetHolder)holder;
        // getPreset walks the list to the position. It returns null only for an index outside 0 to
        // size minus 1.
        PresetManager.Preset preset = presetManager.getPreset(position);
        presetHolder.text.setText(preset.name);
        // Holders are reused between rows. Without clearing, a rebound row would keep the previous
        // preset's icons and add the new ones after them.
        presetHolder.icons.removeAllViews();

        // add overrides icons to preset view
        for (OverrideManager.Override override : preset.overrides)
        {
            Context context = presetHolder.itemView.getContext();
            // Inflated with a null root, so the icon's root layout parameters from its XML are not
            // applied. addView then gives it the container's defaults.
            ImageView icon = (ImageView)LayoutInflater.from(context).inflate(R.layout.override_preset_icon, null);
            // Keys match those OverrideManager accepts. A key not listed here still gets an icon
            // view added below, showing whatever image the icon layout sets.
            switch (override.key)
            {
                case "flash":
                    // Stored flash values are the resource texts themselves. A value equal to the
                    // override_flash_on string gets ic_flash_on.
                    if (override.value.equals(context.getString(R.string.override_flash_on)))
                    {
                        icon.setImageResource(R.drawable.ic_flash_on);
                    }
                    else if (override.value.equals(context.getString(R.string.override_flash_off)))
                    {
                        icon.setImageResource(R.drawable.ic_flash_off);
                    }
                    else if (override.value.equals(context.getString(R.string.override_flash_torch)))
                    {
                        icon.setImageResource(R.drawable.ic_flash_torch);
                    }

                    // A flash value matching none of the three strings leaves the icon image
                    // unchanged, but the icon is still added.
                    break;

                case "focus":
                    icon.setImageResource(R.drawable.ic_focus);
                    break;

                case "exposurecompensation":
                    icon.setImageResource(R.drawable.ic_exposure_compensation);
                    break;

                case "iso":
                    icon.setImageResource(R.drawable.ic_iso);
                    break;

                case "shutterspeed":
                    icon.setImageResource(R.drawable.ic_clock_fast);
                    break;

                case "whitebalance":
                    icon.setImageResource(R.drawable.ic_thermometer);
                    break;

                case "timer":
                    icon.setImageResource(R.drawable.ic_timer);
                    break;

                case "burst":
                    icon.setImageResource(R.drawable.ic_burst_mode);
                    break;

                case "output":
                    if (override.value.equals(context.getString(R.string.override_output_raw_on)))
                    {
                        icon.setImageResource(R.drawable.ic_raw);
                    }
                    else if (override.value.equals(context.getString(R.string.override_output_low_processing_on)))
                    {
                        icon.setImageResource(R.drawable.ic_view_comfy);
                    }

                    // An output value matching neither string keeps the layout's image, as with
                    // flash.
                    break;
            }

            // One icon per override, in the order the preset stores them.
            presetHolder.icons.addView(icon);
        }
    }

    /**
     * Contains the view elements used to display preset item metadata.
     */
    public static final class PresetHolder extends RecyclerView.ViewHolder
    {
        public TextView text;
        public LinearLayout icons;

        PresetHolder(View itemView)
        {
            super(itemView);
            text = (TextView)itemView.findViewById(R.id.manage_presets_item_text);
            icons = (LinearLayout)itemView.findViewById(R.id.manage_preset_item_icons);
        }
    }
}
