package com.dranevo.shoot;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraCharacteristics;
import android.util.Log;
import android.util.Rational;

import java.util.ArrayList;

/**
 * An override is a custom set of one or more configuration flags which are applied to the camera
 * (replacing auto flags). Overrides are saved in the preferences so they can be maintained across
 * applications restarts.
 */
public final class OverrideManager
{
    private Context context;
    private SharedPreferences prefs;
    private String prefKey;
    private CameraController camera;
    /**
     * Kept in insertion order. There is at most one entry per key, because addOverride replaces an
     * existing key instead of appending.
     */
    ArrayList<Override> overrides;

    /**
     * Instances of this class represent camera override items. Each override has a key value pair,
     * both are strings. The key must correspond to a camera override preference key.
     */
    public static final class Override
    {
        String key;
        String value;

        public Override(String key, String value)
        {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * The constructor.
     * @param context Application context.
     * @param prefs Application preferences.
     * @param camera Camera controller to be configured with the overrides.
     */
    public OverrideManager(Context context, SharedPreferences prefs, CameraController camera)
    {
        this.context = context;
        this.prefs = prefs;
        this.camera = camera;
        // Starts with a null preference key until loadOverrides is called with a real one.
        loadOverrides(null);
    }

    /**
     * Get override at index i.
     * @param i The override index.
     */
    public Override getOverride(int i)
    {
        // Out-of-range indexes return null instead of throwing.
        if (i >= 0 && i < overrides.size())
        {
            int j = 0;
            for (Override override : overrides)
            {
                if (j++ == i)
                {
                    return override;
                }
            }
        }

        return null;
    }

    /**
     * Add an override to overrides list.
     * @param override Override to be added.
     */
    public void addOverride(Override override)
    {
        // Only these keys are accepted. Any other key, including null, is logged and dropped.
        if (override.key != null && (override.key.equals("flash")
                || override.key.equals("focus")
                || override.key.equals("whitebalance")
                || override.key.equals("timer")
                || override.key.equals("burst")
                || override.key.equals("output")
                || override.key.equals("exposurecompensation")
                || override.key.equals("shutterspeed")
                || override.key.equals("iso")))
        {
            // The text "null" is rejected as well, since concatenating a null value into the saved
            // string would write exactly that text.
            if (override.value == null || override.value.equals("null"))
            {
                Log.w("OverrideManager", "Unable to add override '" + override.key + "' with bad value '" + override.value + "'");
                return;
            }

            if (hasOverride(override.key))
            {
                // replace existing override entry
                for (Override o : overrides)
                {
                    if (o.key.equals(override.key))
                    {
                        // The existing entry is changed in place and keeps its list position. The
                        // passed object is only used to apply the value.
                        o.value = override.value;
                        // Saved before being applied, so a value the camera rejects is still
                        // persisted.
                        saveOverrides();
                        applyOverride(override);
                        Log.i("OverrideManager", "Updated override '" + override.key + "' with value '" + override.value + "'");
                        break;
                    }
                }
            }
            else
            {
                // add new override entry
                overrides.add(override);
                saveOverrides();
                applyOverride(override);
                Log.i("OverrideManager", "Added override '" + override.key + "' with value '" + override.value + "'");
            }
        }
        else
        {
            Log.w("OverrideManager", "Unable to add unknown override '" + override.key + "' with value '" + override.value + "'");
        }
    }


    /**
     * Load overrides from preferences.
     * @param pref Preferences key.
     */
    public void loadOverrides(String pref)
    {
        // Deactivates the previous set first so the camera returns to auto before the overrides
        // for the new key are applied. Each one leaves the list first, so the hasOverride checks in
        // deactivateOverride see only those still set (flash and burst, shutter speed and ISO).
        prefKey = pref;

        if (overrides != null)
        {
            while (!overrides.isEmpty())
            {
                deactivateOverride(overrides.remove(0));
            }
        }

        overrides = new ArrayList<>();
        String overridesString = prefs.getString(prefKey, null);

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
                    // Items with no '=' or with more than one are skipped. "iso=" splits to a
                    // single part and is skipped too.
                    if (2 == nvp.length)
                    {
                        // Each loaded item goes through addOverride, which saves the whole list
                        // again. A malformed item is therefore dropped from preferences, e.g.
                        // "flash=on,bad,iso=100" is stored back as "flash=on,iso=100".
                        addOverride(new Override(nvp[0], nvp[1]));
                    }
                    else
                    {
                        Log.w("OverrideManager", "Unable to parse override '" + nvp[0] + "'");
                    }
                }
            }
            else
            {
                Log.i("OverrideManager", "No overrides added");
            }
        }
        catch (Exception e)
        {
            Log.w("OverrideManager", "Unable to parse preference '" + prefKey + "' containing override data '" + overridesString + "'");
        }
    }

    /**
     * Returns true if overrides list is not empty.
     */
    public boolean hasOverrides()
    {
        return overrides.size() != 0;
    }

    /**
     * Apply an override to the camera.
     * @param override The override to apply.
     */
    private void applyOverride(Override override)
    {
        if (override == null)
        {
            return;
        }

        try
        {
            // Number parsing below throws RuntimeException on bad text. It is caught at the end
            // and only logged, leaving the camera unchanged for that key.
            switch (override.key)
            {
                case "flash":

                    if (context.getString(R.string.override_flash_on).equals(override.value))
                    {
                        camera.enableFlashAlways();
                    }
                    else if (context.getString(R.string.override_flash_off).equals(override.value))
                    {
                        camera.disableFlash();
                    }
                    else if (context.getString(R.string.override_flash_torch).equals(override.value))
                    {
                        // Torch is only set on the rear camera. On the front camera the value is
                        // silently ignored.
                        if (CameraController.isRearFacing())
                        {
                            camera.enableFlashTorch();
                        }
                    }
                    else
                    {
                        Log.w("OverrideManager", "Unknown override value '" + override.value + "' for key '" + override.key + "'");
                    }

                    break;

                case "focus":

                    camera.setManualFocus();
                    camera.setFocusDistance(Float.parseFloat(override.value));
                    break;

                case "whitebalance":

                    camera.setAwbMode(Integer.parseInt(override.value));
                    break;

                case "timer":

                    // not managed here
                    break;

                case "burst":

                    // Burst forces flash off. deactivateOverride restores auto flash for either
                    // key only while the other is absent.
                    camera.disableFlash();
                    break;

                case "output":

                    // Output changes preference flags, not camera state. Each value clears the other
                    // flag, and deactivation clears both whatever value was set.
                    if (context.getString(R.string.override_output_low_processing_on).equals(override.value))
                    {
                        prefs.edit().putBoolean("lowprocessing", true).putBoolean("raw", false).apply();
                    }
                    else if (context.getString(R.string.override_output_raw_on).equals(override.value))
                    {
                        prefs.edit().putBoolean("raw", true).putBoolean("lowprocessing", false).apply();
                    }
                    else
                    {
                        Log.w("OverrideManager", "Unknown override value '" + override.value + "' for key '" + override.key + "'");
                    }

                    break;

                case "exposurecompensation":

                    Rational rational = Rational.parseRational(override.value);
                    // Skipped while the camera is closed or auto exposure is off. The value
                    // remains stored.
                    if (CameraController.isConnected() && camera.isAutoExposureActive())
                    {
                        // convert the value into a number of compensation steps
                        Rational step = CameraController.getCurrentCharacteristics()
                                .get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
                        // EV value divided by the step size. For example, "1" with a step of 1/3
                        // gives 3/1, so compensation is 3 steps.
                        int numerator = rational.getNumerator() * step.getDenominator();
                        int denominator = rational.getDenominator();
                        camera.setExposureCompensation(new Rational(numerator, step.getNumerator() * denominator).getNumerator());
                    }
                    break;

                case "shutterspeed":

                    // Shutter speed and ISO both turn auto exposure off. Deactivating one restores
                    // auto mode only when the other is not set.
                    camera.disableAutoExposure();
                    camera.setExposureTime(Long.parseLong(override.value));
                    break;

                case "iso":

                    camera.disableAutoExposure();
                    camera.setSensitivity(Integer.parseInt(override.value));
                    break;

                default:

                    Log.w("OverrideManager", "Unable to activate unknown override '" + override.key + "' with value '" + override.value + "'");
                    break;
            }
        }
        catch (RuntimeException e)
        {
            Log.w("OverrideManager", "Unable to parse override value '" + override.value + "' for key '" + override.key + "'");
        }
    }

    /**
     * Save in preferences the overrides list string so it can be maintained across
     * applications restarts.
     */
    void saveOverrides()
    {
        // Format is "key=value" pairs joined by commas. A key or value containing ',' or '=' would
        // not parse back on load.
        String overridesString = "";
        for (Override override : this.overrides)
        {
            overridesString += (overridesString.length() == 0 ? "" : ",") + override.key + "=" + override.value;
        }

        prefs.edit().putString(prefKey, overridesString).apply();
    }

    /**
     * Sets the camera back to auto for camera feature overridden.
     */
    void deactivateOverride(Override override)
    {
        if (override == null)
        {
            return;
        }

        switch (override.key)
        {
            case "flash":

                // reset camera flash mode
                if (CameraController.isRearFacing() && !hasOverride("burst"))
                {
                    // back camera
                    camera.enableFlashAuto();
                }
                break;

            case "exposurecompensation":

                camera.setExposureCompensation(0);
                break;

            case "focus":

                camera.setContinuousAutoFocus();
                break;

            case "whitebalance":

                camera.enableAutoWhiteBalance();
                break;

            case "timer":

                // not managed here
                break;

            case "burst":

                if (!hasOverride("flash"))
                {
                    camera.enableFlashAuto();
                }
                break;

            case "output":

                prefs.edit().putBoolean("lowprocessing", false).apply();
                prefs.edit().putBoolean("raw", false).apply();
                break;

            case "shutterspeed":

                if (!hasOverride("iso"))
                {
                    camera.setAutoFlashMode();
                }
                break;

            case "iso":

                if (!hasOverride("shutterspeed"))
                {
                    camera.setAutoFlashMode();
                }
                break;

            default:

                Log.w("OverrideManager", "Unable to deactivate unknown override '" + override.key + "' with value '" + override.value + "'");
                break;
        }
    }

    /**
     * Returns true if there is a key in overrides list matching parameter.
     * @param name Key string.
     */
    public boolean hasOverride(String name)
    {
        if (name != null)
        {
            for (Override override : overrides)
            {
                if (name.equals(override.key))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Get the index of override in list. Returns -1 if override is not in list.
     * @param name Override key.
     */
    public int indexOf(String name)
    {
        // Returns the first match, which is the only match because keys are unique.
        int i = 0;
        for (Override override : overrides)
        {
            if (override.key.equals(name))
            {
                return i;
            }

            i++;
        }

        return -1;
    }

    /**
     * Returns value associated with key.
     * @param key Override key.
     */
    public String getValue(String key)
    {
        for (Override override : overrides)
        {
            if (override.key.equals(key))
            {
                return override.value;
            }
        }

        return null;
    }
}
