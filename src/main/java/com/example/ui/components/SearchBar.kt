/*
 * Draws a single-line search field inside a rounded box whose border changes with focus. The text
 * is owned by the caller: the field shows `query` and reports every edit through `onQueryChange`.
 * A local focus flag, updated by the field's focus callback, picks the border brush, border width
 * and search icon tint. The keyboard's search action passes a non-blank query to `onSearch` and
 * then clears focus, and the clear button resets the text through `onQueryChange`.
 */
package com.example.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The composable holds no text state of its own, so typed characters appear only after the caller
 * stores them and passes them back as `query`. `modifier` is applied to the outer Box, not to the
 * TextField.
 */
@Composable
fun CosmicSearchBar(
    query: String,
    onQueryChange: (String) -> Unit,
    onSearch: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholderText: String = "Evreni arayın..."
) {
    val focusManager = LocalFocusManager.current
    // Set only by `onFocusChanged` on the TextField. `remember` keeps it across recompositions,
    // but it starts as false again if the composable leaves and re-enters composition.
    var isFocused by remember { mutableStateOf(false) }

    // Border gradient based on focus
    val borderBrush = if (isFocused) {
        Brush.horizontalGradient(
            listOf(Color(0xFFD0BCFF), Color(0xFFE8DEF8))
        )
    } else {
        Brush.horizontalGradient(
            listOf(
                Color(0xFF49454F).copy(alpha = 0.5f),
                Color(0xFF49454F).copy(alpha = 0.3f)
            )
        )
    }

    // The Box draws this border, not the TextField, so the width goes from 1 dp to 1.5 dp when
    // focus arrives.
    val borderWidth = if (isFocused) 1.5.dp else 1.dp

    // The Box fixes the height at 58 dp and uses the same 28 dp corner radius as the field's
    // shape. Because the field fills the box, the border follows the field's outline.
    Box(
        modifier = modifier
            .testTag("search_bar_container")
            .fillMaxWidth()
            .height(58.dp)
            .border(
                width = borderWidth,
                brush = borderBrush,
                shape = RoundedCornerShape(28.dp)
            ),
        contentAlignment = Alignment.Center
    ) {
        // All indicator colors are transparent, so the Box border is the only visible outline.
        TextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier
                .fillMaxSize()
                .onFocusChanged { isFocused = it.isFocused }
                .testTag("search_input_text_field"),
            textStyle = TextStyle(
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            ),
            placeholder = {
                Text(
                    text = placeholderText,
                    color = Color(0xFFCAC4D0),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium
                )
            },
            leadingIcon = {
                Icon(
                    imageVector = Icons.Default.Search,
                    contentDescription = "Search",
                    tint = Color(if (isFocused) 0xFFD0BCFF else 0xFFCAC4D0)
                )
            },
            trailingIcon = {
                if (query.isNotEmpty()) {
                    // Shown only while `query` is non-empty. A click sends "" through
                    // `onQueryChange`, so the text clears only once the caller stores it. It does
                    // not call `onSearch` or change focus.
                    IconButton(
                        onClick = { onQueryChange("") },
                        modifier = Modifier.testTag("clear_search_button")
                    ) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = "Clear search",
                            tint = Color(0xFFCAC4D0)
                        )
                    }
                }
            },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(
                onSearch = {
                    if (query.isNotBlank()) {
                        // Blank input such as "   " is ignored: no callback fires and focus stays.
                        // A non-blank query is passed untrimmed, so " moon " reaches `onSearch`
                        // with its spaces.
                        onSearch(query)
                        // Runs after `onSearch`. Losing focus sets `isFocused` to false through
                        // `onFocusChanged`, which restores the unfocused border and icon tint.
                        focusManager.clearFocus()
                    }
                }
            ),
            singleLine = true,
            shape = RoundedCornerShape(28.dp),
            colors = TextFieldDefaults.colors(
                focusedTextColor = Color(0xFFE6E1E5),
                unfocusedTextColor = Color(0xFFE6E1E5),
                focusedContainerColor = Color(0xFF2B2930),
                unfocusedContainerColor = Color(0xFF2B2930).copy(alpha = 0.85f),
                disabledContainerColor = Color.Transparent,
                cursorColor = Color(0xFFD0BCFF),
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
                disabledIndicatorColor = Color.Transparent
            )
        )
    }
}
