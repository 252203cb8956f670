package com.nordatra.uspectrumx.bluetooth

/** The request that BluetoothController is running. */
enum class RequestType {
    NONE, MEASURE, DARK, STATUS, MKINFO, SPDINFO
}
