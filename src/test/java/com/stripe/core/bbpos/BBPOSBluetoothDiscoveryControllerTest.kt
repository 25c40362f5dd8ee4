/*
 * Tests Bluetooth reader discovery against Robolectric's LE scanner with a controllable clock.
 * setUp turns the adapter on, hands the controller the scanner and the clock now, and collects
 * each reported list of device names in reports. sighting() builds scan results with a chosen name
 * and one service id, which the tests either preload in the scanner or pass straight to the
 * controller's scan callback.
 */
package com.stripe.core.bbpos

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import com.stripe.core.hardware.Reader
import com.stripe.core.hardware.status.ReaderStatusListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothLeScanner
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BBPOSBluetoothDiscoveryControllerTest {
    /**
     * Each handleReaderDiscovery call adds one list of names; poll() gives null when nothing was
     * reported.
     */
    private val reports = LinkedBlockingQueue<List<String>>()
    private var now = 0L
    private lateinit var scanner: ShadowBluetoothLeScanner
    private lateinit var controller: BBPOSBluetoothDiscoveryController

    @Before
    fun setUp() {
        val application = RuntimeEnvironment.getApplication()
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = application.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
        // The shadow is where tests preload results and read the active scans.
        scanner = Shadow.extract(adapter.bluetoothLeScanner)
        val listener = object : ReaderStatusListener {
            override fun handleReaderDiscovery(readers: List<Reader>) {
                reports.add(readers.map { (it as Reader.BluetoothReader).device.name })
            }
        }
        controller = BBPOSBluetoothDiscoveryController(listener, { adapter.bluetoothLeScanner }, { now })
    }

    // an advertisement of one 16-bit service id (type 0x03), little-endian
    private fun sighting(name: String?, serviceId: Int): ScanResult {
        // The address takes the name's last two characters: "CHB20A1" gives 00:11:22:33:44:A1, no
        // name gives ...:00.
        val device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:" + (name ?: "00").takeLast(2))
        shadowOf(device).setName(name)
        // Length 3, type 0x03, then low byte first: 0xFFA0 becomes A0 FF.
        val record = byteArrayOf(3, 0x03, serviceId.toByte(), (serviceId shr 8).toByte())
        return ScanResult(device, ScanRecord.parseFromBytes(record), -50, 0)
    }

    /**
     * The callback exists only once discover has started a scan; before that the !! throws.
     */
    private fun callback(): ScanCallback = controller.scanCallback!!

    @Test
    fun discoverReportsEachReaderOfTheServiceOnceUntilStopped() {
        scanner.addScanResult(sighting("CHB20A1", 0xFFA0))
        scanner.addScanResult(sighting("Phone01", 0xFFA0))
        scanner.addScanResult(sighting("CHB20A2", 0x180D))
        // Of the three, only CHB20A1 has both a listed name prefix and service 0xFFA0, so it is
        // the one report.
        controller.discover(listOf("WSC", "CHB"))

        assertEquals(listOf("CHB20A1"), reports.poll())
        // a device that advertises no name is passed over
        callback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, sighting(null, 0xFFA0))
        // A reader already reported is not reported again.
        callback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, sighting("CHB20A1", 0xFFA0))
        assertTrue(reports.isEmpty())

        controller.stopDiscover()
        assertTrue(scanner.activeScans.isEmpty())
    }

    @Test
    fun readerUnseenForLongerThanThePollTimeIsDropped() {
        controller.discover(listOf("CHB"))
        callback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, sighting("CHB20A1", 0xFFA0))
        callback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, sighting("CHB20A2", 0xFFA0))
        reports.clear()
        now = 3_000
        // At 5 001 ms CHB20A1 was last seen 5 001 ms ago and CHB20A2 2 001 ms ago, so only CHB20A2
        // survives the poll.
        callback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, sighting("CHB20A2", 0xFFA0))
        now = 5_001

        // the first poll runs 5 s after discover
        assertEquals(listOf("CHB20A2"), reports.poll(10, TimeUnit.SECONDS))
        controller.stopDiscover()
    }
}
