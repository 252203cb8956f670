package com.nordatra.uspectrumx.bluetooth

/** Receives the result of TelnetController's commands. */
interface TelnetListener {
    fun onTelnetMessage(state: TelnetController.ResultState, cmdId: TelnetController.CommandId, message: String?) {}
}
