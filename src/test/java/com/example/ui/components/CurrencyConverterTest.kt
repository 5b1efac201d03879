package com.example.ui.components

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.example.FakeSearx
import com.example.MainActivity
import com.example.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CurrencyConverterTest {
    @get:Rule(order = 0)
    val searx = FakeSearx()

    @get:Rule(order = 1)
    val composeRule = createAndroidComposeRule<MainActivity>()

    private fun searchCurrency() {
        composeRule.onNodeWithTag("search_input_text_field").performTextInput("100 usd try")
        composeRule.onNodeWithTag("search_input_text_field").performImeAction()
        composeRule.waitUntil(10_000) {
            composeRule.onAllNodesWithTag("currency_converter_card").fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun convertsWithFetchedRatesBothWaysAndCloses() {
        searchCurrency()
        composeRule.waitForText("1 USD = 40,00 TRY")
        composeRule.onNodeWithTag("converted_amount").assertTextEquals("40,00 TRY")
        composeRule.onNodeWithTag("currency_amount").performTextReplacement("100")
        composeRule.waitForText("4.000,00 TRY")

        composeRule.onNodeWithTag("currency_swap").performClick()
        composeRule.waitForText("2,50 USD")
        composeRule.onNodeWithTag("exchange_rate_info").assertTextEquals("1 TRY = 0,03 USD")

        composeRule.onNodeWithTag("currency_close").performClick()
        composeRule.onNodeWithTag("currency_converter_card").assertDoesNotExist()
    }

    @Test
    fun fallsBackToDefaultRatesAndRejectsANonNumber() {
        searx.rates = null
        searchCurrency()
        composeRule.waitForText("1 USD = 34,20 TRY (varsayılan kurlar)")
        composeRule.onNodeWithTag("converted_amount").assertTextEquals("34,20 TRY")

        composeRule.onNodeWithTag("currency_amount").performTextReplacement("abc")
        composeRule.waitForText("Geçerli bir miktar girin")
        composeRule.onNodeWithTag("converted_amount").assertTextEquals("")
    }
}
