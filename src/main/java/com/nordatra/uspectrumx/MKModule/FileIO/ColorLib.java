/*
 * Wraps a native library named "color-lib" that works on two shared static objects, colorSpace and
 * flickerSpace. The color and flicker native calls return nothing and take one of these objects as
 * their only argument. doCalculateMicroMoleValue walks colorSpace.raw and converts each sample
 * through native code, pairing sample i with wavelength rawStart plus i. getStringOfColorSpace
 * formats the current colorSpace as multi-line text.
 */
package com.nordatra.uspectrumx.MKModule.FileIO;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Arrays;

public class ColorLib {

    static {
        // Runs once, when the class is first initialized, so the native methods below are bound
        // before any of them can be called. If the library cannot be loaded, class initialization
        // fails with UnsatisfiedLinkError and no method here is usable.
        System.loadLibrary("color-lib");
    }

    private static native void nativeCalculateColorParams(ColorSpace colorSpace);

    private static native void nativeCalculateFlickerParams(FlickerSpace flickerSpace);

    private static native float nativeGetMicroMole_range(int raw_start, int raw_end);

    private static native float nativeGetMicroMole_value(float raw_data, int wavelength);

    /**
     * Single shared instances used by every static method here. Nothing in this class synchronizes
     * access, so concurrent callers read and overwrite the same fields.
     */
    public static ColorSpace colorSpace = new ColorSpace();
    public static FlickerSpace flickerSpace = new FlickerSpace();

    public static void doCalculateColorParams() {
        // The native call returns nothing, so any value it computes can only surface through
        // colorSpace's fields.
        nativeCalculateColorParams(colorSpace);
    }

    /**
     * Builds a new list on each call with one value per raw sample. The list is empty when
     * rawCount truncates to zero or less.
     */
    public static ArrayList<Float> doCalculateMicroMoleValue(){
        ArrayList <Float>result_ArrayList = new ArrayList<Float>();

        // rawCount is a float and is truncated, so 400.9 gives 400 iterations. It must not exceed
        // 1000, the length of raw set by ColorSpace, or indexing throws
        // ArrayIndexOutOfBoundsException.
        for(int i=0;i<(int)colorSpace.rawCount;i++){
            // The wavelength for sample i is the truncated start plus i. With rawStart 380 and
            // rawCount 401, samples map to 380 through 780.
            float micro_mole = nativeGetMicroMole_value(colorSpace.raw[i],(int)colorSpace.rawStart+i);
            result_ArrayList.add(micro_mole);
        }
        return result_ArrayList;
    }

    public static float doCalculateMicroMoleRange(int start_wavelength,int end_wavelength){

        // Both bounds go to native code unchanged; nothing here checks their order or range.
        return nativeGetMicroMole_range(start_wavelength,end_wavelength);
    }

    /* no-op */
    public static void doCalculatePFD(){

    }

    public static void doCalculateFlickerParams() {
        // Same pattern as doCalculateColorParams, with flickerSpace as the only argument.
        nativeCalculateFlickerParams(flickerSpace);
    }

    /**
     * Reads the static colorSpace directly and prints only a subset of its fields. The label "cri"
     * appears twice: first for criAvg, later for the full cri array via Arrays.toString. sdcm,
     * pfd, pfd_bg, the per-receptor lux values and the TM-30 arrays are not printed.
     */
    public static String getStringOfColorSpace(){

        return "ColorSpace:{\n"

                        + "\trawStart:" + ColorLib.colorSpace.rawStart
                        + ", \n\trawEnd:" + ColorLib.colorSpace.rawEnd
                        + ", \n\trawCount:" + ColorLib.colorSpace.rawCount

                        + ", \n\tlambdaP:" + ColorLib.colorSpace.lambdaP
                        + ", \n\tlambdaPValue:" + ColorLib.colorSpace.lambdaPValue
                        + ", \n\tlux:" + ColorLib.colorSpace.lux
                        + ", \n\tfootCandle:" + ColorLib.colorSpace.footCandle

                        + ", \n\tcct:" + ColorLib.colorSpace.cct
                        + ", \n\tdeltaUV:" + ColorLib.colorSpace.deltaUV
                        + ", \n\tsmallX:" + ColorLib.colorSpace.smallX
                        + ", \n\tsmallY:" + ColorLib.colorSpace.smallY
                        + ", \n\tsmallX10:" + ColorLib.colorSpace.smallX10
                        + ", \n\tsmallY10:" + ColorLib.colorSpace.smallY10
                        + ", \n\tu:" + ColorLib.colorSpace.u
                        + ", \n\tv:" + ColorLib.colorSpace.v
                        + ", \n\tu10:" + ColorLib.colorSpace.u10
                        + ", \n\tv10:" + ColorLib.colorSpace.v10
                        + ", \n\tdeltaX:" + ColorLib.colorSpace.deltaX
                        + ", \n\tdeltaY:" + ColorLib.colorSpace.deltaY
                        + ", \n\tdeltaU:" + ColorLib.colorSpace.deltaU
                        + ", \n\tdeltaV:" + ColorLib.colorSpace.deltaV
                        + ", \n\tlambdaD:" + ColorLib.colorSpace.lambdaD
                        + ", \n\tbigX:" + ColorLib.colorSpace.bigX
                        + ", \n\tbigY:" + ColorLib.colorSpace.bigY
                        + ", \n\tbigZ:" + ColorLib.colorSpace.bigZ
                        + ", \n\tbigX10:" + ColorLib.colorSpace.bigX10
                        + ", \n\tbigY10:" + ColorLib.colorSpace.bigY10
                        + ", \n\tbigZ10:" + ColorLib.colorSpace.bigZ10
                        + ", \n\tluxSP:" + ColorLib.colorSpace.luxSP
                        + ", \n\tpurity:" + ColorLib.colorSpace.purity

                        + ", \n\tcri:" + ColorLib.colorSpace.criAvg
                        + ", \n\tcqs:" + ColorLib.colorSpace.cqs
                        + ", \n\tgai:" + ColorLib.colorSpace.gai
                        + ", \n\ttlci:" + ColorLib.colorSpace.tlci
                        + ", \n\ttm30Rf:" + ColorLib.colorSpace.tm30Rf


                        + ", \n\ttm30Rg:" + ColorLib.colorSpace.tm30Rg
                        + ", \n\tirr:" + ColorLib.colorSpace.irr
                        + ", \n\tppfd:" + ColorLib.colorSpace.ppfd
                        + ", \n\tpfd_uv:" + ColorLib.colorSpace.pfd_uv
                        + ", \n\tpfd_b:" + ColorLib.colorSpace.pfd_b
                        + ", \n\tpfd_g:" + ColorLib.colorSpace.pfd_g

                        + ", \n\tpfd_r:" + ColorLib.colorSpace.pfd_r
                        + ", \n\tpfd_fr:" + ColorLib.colorSpace.pfd_fr
                        + ", \n\tcri:" + Arrays.toString(ColorLib.colorSpace.cri)
                        + ", \n\tces99:" + Arrays.toString(ColorLib.colorSpace.ces99)
                        + " \n}\n";
    }

    /**
     * Mutable data holder whose public fields are handed to native code. Its arrays are allocated
     * once at fixed sizes and zeroed in place by doReset, so references to them stay valid across
     * resets.
     */
    public static class ColorSpace {
        /**
         * Stored as a float although used as a count; readers cast it to int, which truncates.
         */
        public float rawCount;
        /**
         * Wavelength paired with raw[0]; doCalculateMicroMoleValue casts it to int before adding
         * the sample index.
         */
        public float rawStart;
        public float rawEnd;
        /**
         * Fixed length of 1000; doCalculateMicroMoleValue reads only the first rawCount entries.
         */
        public float raw[];

        public float umraw[];           /* micro mole data */

        public float lambdaP;
        public float lambdaPValue;
        public float lux;
        public float footCandle;

        public float cct;              /* correlated color temperature */
        public float sdcm;
        public float deltaUV;

        public float smallX;
        public float smallY;

        public float smallX10;
        public float smallY10;

        public float u;
        public float v;

        public float u10;
        public float v10;

        public float deltaX;
        public float deltaY;
        public float deltaU;
        public float deltaV;

        public float lambdaD;                                   /* dominant wavelength */

        public float bigX;
        public float bigY;
        public float bigZ;

        public float bigX10;
        public float bigY10;
        public float bigZ10;

        public float luxSP;
        public float purity;

        public float cri[];                                /* color rendering index */
        public float ces99[];

        public float ChloropicLux;
        public float MelanopicLux;
        public float MelanopicRatio;
        public float Kbv;
        public float Eb;
        public float gallilux;
        public float temp;
        public float humid;
        public float MelanopicDaylightLux;
        public float MelanopicIrr;
        public float CyanopicLux;
        public float RhodopicLux;
        public float ErythropicLux;

        public float criAvg;
        public float cqs;
        public float gai;
        public float tlci;
        public float tm30Rf;
        public float tm30Rg;//gamut

        /**
         * Allocated in the constructor as two rows of 16 entries each.
         */
        public float tm30_ref_cdicon[][];

        public float tm30_tst_cdicon[][];

        public float irr;

        public float pfd;

        public float ppfd;
        public float pfd_uv;
        public float pfd_b;
        public float pfd_g;
        public float pfd_r;
        public float pfd_fr;
        public float pfd_bg;
        public float pfd_rfr;


        public int expTime;

        public float int_time;


        public float bl;

        public float W_M2;


        public float zero[];

        /**
         * These sizes are the limits every reader must respect: 1000 raw and umraw samples, 15 cri
         * entries, 99 ces99 entries and 16 zero entries.
         */
        public ColorSpace() {
            raw = new float[1000];
            umraw = new float[1000];
            cri = new float[15];
            ces99 = new float[99];
            tm30_ref_cdicon = new float[2][16];
            tm30_tst_cdicon = new float[2][16];
            zero = new float[16];
        }

        /**
         * Zeroes all arrays in place and most scalars. It leaves these fields unchanged, so they
         * keep their previous values: the per-receptor lux values, MelanopicRatio, MelanopicIrr,
         * Kbv, Eb, gallilux, temp, humid, pfd_bg, pfd_rfr, expTime, int_time, bl and W_M2.
         */
        public void doReset() {
            Arrays.fill(raw, 0.0f);
            Arrays.fill(umraw, 0.0f);
            rawCount = 0.0f;
            rawStart = 0;
            rawEnd = 0;

            lambdaP = 0;
            lambdaPValue = 0;
            lux = 0;
            footCandle = 0;
            cct = 0.0f;
            sdcm = 0;
            deltaUV = 0;
            smallX = 0;
            smallY = 0;
            smallX10 = 0;
            smallY10 = 0;
            u = 0;
            v = 0;
            u10 = 0;
            v10 = 0;
            deltaX = 0;
            deltaY = 0;
            deltaU = 0;
            deltaV = 0;
            lambdaD = 0;
            bigX = 0;
            bigY = 0;
            bigZ = 0;
            bigX10 = 0;
            bigY10 = 0;
            bigZ10 = 0;
            luxSP = 0;
            purity = 0;
            criAvg = 0;

            Arrays.fill(cri, 0.0f);
            Arrays.fill(ces99, 0.0f);
            cqs = 0.0f;
            gai = 0.0f;
            tlci = 0.0f;
            tm30Rf = 0.0f;
            tm30Rg = 0.0f;
            irr = 0.0f;

            pfd = 0.0f;
            ppfd = 0.0f;
            pfd_uv = 0.0f;
            pfd_b = 0.0f;
            pfd_g = 0.0f;
            pfd_r = 0.0f;
            pfd_fr = 0.0f;


            Arrays.fill(zero, 0.0f);
            // The TM-30 arrays are two-dimensional and Arrays.fill takes only one-dimensional
            // arrays, so each row is filled separately.
            for (float[] row : tm30_ref_cdicon) Arrays.fill(row, 0.0f);
            for (float[] row : tm30_tst_cdicon) Arrays.fill(row, 0.0f);
        }

    }

    /**
     * Holds flicker settings and results. Its fields are package-private, so only this package can
     * reach them from Java; native code ignores Java access rules.
     */
    public static class FlickerSpace {

        int sample_num;
        int sample_freq; /* sample rate */
        int fir_num;
        int fir_cut_freq;
        int dataAlignment;
        /**
         * Both lists are created once and emptied in place by doReset, so a held reference always
         * sees the current contents.
         */
        ArrayList<PointF> timeSeries;
        ArrayList<PointF> freqSeries;
        float frequency;
        float rmsPct;
        float rmsDb;
        float jeitaPct;
        float jeitaDb;
        float vesaFma;
        float vesaPct;
        float vesaDb;
        float dc;
        float contrast;
        float contrastDb;
        float min;
        float max;
        float diffMaxMin;
        float iesPct;
        float iesIndex;
        float avg;
        float svm;
        float acdc;

        /**
         * These defaults, 100 and 1000, must match the values doReset restores. sample_num and
         * sample_freq start at zero as int fields.
         */
        public FlickerSpace() {
            fir_num = 100;
            fir_cut_freq = 1000;
            dataAlignment = 0;
            timeSeries = new ArrayList<PointF>();
            freqSeries = new ArrayList<PointF>();
        }

        /**
         * Restores the state of a freshly constructed object, except that the two lists remain the
         * same objects and are only emptied.
         */
        public void doReset() {
            sample_num = 0;
            sample_freq = 0;
            fir_num = 100;              /* 100 taps */
            fir_cut_freq = 1000;        /* cut-off frequency */
            dataAlignment = 0;
            timeSeries.clear();
            freqSeries.clear();
            frequency = 0;
            rmsPct = 0;
            rmsDb = 0;
            jeitaPct = 0;
            jeitaDb = 0;
            vesaFma = 0;
            vesaPct = 0;
            vesaDb = 0;
            dc = 0;
            contrast = 0;
            contrastDb = 0;
            min = 0;
            max = 0;
            diffMaxMin = 0;
            iesPct = 0;
            iesIndex = 0;
            avg = 0;
            svm = 0;
            acdc = 0;
        }

    }
}
