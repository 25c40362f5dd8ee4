package com.stripe.core.currency

import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import javax.inject.Inject
import kotlin.math.abs
import kotlin.math.sign

internal class CurrencyFormatter @Inject constructor() {
  /**
   * Formats [Amount] value to [String] based on its [Currency].
   *
   * @param amount amount to format
   * @param locale optional [Locale] override
   */
  fun format(amount: Amount, locale: Locale? = null): String {
    return amount.currency?.let {
      formatWithCurrency(amount.value, it, locale)
    } ?: formatWithFallback(amount.value, amount.currencyCode)
  }

  private fun formatWithCurrency(value: Long, currency: Currency, locale: Locale?): String {
    // Currency reports -1 fraction digits for pseudo-currencies. Those are treated as having no
    // minor units.
    val minimumFractionDigits = currency.defaultFractionDigits.let {
      if (it == -1) {
        0
      } else {
        it
      }
    }
    // value is in minor units: 1234 with 2 fraction digits becomes 12.34.
    val bigDecimal = BigDecimal.valueOf(value).movePointLeft(minimumFractionDigits)
    val numberFormat =
      locale?.let { NumberFormat.getCurrencyInstance(it) }
        ?: NumberFormat.getCurrencyInstance()
    numberFormat.currency = currency
    // Setting the currency keeps the locale's fraction digits, so the currency's are set here.
    numberFormat.minimumFractionDigits = minimumFractionDigits
    numberFormat.maximumFractionDigits = minimumFractionDigits
    // Formats the absolute value and adds "-" itself, so negatives always get a leading minus
    // whatever the locale's negative pattern is.
    val formatted = numberFormat.format(bigDecimal.abs())
    val prefix = if (bigDecimal.signum() == -1) "-" else ""
    return prefix + formatted
  }

  /**
   * Used when the amount has no Currency. It prints raw minor units, e.g. -1234 with "usd" gives
   * "-USD 1234".
   */
  private fun formatWithFallback(value: Long, currencyCode: String): String {
    val prefix = if (value.sign == -1) "-" else ""
    return  prefix + currencyCode.toUpperCase(Locale.ROOT) + ' ' + abs(value)
  }
}
