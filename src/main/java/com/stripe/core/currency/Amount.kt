package com.stripe.core.currency

import java.util.Currency
import java.util.Locale

/**
 * value is in the currency's minor units. currency is null when currencyCode names no known
 * currency.
 */
data class Amount(val value: Long, val currencyCode: String) {
  val currency: Currency?
    get() = try {
      Currency.getInstance(currencyCode.uppercase(Locale.ROOT))
    } catch (e: IllegalArgumentException) {
      null
    }
}
