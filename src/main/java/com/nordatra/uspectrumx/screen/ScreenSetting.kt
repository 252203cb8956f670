package com.nordatra.uspectrumx.screen

/** The rows of the settings list. */
enum class ScreenSetting {
    DarkCalibration, BasicSelector, FlickerSelector, IntegrationMode, FlickerSetting,
    MeasuredMode, ReferenceSpectrum, AutoShutter, PPFDRange, ListeningMode
}
