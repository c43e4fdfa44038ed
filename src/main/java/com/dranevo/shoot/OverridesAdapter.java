/*
 * Lists the overrides currently held by an OverrideManager as RecyclerView rows, each with an icon
 * and a short text formatted from the stored value. The row count and contents read
 * manager.overrides live. addOverride and removeOverride change the list through the manager,
 * which saves to preferences and updates the camera, then send the matching notify call. The row
 * index is taken before each change so the notification names the right position. Focus and
 * shutter speed values are converted to metres or centimetres and to fractions or seconds for
 * display, and exposure compensation to a signed decimal.
 */
package com.dranevo.shoot;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.Rational;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Recycler view adapter for overrides.
 */
public final class OverridesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * The manager owns the list. removeOverride below edits manager.overrides directly, so this
     * adapter and the manager share one list.
     */
    private OverrideManager manager;

    public OverridesAdapter(OverrideManager manager)
    {
        this.manager = manager;
    }

    /**
     * Total number of items in the data set held by the adapter.
     * @return The total number of items in this adapter.
     */
    @Override
    public int getItemCount()
    {
        // Read straight from the manager, so it already counts any change made through addOverride
        // or removeOverride.
        return manager.overrides.size();
    }

    /**
     * Returns override index, or -1 if not found.
     * @param name Override key.
     */
    public int indexOf(String name)
    {
        // The hasOverride check only short-cuts a scan that would find nothing. The loop then
        // returns the position of the first override whose key equals name.
        if (manager.hasOverride(name))
        {
            int i = 0;
            for (OverrideManager.Override override : manager.overrides)
            {
                if (override.key.equals(name))
                {
                    return i;
                }

                i++;
            }
        }

        return -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView adds the row itself.
        View view = inflater.inflate(R.layout.override_list_item, parent, false);
        return new OverrideHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        OverrideHolder overrideHolder = (OverrideHolder)holder;
        // getOverride returns null for an index outside the list. A position below getItemCount
        // stays inside it.
        OverrideManager.Override override = manager.getOverride(position);
        String key = override.key;
        String value = override.value;
        Context context = overrideHolder.icon.getContext();
        // The holder is kept out of the recycled pool, so a scrapped row is dropped rather than
        // rebound to a different override.
        overrideHolder.setIsRecyclable(false);
        // Lets code that holds only the row view find which override key it shows.
        overrideHolder.itemView.setTag(key);
        // all caps as the layout sets it, unless the key's unit text below turns it off
        overrideHolder.text.setAllCaps(true);

        switch (key)
        {
            case "flash":

                // Stored flash values are the resource strings, so each is compared with the text
                // from the current context.
                if (context.getString(R.string.override_flash_on).equals(value))
                {
                    overrideHolder.icon.setImageResource(R.drawable.ic_flash_on);
                }
                else if (context.getString(R.string.override_flash_off).equals(value))
                {
                    overrideHolder.icon.setImageResource(R.drawable.ic_flash_off);
                }
                else if (context.getString(R.string.override_flash_torch).equals(value))
                {
                    overrideHolder.icon.setImageResource(R.drawable.ic_flash_torch);
                }
                else
                {
                    Log.w("OverridesAdapter", "Unknown override value '" + value + "' for key '" + key);
                }

                // Flash text shows the stored value unchanged.
                overrideHolder.text.setText(value);
                break;

            case "focus":

                overrideHolder.icon.setImageResource(R.drawable.ic_focus);

                try
                {
                    // A non-numeric value throws here and is caught below, leaving the text unset.
                    Float fd = Float.parseFloat(value);

                    // Zero is shown as the infinity sign. Any other value is treated as the
                    // reciprocal of a distance in metres.
                    if (fd == 0)
                    {
                        overrideHolder.text.setText("\u221E");
                    }
                    else
                    {
                        // For example, "20" becomes 0.05 m and shows "5 cm". "2" becomes 0.5 m,
                        // which rounds to 5 tens and shows "50 cm". "0.5" becomes 2.0 m and shows
                        // "2.0 m". "0.1" becomes 10 m and shows "10 m".
                        fd = 1f / fd;

                        if (fd < 0.1f)
                        {
                            overrideHolder.text.setText(Math.round(fd * 100f) + " cm");
                        }
                        else if (fd < 1)
                        {
                            overrideHolder.text.setText((Math.round(fd * 10) * 10) + " cm");
                        }
                        else if (fd <= 5)
                        {
                            overrideHolder.text.setText((Math.round(fd * 10.0f) / 10.0f) + " m");
                        }
                        else
                        {
                            overrideHolder.text.setText(Math.round(fd) + " m");
                        }

                        // Keeps the unit text lower case.
                        overrideHolder.text.setAllCaps(false);
                    }
                }
                catch (RuntimeException e)
                {
                    Log.w("OverridesAdapter", "Unable to parse override value '" + value + "' for key '" + key + "'");
                }
                break;

            case "whitebalance":

                // Values are the integer texts the manager later passes to setAwbMode. Only "2"
                // through "8" have icons; any other value is only logged.
                if ("2".equals(value))
                {
                    overrideHolder.icon.setImageResource(R.drawable.ic_wb_incandescent);
                }
                else if ("3".equals(value))
                {
                    overrideHolder.icon.setImageResource(R.drawable.ic_wb_iridescent);
                }
                else if ("4".equals(value))
                {
                    overrideHolder.icon.setImageResource(R.drawable.ic_wb_iridescent_more);
                }
                else if ("5".equals(value))
                {
                    overrideHolder.icon.setImageResource(R.drawable.ic_wb_sunny);
                }
                else if ("6".equals(value))
                {
                    overrideHolder.icon.setImageResource(R.drawable.ic_wb_cloudy);
                }
                else if ("7".equals(value))
                {
                    overrideHolder.icon.setImageResource(R.drawable.ic_wb_twilight);
                }
                else if ("8".equals(value))
                {
                    overrideHolder.icon.setImageResource(R.drawable.ic_wb_shade);
                }
                else
                {
                    Log.w("OverridesAdapter", "Unknown override value '" + value + "' for key '" + key);
                }

                // The text is a fixed label for every white balance value, not the value itself.
                overrideHolder.text.setText(context.getString(R.string.override_white_balance_item));
                break;

            case "timer":

                overrideHolder.icon.setImageResource(R.drawable.ic_timer);
                // Caps are turned off so the seconds unit stays a lower-case s.
                overrideHolder.text.setText(value + " s");
                overrideHolder.text.setAllCaps(false);
                break;

            case "burst":

                overrideHolder.icon.setImageResource(R.drawable.ic_burst_mode);
                // Burst text shows the stored value unchanged.
                overrideHolder.text.setText(value);
                break;

            case "output":

                // Compared with resource strings in the same way as flash. An unmatched value
                // keeps the layout's icon.
                if (context.getString(R.string.override_output_low_processing_on).equals(value))
                {
                    overrideHolder.icon.setImageResource(R.drawable.ic_view_comfy);
                }
                else if (context.getString(R.string.override_output_raw_on).equals(value))
                {
                    overrideHolder.icon.setImageResource(R.drawable.ic_raw);
                }
                else
                {
                    Log.w("OverridesAdapter", "Unknown override value '" + value + "' for key '" + key);
                }

                overrideHolder.text.setText(value);
                break;

            case "exposurecompensation":

                overrideHolder.icon.setImageResource(R.drawable.ic_exposure_compensation);

                try
                {
                    Rational r = Rational.parseRational(value);
                    // A plus is added for a positive numerator and the plus-minus sign for zero. A
                    // negative value already prints its minus. For example, "2/3" gives 0.667,
                    // which rounds to "+0.7"; "0/1" gives "±0.0"; "-1/2" gives "-0.5".
                    overrideHolder.text.setText((r.getNumerator() > 0 ? "+" : r.getNumerator() == 0 ? "\u00B1" : "") +
                            (Math.round(r.floatValue() * 10.0f) / 10.0f));
                }
                catch (RuntimeException e)
                {
                    Log.w("OverridesAdapter", "Unable to parse override value '" + value + "' for key '" + key + "'");
                }
                break;

            case "shutterspeed":

                overrideHolder.icon.setImageResource(R.drawable.ic_clock_fast);

                try
                {
                    // The value is an exposure time in nanoseconds, since the code below divides
                    // it by one billion to get seconds.
                    Long exposureTime = Long.parseLong(value);

                    // The limit is one third of a second in nanoseconds. Times up to it show as a
                    // fraction; longer times show in seconds.
                    if (exposureTime <= 3.3333334E08f)
                    {
                        // Above 1/20000 the denominator is rounded to the nearest thousand. For
                        // example, 40000 ns gives 25000, shown as "1/25000", while 1000000 ns
                        // gives "1/1000".
                        if (1000000000.0f / exposureTime > 20000)
                        {
                            // round to nearest thousand
                            overrideHolder.text.setText("1/" + (Math.round((1000000000.0f / exposureTime / 1000)) * 1000));
                        }
                        else
                        {
                            overrideHolder.text.setText("1/" + Math.round(1000000000.0f / exposureTime));
                        }
                    }
                    else
                    {
                        float seconds = exposureTime / 1000000000.0f;
                        // For example, 2500000000 ns gives 2.5 seconds, shown as "2.5 s".
                        overrideHolder.text.setText(Math.round(seconds * 10) / 10.0f + " s");
                    }

                    overrideHolder.text.setAllCaps(false);
                }
                catch (RuntimeException e)
                {
                    Log.w("OverridesAdapter", "Unable to parse override value '" + value + "' for key '" + key + "'");
                }
                break;

            case "iso":

                overrideHolder.icon.setImageResource(R.drawable.ic_iso);

                try
                {
                    // Parsing and printing back normalizes the text, so "0100" shows as "100".
                    // Non-numeric values are caught and leave the text unset.
                    overrideHolder.text.setText(Integer.parseInt(value) + "");
                }
                catch (RuntimeException e)
                {
                    Log.w("OverridesAdapter", "Unable to parse override value '" + value + "' for key '" + key + "'");
                }
                break;

            default:

                Log.w("OverridesAdapter", "Unknown override key '" + key + "' with value '" + value + "'");
                break;
        }
    }

    /**
     * Add an override to overrides list.
     * @param override Override to be added.
     */
    public void addOverride(OverrideManager.Override override)
    {
        String key = override.key;
        if (manager.hasOverride(key))
        {
            // The index is taken before the update. The manager replaces an existing key's value
            // in place, so the row keeps its position and only changes.
            int index = manager.indexOf(key);
            manager.addOverride(override);
            notifyItemChanged(index);
        }
        else
        {
            // The old size is where the manager appends a new key, so it becomes the inserted
            // row's position.
            int index = manager.overrides.size();
            manager.addOverride(override);
            notifyItemInserted(index);
        }
    }

    /**
     * Remove an override from overrides list.
     * @param key Override key.
     */
    public void removeOverride(String key)
    {
        if (manager.hasOverride(key))
        {
            // The index must be read before removal, because afterwards the key is no longer found
            // and notifyItemRemoved needs the position it held.
            int index = manager.indexOf(key);
            OverrideManager.Override override = manager.getOverride(index);
            if (manager.overrides.contains(override))
            {
                // The override leaves the list before deactivation. deactivateOverride checks
                // hasOverride for a partner key, so it must see only the overrides that remain.
                // For example, removing iso while shutterspeed is still set leaves the camera's
                // exposure mode unchanged.
                manager.overrides.remove(override);
                // Saving writes the list without the removed override, so it is not restored on
                // the next load.
                manager.saveOverrides();
                manager.deactivateOverride(override);
                Log.i("OverrideManager", "Removed override '" + override.key + "'");
            }
            notifyItemRemoved(index);
        }
    }

    /**
     * Contains the view elements used to display list item metadata.
     */
    public static final class OverrideHolder extends RecyclerView.ViewHolder
    {
        public ImageView icon;
        public TextView text;

        OverrideHolder(View itemView)
        {
            super(itemView);
            // Both views are looked up once here, so binding does not search the row again.
            icon = (ImageView)itemView.findViewById(R.id.override_list_item_icon);
            text = (TextView)itemView.findViewById(R.id.override_list_item_text);
        }
    }
}
