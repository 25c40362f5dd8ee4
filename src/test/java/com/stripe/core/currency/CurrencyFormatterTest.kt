/*
 * Checks how amounts in minor units are formatted with each currency's digit count, the locale's
 * separators and a leading minus.
 */
package com.stripe.core.currency

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class CurrencyFormatterTest {
  private val formatter = CurrencyFormatter()

  @Test
  fun formatsMinorUnitsWithTheCurrencyDigitsAndALeadingMinus() {
    // KWD has three minor digits, so 1234 becomes 1.234.
    assertEquals("KWD1.234", formatter.format(Amount(1234, "KWD"), Locale.US))
    // The lowercase code is accepted; Dutch format puts a no-break space after the sign and a
    // decimal comma.
    assertEquals("-€\u00a012,34", formatter.format(Amount(-1234, "eur"), Locale("nl", "NL")))
  }

  @Test
  fun withoutACurrencyFallsBackToTheCodeAndRawUnits() {
    // The unknown code is uppercased and the units are printed unscaled.
    assertEquals("-XYZ 1234", formatter.format(Amount(-1234, "xyz"), Locale.US))
  }
}
