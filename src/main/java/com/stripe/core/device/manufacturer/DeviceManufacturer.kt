package com.stripe.core.device.manufacturer

import android.os.Build
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Tells the maker of the device the app runs on, from Build.MANUFACTURER.
 */
@Singleton
class DeviceManufacturer @Inject constructor() {
  val isBBposDevice: Boolean
    get() = Build.MANUFACTURER.equals("BBPOS", ignoreCase = true)

  val isSunmiDevice: Boolean
    get() = Build.MANUFACTURER.equals("SUNMI", ignoreCase = true)
}
