/*
 * Fetches live exchange rates over HTTP and writes a converted amount and a one-unit rate line
 * into Compose state holders. fetchCurrencyRates makes a blocking OkHttp call, builds a rate map
 * for five fixed currencies, then switches to the main dispatcher to run performConversion and
 * clear isLoading. A non-success response or any exception leads to the same conversion with null
 * rates, so the supplied defaults are used. formatConverterAmount renders every number shown.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.math.BigDecimal
import java.math.MathContext
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

internal suspend fun fetchCurrencyRates(
    defaultRates: Map<String, Double>,
    amountText: MutableState<String>,
    sourceCurrency: MutableState<String>,
    targetCurrency: MutableState<String>,
    convertedAmount: MutableState<String>,
    exchangeRateInfo: MutableState<String>,
    isLoading: MutableState<Boolean>
) {
    try {
        val client = OkHttpClient()
        // The endpoint can be overridden through a JVM system property; otherwise the USD-based
        // feed is used, so every rate is units per one USD.
        val request = Request.Builder()
            .url(System.getProperty("cosmic.rates.url", "https://open.er-api.com/v6/latest/USD"))
            .build()
        
        client.newCall(request).execute().use { response ->
            if (response.isSuccessful) {
                // An empty body makes JSONObject throw, which the outer catch turns into a
                // default-rate conversion.
                val body = response.body?.string() ?: ""
                val json = JSONObject(body)
                val rates = json.getJSONObject("rates")
                val dynamicRates = mutableMapOf<String, Double>()
                
                // Map the rates to our list
                val currencies = listOf("USD", "TRY", "EUR", "GBP", "BTC")
                for (currency in currencies) {
                    if (rates.has(currency)) {
                        dynamicRates[currency] = rates.getDouble(currency)
                    } else {
                        // A currency absent from the feed keeps its default rate, or 1.0 if it has
                        // no default either.
                        dynamicRates[currency] = defaultRates[currency] ?: 1.0
                    }
                }
                
                // State is written on the main dispatcher, and isLoading is cleared only after the
                // result fields are set.
                withContext(Dispatchers.Main) {
                    performConversion(
                        defaultRates, amountText, sourceCurrency, targetCurrency, 
                        convertedAmount, exchangeRateInfo, dynamicRates
                    )
                    isLoading.value = false
                }
            } else {
                withContext(Dispatchers.Main) {
                    performConversion(
                        defaultRates, amountText, sourceCurrency, targetCurrency, 
                        convertedAmount, exchangeRateInfo, null
                    )
                    isLoading.value = false
                }
            }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            performConversion(
                defaultRates, amountText, sourceCurrency, targetCurrency, 
                convertedAmount, exchangeRateInfo, null
            )
            isLoading.value = false
        }
    }
}

internal fun performConversion(
    defaultRates: Map<String, Double>,
    amountText: MutableState<String>,
    sourceCurrency: MutableState<String>,
    targetCurrency: MutableState<String>,
    convertedAmount: MutableState<String>,
    exchangeRateInfo: MutableState<String>,
    rates: Map<String, Double>?
) {
    // A decimal comma is accepted ("12,5" becomes 12.5), but "1.234,56" becomes "1.234.56" and is
    // rejected; NaN and infinite values are rejected too.
    val amount = amountText.value.trim().replace(',', '.').toDoubleOrNull()?.takeIf { it.isFinite() }
    if (amount == null) {
        convertedAmount.value = ""
        exchangeRateInfo.value = "Geçerli bir miktar girin"
        return
    }
    val used = rates ?: defaultRates
    val source = sourceCurrency.value
    val target = targetCurrency.value
    // Converting goes through USD: 100 TRY with TRY at 30 and EUR at 0.9 gives 100 / 30 * 0.9 =
    // 3.0 EUR.
    val fromRate = used[source] ?: defaultRates[source] ?: 1.0
    val toRate = used[target] ?: defaultRates[target] ?: 1.0
    convertedAmount.value = formatConverterAmount(amount / fromRate * toRate, target)
    exchangeRateInfo.value = "1 $source = ${formatConverterAmount(toRate / fromRate, target)} $target" +
        if (rates == null) " (varsayılan kurlar)" else ""
}

// Turkish style ("1.234,56"); BTC and values under 0.01 keep 8 significant digits instead.
private fun formatConverterAmount(value: Double, currency: String): String {
    val symbols = DecimalFormatSymbols(Locale.forLanguageTag("tr"))
    // Zero always takes the two-decimal path; otherwise 0.0000123456789 is rounded to 8
    // significant digits and prints as "0,000012345679".
    if (value != 0.0 && (currency == "BTC" || kotlin.math.abs(value) < 0.01)) {
        val format = DecimalFormat("#,##0.#", symbols).apply { maximumFractionDigits = 40 }
        return format.format(BigDecimal(value).round(MathContext(8)))
    }
    return DecimalFormat("#,##0.00", symbols).format(value)
}
