package com.nordatra.uspectrumx.bluetooth

/** What a Bluetooth request reports to its listener. */
enum class ProcessState {
    NONE, SENDCMD, MEASUREFINISHED, ERROR
}
