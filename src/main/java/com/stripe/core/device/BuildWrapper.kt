/*
 * Exposes static Build and Build.VERSION values through an injectable singleton; every getter
 * reads the platform value on each access, with no caching.
 */
package com.stripe.core.device

import android.annotation.SuppressLint
import android.os.Build
import android.os.Build.VERSION
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class BuildWrapper @Inject constructor() {
  val serial: String
    @SuppressLint("MissingPermission")
    get() = Build.getSerial()

  val hardware: String
    get() = Build.HARDWARE

  val baseOs: String
    get() = VERSION.BASE_OS

  val sdkInt: Int
    get() = VERSION.SDK_INT

  val osType: String
    get() = Build.TYPE
}
