package com.stripe.core.bbpos.emulator.core

/**
 * A call to method with its params; a param equal to IGNORE matches any value.
 */
data class Input<I>(val method: I, val params: List<String>)

/**
 * When a call matches input, every output runs on the callback object.
 */
data class Conversation<I, O>(val input: Input<I>, val outputs: List<(O) -> Unit>)
