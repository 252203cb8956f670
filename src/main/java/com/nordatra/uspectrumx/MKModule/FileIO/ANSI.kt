/*
 * Holds six mutable float values, each defaulting to zero, as one data class.
 */
package com.nordatra.uspectrumx.MKModule.FileIO

data class ANSI (
    var CCT: Float = 0f,
    var Cx: Float = 0f,
    var Cy: Float = 0f,
    var a: Float = 0f,
    var b: Float = 0f,
    var EllipseRotationAngle: Float = 0f
)
