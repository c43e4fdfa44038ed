package com.dranevo.shoot;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;

/**
 * All presets are stored in one preference string, "name;k=v,k=v|name2;k=v".
 */
public final class PresetManager
{
    ArrayList<Preset> presets;
    private SharedPreferences prefs;
    private String prefKey;

    public static final class Preset
    {
        String name;
        ArrayList<OverrideManager.Override> overrides;

        public Preset(String name, ArrayList<OverrideManager.Override> overrides)
        {
            this.name = name;
            this.overrides = overrides;
        }

        public Preset(String name, String overridesString)
        {
            this.name = name;
            parseOverrides(overridesString);
        }

        /**
         * Parse an overrides string stored in preset preferences.
         */
        private void parseOverrides(String overridesString)
        {
            overrides = new ArrayList<>();

            try
            {
                if (overridesString != null && overridesString.length() > 0)
                {
                    // split overrides string into a list of individual overrides
                    // overrides separator is a comma
                    String[] list = overridesString.split(",");
                    for (String item : list)
                    {
                        // split override item into a key value pair
                        // the separator character is an equals sign
                        String[] nvp = item.split("=");
                        if (2 == nvp.length)
                        {
                            overrides.add(new OverrideManager.Override(nvp[0], nvp[1]));
                        }
                        else
                        {
                            Log.w("PresetManager", "Unable to parse override '" + item + "'");
                        }
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Serialize overrides to an overrides string for storage in preset preferences.
         */
        public String serialize()
        {
            String overridesString = "";

            for (OverrideManager.Override override : overrides)
            {
                overridesString += (overridesString.length() == 0 ? "" : ",") + override.key + "=" + override.value;
            }

            return overridesString;
        }
    }

    public PresetManager(SharedPreferences prefs, String prefKey)
    {
        this.prefs = prefs;
        load(prefKey);
    }

    public Preset getPreset(int i)
    {
        // Out-of-range indexes return null.
        if (i >= 0 && i < presets.size())
        {
            int j = 0;
            for (Preset preset : presets)
            {
                if (j++ == i)
                {
                    return preset;
                }
            }
        }

        return null;
    }

    /**
     * Save all presets to preferences.
     */
    final void save()
    {
        String presetsString = "";

        for (Preset preset : presets)
        {
            // each preset is identified by a name string
            // separator is a semicolon

            presetsString += (presetsString.length() == 0 ? "" : "|") + preset.name +
                    ";" + preset.serialize();
        }

        // Rewrites the whole preference with every preset.
        prefs.edit().putString(prefKey, presetsString).apply();
    }

    /**
     * Set overrides for preset at index.
     */
    public void setOverrides(int index, ArrayList<OverrideManager.Override> overrides)
    {
        if (index >= 0 && index < presets.size())
        {
            int i = 0;
            for (Preset preset : presets)
            {
                if (i == index)
                {
                    // The given list is stored as is, then everything is saved.
                    preset.overrides = overrides;
                    save();
                    Log.i("PresetManager", "Updated preset '" + preset.name + "' with overrides: " + overrides);
                    return;
                }

                i++;
            }
        }
    }

    /**
     * Load presets from preferences.
     */
    public void load(String pref)
    {
        prefKey = pref;
        presets = new ArrayList<>();
        String presetsString = prefs.getString(prefKey, null);

        try
        {
            // A missing or empty preference leaves the list empty.
            if (presetsString == null || presetsString.length() == 0)
            {
                return;
            }

            // split preset string into a list of individual presets
            // separator is the vertical line |
            String[] list = presetsString.split("\\|");

            for (String item : list)
            {
                // split preset item into a name value pair
                // the separator character is a semicolon
                String[] nvp = item.split(";");
                // A preset with no overrides saves as "name;". Splitting drops the trailing empty
                // part, so it is skipped on load. Names containing ';' or '|' also do not load
                // back.
                if (2 == nvp.length)
                {
                    presets.add(new Preset(nvp[0], nvp[1]));
                }
                else
                {
                    Log.w("PresetManager", "Unable to parse preset '" + item + "'");
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
