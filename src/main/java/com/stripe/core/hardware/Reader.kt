/*
 * Models a found reader as a sealed type, so a when over Reader can be exhaustive.
 */
package com.stripe.core.hardware

import android.bluetooth.BluetoothDevice

/**
 * A card reader found by discovery.
 */
sealed class Reader {
    data class BluetoothReader(val device: BluetoothDevice) : Reader() {
        companion object {
            /**
             * Same as the constructor; data class equality follows the wrapped device.
             */
            fun fromBluetoothDevice(device: BluetoothDevice): BluetoothReader {
                return BluetoothReader(device)
            }
        }
    }
}
