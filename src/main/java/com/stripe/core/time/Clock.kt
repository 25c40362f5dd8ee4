package com.stripe.core.time

/**
 * Source of the current time, in milliseconds since the epoch.
 */
fun interface Clock {
    fun currentTimeMillis(): Long
}
