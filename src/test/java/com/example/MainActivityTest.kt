package com.example

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule(order = 0)
    val searx = FakeSearx()

    @get:Rule(order = 1)
    val composeRule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheSearchScreen() {
        composeRule.onNodeWithTag("search_input_text_field").assertIsDisplayed()
        composeRule.onNodeWithText("Evreni arayın...").assertIsDisplayed()
        composeRule.onNodeWithText("Hepsi").assertIsDisplayed()
        composeRule.onNodeWithTag("instance_status_pill").assertIsDisplayed()
    }

    @Test
    fun typedQueryShowsResults() {
        composeRule.onNodeWithTag("search_input_text_field").performImeAction()
        composeRule.onNodeWithTag("search_input_text_field").performTextInput("kotlinn")
        composeRule.onNodeWithTag("search_input_text_field").performImeAction()
        composeRule.waitForText("kotlinn sonuç 1")
        composeRule.onNodeWithText("kotlin").assertIsDisplayed()
        composeRule.onNodeWithText("Bir programlama dili").assertIsDisplayed()
        assertEquals(1, searx.searches.size)
    }
}
