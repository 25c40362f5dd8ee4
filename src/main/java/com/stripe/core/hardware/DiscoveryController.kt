package com.stripe.core.hardware

/**
 * Finds readers nearby and reports them until stopped.
 */
interface DiscoveryController {
    fun discover(serialPrefixes: List<String>)

    fun stopDiscover()
}
