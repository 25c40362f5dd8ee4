/*
 * Answers device capability questions from the injected DeviceManufacturer flags and, for two
 * checks, from the prefix of the hardware serial. Sunmi devices turn on most of the feature checks
 * and turn off firmware updates and device-info refresh, while BBPOS devices gain serial
 * connection and the local DNS health check.
 */
package com.stripe.core.device

import android.annotation.SuppressLint
import android.os.Build
import com.stripe.core.device.manufacturer.DeviceManufacturer
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class DefaultDeviceCapabilities @Inject constructor(
  private val deviceManufacturer: DeviceManufacturer
) : DeviceCapabilities {
  override fun needsLocalResolutionDnsHealthCheck(): Boolean {
    return deviceManufacturer.isBBposDevice
  }

  override fun shouldSkipNetworkHealthCheck(): Boolean {
    // The serial is fetched anew on each call, so a serial of "WSC123" gives true and one of
    // "WH100" gives false.
    return serial.startsWith(GenericWPEModelPrefix)
  }

  override fun needsWritePermissionForLocale(): Boolean {
    return serial.startsWith(GenericWPEModelPrefix)
  }

  override fun shouldNavigateToShopifyLauncher(): Boolean {
    return deviceManufacturer.isSunmiDevice
  }

  override fun shouldUseOOBEFlow(): Boolean {
    return deviceManufacturer.isSunmiDevice
  }

  override fun isSerialConnectionSupported(): Boolean {
    return deviceManufacturer.isBBposDevice
  }

  override fun isBbposPlatform(): Boolean {
    return deviceManufacturer.isBBposDevice
  }

  override fun canIgnoreDeviceWritePermission(): Boolean {
    return deviceManufacturer.isSunmiDevice
  }

  override fun needsFirmwareUpdates(): Boolean {
    // Negated, so any non-Sunmi device, whether BBPOS or neither, needs firmware updates.
    return !deviceManufacturer.isSunmiDevice
  }

  override fun canRefreshDeviceInfo(): Boolean {
    return !deviceManufacturer.isSunmiDevice
  }

  override fun shouldInstallShopifyCertificate(): Boolean {
    return deviceManufacturer.isSunmiDevice
  }

  override fun shouldRegisterPublicKeyForAuthentication(): Boolean {
    return deviceManufacturer.isSunmiDevice
  }

  override fun shouldLoadThemeFromBundle(): Boolean {
    return deviceManufacturer.isSunmiDevice
  }

  override fun isFactoryResetDeeplinkEnabled(): Boolean {
    return deviceManufacturer.isSunmiDevice
  }

  companion object {
    const val GenericWPTModelPrefix = "WTH11"
    const val GenericWPEModelPrefix = "WSC"
    const val GenericShopifyWhistlerModelPrefix = "WH"

    /**
     * Each access calls Build.getSerial, so a SecurityException from it would propagate out of
     * both prefix checks.
     */
    @get:SuppressLint("HardwareIds")
    internal val serial: String
      get() = Build.getSerial()
  }
}
