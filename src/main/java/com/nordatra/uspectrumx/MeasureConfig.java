/*
 * Holds app-wide constants: the connection, device and time-mode enums, the current connection
 * type, and the lists of screen-mode names that other code reads through static getters. The mode
 * names are the keys of iconMap, which pairs each name with its drawable icon. The export getters
 * return the same arrays that the mode getters return.
 */
package com.nordatra.uspectrumx;

import com.nordatra.rd.uspectrumpar.R;

import java.util.HashMap;
import java.util.Map;

public class MeasureConfig {
    public enum ConnectionType {
        WIFI,
        BT,
        BLE
    };

    public enum DeviceType {
        SpectroMeter,
        SpectroMeterFlick,
        PARMeter
    };

    public enum TimeMode {
        FIXED,
        TIMESERIES
    }

    public static String appName = "uSpectrum";

    /**
     * A public, mutable static that starts at BT and can be reassigned from any class.
     */
    public static ConnectionType connectionType = ConnectionType.BT;

    /**
     * Keyed by the mode names used in the arrays below; "frequency" has no entry, so a lookup for
     * it returns null.
     */
    public static Map<String, Integer> iconMap = new HashMap<>();

    static {
        iconMap.clear();
        iconMap.put("browser",      R.drawable.icon_browser);
        iconMap.put("basic",        R.drawable.icon_basic);
        iconMap.put("spectrum",     R.drawable.icon_spectrum);
        iconMap.put("cie1931",      R.drawable.icon_cie1931);
        iconMap.put("cie1976",      R.drawable.icon_cie1976);
        iconMap.put("cri",          R.drawable.icon_cri);
        iconMap.put("tm30",         R.drawable.icon_tm30);
        iconMap.put("tm30_ces", R.drawable.icon_ces99);
        iconMap.put("ppfd spectrum",R.drawable.icon_ppfd_spectrum);
    }

    private static final String[] spectrumModes = new String[]
            {"browser", "basic", "spectrum", "ppfd spectrum",
                    "cie1931", "cie1976", "cri"};

    /**
     * Returns the shared array instance itself, so an element written by one caller is seen by
     * every later caller.
     */
    public static String[] getSpectrumModes() {
        return spectrumModes;
    }

    /**
     * Holds the spectrum screens without "browser", plus "tm30_ces".
     */
    private static final String[] tm30Modes = new String[]
            {"basic", "spectrum", "ppfd spectrum", "cie1931", "cie1976", "cri", "tm30_ces"};

    public static String[] getTm30Modes() {
        return tm30Modes;
    }

    private static final String modes1[] = new String[]
            {"browser", "basic", "spectrum", "cie1931", "cie1976", "cri", "tm30", "tm30_ces"};

    private static final String[] frequencyModes = new String[]
            {"frequency"};

    public static String[] getFrequencyModes() {
        return frequencyModes;
    }

    /**
     * The screens drawn into a mailed report; names without a chart screen are skipped.
     */
    public static String[] getExportListOfSpectrum() {
        // Returns the same array as getSpectrumModes, so the mailed report covers exactly the
        // spectrum screens.
        return spectrumModes;
    }

    /**
     * Returns the same single-entry array as getFrequencyModes.
     */
    public static String[] getExportListOfFlicker() {
        return frequencyModes;
    }
}
