package com.nordatra.uspectrumx.MKModule.FileIO;

/**
 * Shared constants for SPM files. The group bases set the first key of each range in SPMFileKeyId.
 */
public final class SPMFileKt {
    private static final int SPMFileKeyGroupFlicker;
    private static final int SPMFileKeyGroupHatoAddition;
    private static final int SPMFileKeyGroupSpectrometer;
    /**
     * Mutable static value shared by every caller, with no synchronisation.
     */
    private static float cal_irr;

    public static final float getCal_irr() {
        return cal_irr;
    }

    public static final void setCal_irr(float value) {
        cal_irr = value;
    }

    public static final int getSPMFileKeyGroupFlicker() {
        return SPMFileKeyGroupFlicker;
    }

    public static final int getSPMFileKeyGroupHatoAddition() {
        return SPMFileKeyGroupHatoAddition;
    }

    public static final int getSPMFileKeyGroupSpectrometer() {
        return SPMFileKeyGroupSpectrometer;
    }

    static {
        SPMFileKeyGroupFlicker = 8192;
        SPMFileKeyGroupHatoAddition = 4352;
        SPMFileKeyGroupSpectrometer = 4096;
    }
}
