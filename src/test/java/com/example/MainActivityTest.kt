/*
 * Checks the activity's start screen, typed searches, and text handed over through PROCESS_TEXT,
 * all against the fake instance. The fake has rule order 0, so its system properties exist before
 * any activity launches. The launch helper sets the explicit component on whatever intent a test
 * passes.
 */
package com.example

import android.content.Intent
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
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
    val composeRule = createEmptyComposeRule()

    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)) = ActivityScenario.launch<MainActivity>(
        intent.setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
    )

    @Test
    fun startsOnTheSearchScreen() {
        launch()
        composeRule.onNodeWithTag("search_input_text_field").assertIsDisplayed()
        composeRule.onNodeWithText("Evreni arayın...").assertIsDisplayed()
        composeRule.onNodeWithText("Hepsi").assertIsDisplayed()
        composeRule.onNodeWithTag("instance_status_pill").assertIsDisplayed()
    }

    @Test
    fun typedQueryShowsResults() {
        launch()
        // An IME action on the empty field comes first; the single recorded search asserted at the
        // end shows it sent no request.
        composeRule.onNodeWithTag("search_input_text_field").performImeAction()
        composeRule.onNodeWithTag("search_input_text_field").performTextInput("kotlinn")
        composeRule.onNodeWithTag("search_input_text_field").performImeAction()
        composeRule.waitForText("kotlinn sonuç 1")
        // kotlinn ends in nn, so the fake returns the correction kotlin. Because the query names
        // kotlin, the fake also adds the infobox text.
        composeRule.onNodeWithText("kotlin").assertIsDisplayed()
        composeRule.onNodeWithText("Bir programlama dili").assertIsDisplayed()
        assertEquals(1, searx.searches.size)
    }

    @Test
    fun selectedTextFromAnotherAppIsSearchedAndABlankOneIgnored() {
        fun processText(text: String) = launch(Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, text))
        // The blank text's activity is closed before counting, and no search may have reached the
        // fake.
        processText("  ").close()
        assertEquals(0, searx.searches.size)
        processText("jüpiter")
        composeRule.waitForText("jüpiter sonuç 1")
        // Handed-over text also fills the search field, not just the results.
        composeRule.onNodeWithTag("search_input_text_field").assert(hasText("jüpiter"))
    }
}
