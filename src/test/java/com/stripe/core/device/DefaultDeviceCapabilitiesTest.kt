/*
 * Checks the device capability answers for a BBPOS reader against a Sunmi device. answers() asks
 * every capability question in four groups, and the test sets the manufacturer and serial through
 * ShadowBuild before each call.
 */
package com.stripe.core.device

import com.stripe.core.device.manufacturer.DeviceManufacturer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class DefaultDeviceCapabilitiesTest {
  // BBPOS answers, WPE (serial) answers, Sunmi answers, non-Sunmi answers
  private fun answers(): List<List<Boolean>> {
    // A new instance per call, so the answers follow the ShadowBuild values set just before.
    val capabilities = DefaultDeviceCapabilities(DeviceManufacturer())
    return with(capabilities) {
      listOf(
        listOf(needsLocalResolutionDnsHealthCheck(), isSerialConnectionSupported(), isBbposPlatform()),
        listOf(shouldSkipNetworkHealthCheck(), needsWritePermissionForLocale()),
        listOf(
          shouldNavigateToShopifyLauncher(), shouldUseOOBEFlow(), canIgnoreDeviceWritePermission(),
          shouldInstallShopifyCertificate(), shouldRegisterPublicKeyForAuthentication(),
          shouldLoadThemeFromBundle(), isFactoryResetDeeplinkEnabled()
        ),
        listOf(needsFirmwareUpdates(), canRefreshDeviceInfo())
      )
    }
  }

  /**
   * all(3, true) gives [true, true, true], the expected shape of one group.
   */
  private fun all(count: Int, value: Boolean) = List(count) { value }

  @Test
  fun answersByManufacturerAndSerialPrefix() {
    ShadowBuild.setManufacturer("BBPOS")
    ShadowBuild.setSerial("WSC5130001")
    // A BBPOS device with a WSC serial says yes to the BBPOS, serial and non-Sunmi groups and no
    // to the Sunmi group.
    assertEquals(listOf(all(3, true), all(2, true), all(7, false), all(2, true)), answers())

    ShadowBuild.setManufacturer("SUNMI")
    ShadowBuild.setSerial("WTH1100001")
    // Sunmi flips every group: only the Sunmi answers are true.
    assertEquals(listOf(all(3, false), all(2, false), all(7, true), all(2, false)), answers())
  }
}
