/*
 * Replays a conversation's outputs when an incoming input matches its recorded one. Inputs compare
 * by method name and positional string params, with IGNORE as a wildcard, and round-trip through
 * JSON with "method" and "params" keys.
 */
package com.stripe.core.bbpos.emulator.core

import org.json.JSONArray
import org.json.JSONObject

const val IGNORE = "_"

/**
 * Outputs run in iteration order with the same callbackObject; with no match none run and false is
 * returned.
 */
fun <I, O> Conversation<I, O>.tryTake(input: Input<I>, callbackObject: O): Boolean {
    if (this.input.matches(input)) {
        outputs.forEach { it.invoke(callbackObject) }
        return true
    }
    return false
}

fun <I> Input<I>.matches(other: Input<I>): Boolean {
    return method == other.method && equalsParams(other.params)
}

// A parameter equal to IGNORE on either side matches any value.
private fun <I> Input<I>.equalsParams(otherParams: List<String>): Boolean {
    if (params.size != otherParams.size) {
        return false
    }
    for (i in 0 until params.size) {
        if (params[i] != IGNORE && otherParams[i] != IGNORE && params[i] != otherParams[i]) {
            return false
        }
    }
    return true
}

fun <I> Input<I>.inputToJson(): JSONObject {
    return JSONObject().put("method", method).put("params", JSONArray(params))
}

fun inputFromJSon(jsonObject: JSONObject): Input<*> {
    val params = jsonObject.getJSONArray("params")
    return Input(jsonObject.getString("method"), List(params.length()) { params.getString(it) })
}
