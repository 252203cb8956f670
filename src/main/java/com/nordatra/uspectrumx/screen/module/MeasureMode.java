/*
 * The two measuring modes: spectral readings or flicker readings.
 */
package com.nordatra.uspectrumx.screen.module;

public enum MeasureMode {
    Spectrometer,
    Flicker;

    private MeasureMode() {
    }
}
