/*
 * Groups mutable integer, float and string fields into one data class whose every constructor
 * parameter has a default.
 */
package com.nordatra.uspectrumx.MKModule.FileIO

data class MKinfodata(
    var SpcVer: Int = 0,
    var Num: Int = 0,
    var WavelengthStart: Float = 0f,
    var WavelengthStop: Float = 0f,
    var WavelengthGap: Float = 0f,
    var Model: String = "",
    var HWVer: String = "",
    var FWVer: String = "",
    var UsbSN: Int = 0,
    var OptSN: String = "",
)
