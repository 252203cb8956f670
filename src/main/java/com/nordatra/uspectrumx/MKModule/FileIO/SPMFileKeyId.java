/*
 * Assigns each key an integer id in declaration order. A constant given an explicit value starts a
 * group, and each following constant without one takes the previous id plus one. Group bases come
 * from SPMFileKt, so inserting or moving a constant shifts the id of every later constant in its
 * group.
 */
package com.nordatra.uspectrumx.MKModule.FileIO;

public enum SPMFileKeyId {

    Unknown(0),

    /**
     * OR-ing with 0 leaves the base unchanged, so ModelName equals the spectrometer group base and
     * SerialName is that base plus one.
     */
    ModelName(SPMFileKt.getSPMFileKeyGroupSpectrometer() | 0),
    SerialName,
    Time,
    Memo,

    LUX,
    FC,
    CCT,
    DeltaUV,
    IntegrationTime,

    SmallX,
    SmallY,
    SmallX10,
    SmallY10,
    U,
    V,
    U10,
    V10,
    DeltaX,
    DeltaY,
    DeltaU,
    DeltaV,
    LambdaP,
    LambdaPValue,
    LambdaD,
    BigX,
    BigY,
    BigZ,
    BigX10,
    BigY10,
    BigZ10,
    LuxSP,
    Purity,

    CRI,

    CriR1,
    CriR2,
    CriR3,
    CriR4,
    CriR5,
    CriR6,
    CriR7,
    CriR8,
    CriR9,
    CriR10,
    CriR11,
    CriR12,
    CriR13,
    CriR14,
    CriR15,

    MelanopicLux,
    MelanopicRatio,
    MelanopicDaylightLux,
    MelanopicIrr,
    RhodopicLux,
    ChloropicLux,
    ErythropicLux,
    CQS,
    GAI,
    TLCI,
    TM30Rf,
    TM30Rg,
    IRR,
    PPFD,
    PFD,
    PFDUV,
    PFDB,
    PFDG,
    PFDR,
    PFDFR,
    PFDBGR,
    PFDRFRR,
    PFDCUSTOM,

    Temperature,
    Humidity,

    HatoGallilux(SPMFileKt.getSPMFileKeyGroupHatoAddition() | 0),
    HatoFlkPct,
    HatoFlkIndex,



    FlkSamplingNum(SPMFileKt.getSPMFileKeyGroupFlicker() | 0),
    FlkSamplingFreq,
    FlkFrequency,
    FlkRMSPct,
    FlkRMSdB,
    FlkJEITAPct,
    FlkJEITAdB,
    FlkVESAFMA,
    FlkVESAPct,
    FlkVESAdB,
    FlkDC,
    FlkContrast,
    FlkContrastdB,
    FlkMin,
    FlkMax,
    FlkMaxSubMin,
    FlkIESPct,
    FlkIESIndex,
    FlkAvg,
    FlkSVM,
    FlkACDC;

    private final int value;

    /* continues numbering from the previous constant */
    private SPMFileKeyId() {
        // Enum constants are constructed in declaration order during class initialization, so the
        // counter holds the previous constant's id. For example, if HatoGallilux is base B,
        // HatoFlkPct gets B+1 and HatoFlkIndex gets B+2.
        Counter counter = Counter.INSTANCE;
        counter.setValue(counter.getValue() + 1);
        this.value = Counter.INSTANCE.getValue();
    }

    private SPMFileKeyId(int value) {
        this.value = value;
        // Sets the counter to this value so the constants after it continue from here; Unknown(0)
        // sets it to 0.
        Counter.INSTANCE.setValue(value);
    }

    public final int getValue() {
        return this.value;
    }

    /**
     * Keeps the running id in a static field; INSTANCE is only a handle to it, used by the two
     * constructors above.
     */
    private static final class Counter {
        private static int value;
        public static final Counter INSTANCE = new Counter();

        public int getValue() {
            return value;

        }

        public void setValue(int value) {
            Counter.value = value;
        }

        private Counter() {
        }
    }

}
