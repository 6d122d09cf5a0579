/*
 * Keeps the user's preset locations as a single JSON array string in the default
 * SharedPreferences, under the profile_saveme_preset_locs key. Each entry is an object with six
 * fields whose keys begin EXTRA_MESSAGE_PRESET. Each add, remove, update and lookup first reads
 * the whole list through getListOfPresetLocations. The changing methods then edit it in memory and
 * write the whole list back through saveListOfPresetLocations, so entries keep their stored order
 * and are matched by preset ID.
 */
package com.tm.saveme999.polis;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PresetLocUtil {

    /**
     * Returns an empty list when nothing is stored. If parsing fails partway, it returns the
     * entries read before the bad one, and the error is logged.
     */
    public static ArrayList<PresetLocationInfo> getListOfPresetLocations
            (Context context) {

        ArrayList<PresetLocationInfo> retVal = new ArrayList<PresetLocationInfo>();

        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String presetJson = preferences.getString
                    (context.getString(R.string.profile_saveme_preset_locs), null);

            // The null default tells apart "never saved" from an empty array, which yields an
            // empty list without logging.
            if (presetJson!=null) {
                JSONArray inputArray = new JSONArray(presetJson);
                for (int i = 0; i < inputArray.length(); i++) {
                    PresetLocationInfo loc = new PresetLocationInfo();
                    // An element that is not an object makes this cast throw, which ends the loop
                    // in the catch.
                    JSONObject obj = (JSONObject)inputArray.get(i);

                    loc.setAddress(obj.getString("EXTRA_MESSAGE_PRESET_ADDR"));
                    loc.setLat(obj.getDouble("EXTRA_MESSAGE_PRESET_LAT"));
                    loc.setLng(obj.getDouble("EXTRA_MESSAGE_PRESET_LONG"));
                    loc.setLocationName(obj.getString("EXTRA_MESSAGE_PRESETNAME"));
                    loc.setPresetID(obj.getString("EXTRA_MESSAGE_PRESET_ID"));
                    loc.setExtraInfo(obj.getString("EXTRA_MESSAGE_PRESET_INFO"));
                    retVal.add(loc);
                }
            }//JSON is not null
            else {
                UiUtil.writeToLog("No Preset locations found.");
            }
        }
        catch(Exception ex) {
            UiUtil.writeToLog("Error reading preset location: "+ex.getMessage());
        }

        return retVal;
    }

    /**
     * Replaces the whole stored array with the given list. On any error the failure is only
     * logged, and the stored value is left unchanged.
     */
    public static void saveListOfPresetLocations
            (Context context, ArrayList<PresetLocationInfo> list) {
        try {
            JSONArray inputArray = new JSONArray();
            for (int i=0;i<list.size();i++) {
                PresetLocationInfo loc = list.get(i);

                JSONObject jsonObj = new JSONObject();
                jsonObj.put("EXTRA_MESSAGE_PRESET_ID",loc.getPresetID());
                jsonObj.put("EXTRA_MESSAGE_PRESETNAME",loc.getLocationName());
                jsonObj.put("EXTRA_MESSAGE_PRESET_ADDR",loc.getAddress());
                jsonObj.put("EXTRA_MESSAGE_PRESET_LAT",loc.getLat());
                jsonObj.put("EXTRA_MESSAGE_PRESET_LONG",loc.getLng());
                jsonObj.put("EXTRA_MESSAGE_PRESET_INFO",loc.getExtraInfo());

                inputArray.put(jsonObj);
            }

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(context.getString(R.string.profile_saveme_preset_locs), inputArray.toString());
            // commit writes synchronously; its boolean result is not checked.
            editor.commit();
        }
        catch(Exception ex) {
            UiUtil.writeToLog("Error saving preset location: "+ex.getMessage());
        }
    }

    /**
     * Appends without checking for an existing ID. Duplicate IDs are possible, and the backward
     * scans below then act on the last duplicate.
     */
    public static void addPresetLocation(Context context, PresetLocationInfo presetLocation) {
        ArrayList<PresetLocationInfo> currentPresets =
                getListOfPresetLocations(context);
        currentPresets.add(presetLocation);
        saveListOfPresetLocations(context,currentPresets);
    }

    public static void removePresetLocation(Context context, PresetLocationInfo presetLocation) {
        ArrayList<PresetLocationInfo> currentPresets =
                getListOfPresetLocations(context);
        // Scans from the end and removes only the first match found, then saves and returns. If
        // nothing matches, nothing is written.
        for (int i=currentPresets.size()-1;i>=0;i--) {
            PresetLocationInfo loc = currentPresets.get(i);
            if (loc.getPresetID().equals(presetLocation.getPresetID())) {
                // remove this entry
                // i is the index
                currentPresets.remove(i);
                UiUtil.writeToLog("Removing preset location");
                saveListOfPresetLocations(context, currentPresets);
                return;
            }
        }
        UiUtil.writeToLog("Cannot find preset location to remove");
    }

    public static void savePresetLocation(Context context, PresetLocationInfo presetLocation) {
        ArrayList<PresetLocationInfo> currentPresets =
                getListOfPresetLocations(context);
        for (int i=currentPresets.size()-1;i>=0;i--) {
            PresetLocationInfo loc = currentPresets.get(i);
            if (loc.getPresetID().equals(presetLocation.getPresetID())) {
                // replace this entry
                currentPresets.remove(i);
                // Re-inserting at the same index keeps the entry's place in the stored order.
                currentPresets.add(i,presetLocation);
                UiUtil.writeToLog("Updating preset location");
                saveListOfPresetLocations(context, currentPresets);
                return;
            }
        }
        UiUtil.writeToLog("Cannot find preset location to update");
    }

    /**
     * Returns the last entry with the given ID, or null when none matches.
     */
    public static PresetLocationInfo getPresetLocationWithID(Context context,String presetLocationID) {
        ArrayList<PresetLocationInfo> currentPresets =
                getListOfPresetLocations(context);
        for (int i=currentPresets.size()-1;i>=0;i--) {
            PresetLocationInfo loc = currentPresets.get(i);
            if (loc.getPresetID().equals(presetLocationID)) {
                return loc;
            }
        }
        UiUtil.writeToLog("Cannot find preset location with the given ID");
        return null;
    }
}
