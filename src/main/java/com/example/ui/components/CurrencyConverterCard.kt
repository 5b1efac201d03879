package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val converterCodes = listOf("USD", "TRY", "EUR", "GBP", "BTC")
private val converterAccent = Color(0xFFD0BCFF)
private val converterText = Color(0xFFE6E1E5)

@Composable
fun CurrencyConverterCard(onClose: () -> Unit, modifier: Modifier = Modifier) {
    val defaultRates = remember {
        mapOf("USD" to 1.0, "TRY" to 34.2, "EUR" to 0.92, "GBP" to 0.79, "BTC" to 0.000015)
    }
    val amountText = remember { mutableStateOf("1") }
    val sourceCurrency = remember { mutableStateOf("USD") }
    val targetCurrency = remember { mutableStateOf("TRY") }
    val convertedAmount = remember { mutableStateOf("") }
    val exchangeRateInfo = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(false) }
    val clipboardManager = LocalClipboardManager.current

    LaunchedEffect(amountText.value, sourceCurrency.value, targetCurrency.value) {
        isLoading.value = true
        withContext(Dispatchers.IO) {
            fetchCurrencyRates(
                defaultRates, amountText, sourceCurrency, targetCurrency,
                convertedAmount, exchangeRateInfo, isLoading
            )
        }
    }

    Card(
        modifier = modifier.testTag("currency_converter_card").fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        border = BorderStroke(1.dp, Color(0xFF49454F).copy(alpha = 0.5f)),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF2B2930)),
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Döviz Çevirici",
                    modifier = Modifier.weight(1f),
                    color = converterText,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
                if (isLoading.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = converterAccent,
                        strokeWidth = 2.dp,
                    )
                }
                IconButton(
                    onClick = onClose,
                    modifier = Modifier.testTag("currency_close"),
                    content = ComposableSingletons.converterCloseIcon,
                )
            }
            OutlinedTextField(
                value = amountText.value,
                onValueChange = { amountText.value = it },
                modifier = Modifier.fillMaxWidth().testTag("currency_amount"),
                placeholder = ComposableSingletons.amountPlaceholder,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = converterText,
                    unfocusedTextColor = converterText,
                    focusedBorderColor = converterAccent,
                    unfocusedBorderColor = Color(0xFF49454F),
                    cursorColor = converterAccent,
                ),
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CurrencyChooser(sourceCurrency, "source_currency")
                IconButton(
                    onClick = {
                        val source = sourceCurrency.value
                        sourceCurrency.value = targetCurrency.value
                        targetCurrency.value = source
                    },
                    modifier = Modifier.testTag("currency_swap"),
                    content = ComposableSingletons.swapCurrenciesIcon,
                )
                CurrencyChooser(targetCurrency, "target_currency")
            }
            Text(
                convertedAmount.value.let { if (it.isEmpty()) "" else "$it ${targetCurrency.value}" },
                modifier = Modifier.testTag("converted_amount"),
                color = converterAccent,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                exchangeRateInfo.value,
                modifier = Modifier.testTag("exchange_rate_info"),
                color = Color(0xFFCAC4D0),
                fontSize = 11.sp,
            )
            TextButton(
                onClick = { clipboardManager.setText(AnnotatedString(convertedAmount.value)) },
                content = ComposableSingletons.copyValueButtonContent,
            )
        }
    }
}

@Composable
private fun CurrencyChooser(currency: MutableState<String>, tag: String) {
    var expanded by remember { mutableStateOf(false) }
    Box {
        TextButton(onClick = { expanded = true }, modifier = Modifier.testTag(tag)) {
            Text(currency.value, color = converterText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            converterCodes.forEach { code ->
                DropdownMenuItem(
                    text = { Text(code) },
                    onClick = {
                        currency.value = code
                        expanded = false
                    },
                )
            }
        }
    }
}
