/*
 * Lists the states a parser can be in; the enum carries no data or behavior.
 */
package com.nordatra.uspectrumx.MKModule.FileIO;

public enum PARSERSTATE {
    NONE,
    PARSERERROR,
    MKINFO,
    DARK,
    STATUSBUSSY,
    STATUSOK,
    MEASURE,
    FINISHED,
    TESTFAILED,
    MEASUREFINISHED
}
