package com.nordatra.uspectrumx.screen

import android.util.Log

/** Debug-log and Float shorthands that the screens use. */
fun String.l() { Log.i("Screen", this) }

fun String.d() { Log.d("Screen", this) }

fun Any.s() { Log.d("Screen", toString()) }

val Int.f: Float get() = toFloat()

val Double.f: Float get() = toFloat()
