package com.stripe.core.hardware.status

import com.stripe.core.hardware.Reader

/**
 * Told the full list of readers found each time that list changes.
 */
interface ReaderStatusListener {
    fun handleReaderDiscovery(readers: List<Reader>)
}
