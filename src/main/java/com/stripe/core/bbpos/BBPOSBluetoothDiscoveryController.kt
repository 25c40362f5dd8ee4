package com.stripe.core.bbpos

import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.ParcelUuid
import android.util.Log
import androidx.annotation.VisibleForTesting
import com.stripe.core.hardware.DiscoveryController
import com.stripe.core.hardware.status.ReaderStatusListener
import com.stripe.core.time.Clock
import java.util.Timer
import java.util.TimerTask
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton

@Singleton
class BBPOSBluetoothDiscoveryController @Inject constructor(
    private val readerStatusListener: ReaderStatusListener,
    private val scannerProvider: Provider<BluetoothLeScanner>,
    private val clock: Clock
) : DiscoveryController {
    companion object {
        // time to wait between discovery and polling, and also for polling updates
        private const val POLL_TIME_MS: Long = 5_000
        private const val TAG = "BBBTDiscoveryController"

        private const val BASE_BLUETOOTH_UUID_PREFIX = "0000"
        private const val BASE_BLUETOOTH_UUID_POSTFIX = "0000-1000-8000-00805F9B34FB"
        private const val BBPOS_BLUETOOTH_SID = "FFA0"

        /**
         * Concatenates to "0000FFA0-0000-1000-8000-00805F9B34FB"; the scan filter only passes
         * advertisers of this service.
         */
        private const val BLUETOOTH_SERVICE_ID =
            BASE_BLUETOOTH_UUID_PREFIX + BBPOS_BLUETOOTH_SID + "-" + BASE_BLUETOOTH_UUID_POSTFIX

        private data class ReaderEntry(
            val reader: com.stripe.core.hardware.Reader,
            var timeStamp: Long
        )
    }

    private var timer: Timer? = null

    @VisibleForTesting
    internal var scanCallback: ScanCallback? = null

    // a map of reader device name to hardware bluetooth reader
    private val discoveredReaders = mutableMapOf<String, ReaderEntry>()

    override fun discover(serialPrefixes: List<String>) {
        Log.i(TAG, "discoverDevices")
        val scanCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult?) {
                result?.let { scanResult ->
                    if (serialPrefixes.isEmpty()) {
                        return
                    }
                    serialPrefixes.forEach { prefix ->
                        if (scanResult.device.name?.startsWith(prefix) == true) synchronized(discoveredReaders) {
                            // The listener is notified only when a new name appears; repeat
                            // sightings just refresh the timestamp that keeps the entry alive.
                            if (!discoveredReaders.containsKey(scanResult.device.name)) {
                                discoveredReaders[scanResult.device.name] = ReaderEntry(
                                    reader = com.stripe.core.hardware.Reader.BluetoothReader.fromBluetoothDevice(
                                        scanResult.device
                                    ),
                                    timeStamp = clock.currentTimeMillis()
                                )
                                readerStatusListener.handleReaderDiscovery(
                                    discoveredReaders.values.map {
                                        it.reader
                                    }.toList()
                                )
                            } else {
                                discoveredReaders[scanResult.device.name]?.let {
                                    it.timeStamp = clock.currentTimeMillis()
                                }
                            }
                            // Stops at the first matching prefix, so overlapping prefixes handle a
                            // device once.
                            return
                        }
                    }
                }
            }
        }

        // Kept so stopDiscover can pass this same callback to stopScan.
        this.scanCallback = scanCallback
        val filter = ScanFilter.Builder()
            .setServiceUuid(ParcelUuid.fromString(BLUETOOTH_SERVICE_ID))
            .build()
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()

        scannerProvider.get()?.startScan(listOf(filter), settings, scanCallback)

        val timer = Timer()
        timer.scheduleAtFixedRate(
            object : TimerTask() {
                override fun run(): Unit = synchronized(discoveredReaders) {
                    val currentTime = clock.currentTimeMillis()
                    // An entry expires once unseen for over POLL_TIME_MS. With checks every 5000
                    // ms, a reader last seen at t=1000 survives the check at 5000 (age 4000) and
                    // is dropped at 10000 (age 9000), so it can stay listed for nearly twice
                    // POLL_TIME_MS.
                    val expiredEntries = discoveredReaders.entries.filter {
                        (currentTime - it.value.timeStamp) > POLL_TIME_MS
                    }.takeIf { it.isNotEmpty() } ?: return
                    discoveredReaders.entries.removeAll(expiredEntries)
                    readerStatusListener.handleReaderDiscovery(
                        discoveredReaders.values.map { it.reader }.toList()
                    )
                }
            },
            POLL_TIME_MS,
            POLL_TIME_MS
        )
        this.timer = timer
    }

    override fun stopDiscover() {
        Log.i(TAG, "stopDiscoverReaders")
        scanCallback?.let { scannerProvider.get()?.stopScan(it) }
        // Cleared so a second stopDiscover does not call stopScan again.
        scanCallback = null
        // Emptied so the next discover reports every reader as new.
        synchronized(discoveredReaders) { discoveredReaders.clear() }
        timer?.cancel()
        timer = null
    }
}
