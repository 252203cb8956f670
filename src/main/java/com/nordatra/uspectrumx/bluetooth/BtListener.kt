package com.nordatra.uspectrumx.bluetooth

/** Receives the progress of BluetoothController's requests. */
interface BtListener {
    fun onBtMessage(processState: ProcessState, message: String) {}
}
