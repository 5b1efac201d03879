package com.example.ui.components

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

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
        val request = Request.Builder()
            .url("https://open.er-api.com/v6/latest/USD")
            .build()
        
        // use closes the response even when parsing throws.
        client.newCall(request).execute().use { response ->
            if (response.isSuccessful) {
                // An empty or missing body makes JSONObject throw, so that case goes to the catch
                // and converts without fetched rates.
                val body = response.body?.string() ?: ""
                val json = JSONObject(body)
                val rates = json.getJSONObject("rates")
                val dynamicRates = mutableMapOf<String, Double>()
                
                // Map the rates to our list
                val coins = listOf("USD", "TRY", "EUR", "GBP", "BTC")
                for (coin in coins) {
                    if (rates.has(coin)) {
                        dynamicRates[coin] = rates.getDouble(coin)
                    } else {
                        // A currency absent from the response keeps its default rate, or 1.0 if it
                        // has none, so the map always holds all five codes.
                        dynamicRates[coin] = defaultRates[coin] ?: 1.0
                    }
                }
                
                // The state writes run on the main thread, and every path sets isLoading to false
                // after converting.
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
