/*
 * Declares no-argument yes-or-no questions about the device, which callers check before choosing
 * device-dependent behaviour. It holds no state and needs no call order, so every answer comes
 * from whatever implementation is bound to it.
 */
package com.stripe.core.device

/**
 * What the device the app runs on can and should do.
 */
interface DeviceCapabilities {
  fun needsLocalResolutionDnsHealthCheck(): Boolean

  fun shouldSkipNetworkHealthCheck(): Boolean

  fun needsWritePermissionForLocale(): Boolean

  fun shouldNavigateToShopifyLauncher(): Boolean

  fun shouldUseOOBEFlow(): Boolean

  fun isSerialConnectionSupported(): Boolean

  fun isBbposPlatform(): Boolean

  fun canIgnoreDeviceWritePermission(): Boolean

  fun needsFirmwareUpdates(): Boolean

  fun canRefreshDeviceInfo(): Boolean

  fun shouldInstallShopifyCertificate(): Boolean

  fun shouldRegisterPublicKeyForAuthentication(): Boolean

  fun shouldLoadThemeFromBundle(): Boolean

  fun isFactoryResetDeeplinkEnabled(): Boolean
}
