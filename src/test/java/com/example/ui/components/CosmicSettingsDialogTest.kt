/*
 * Drives the settings dialog on the real activity against three fakes: the primary, a working
 * backup, and a dead one that fails searches until switched back. All fakes have rule order 0 and
 * the compose rule has order 1, so servers and properties are up before MainActivity launches.
 * Helpers open and confirm the dialog, match an instance row by its URL text, and scroll the
 * dialog's scrollable container to a node before looking it up.
 */
package com.example.ui.components

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.text.AnnotatedString
import com.example.FakeSearx
import com.example.MainActivity
import com.example.search
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CosmicSettingsDialogTest {
    @get:Rule(order = 0)
    val searx = FakeSearx()

    @get:Rule(order = 0)
    val backup = FakeSearx(primary = false)

    @get:Rule(order = 0)
    val dead = FakeSearx(primary = false).apply { failing = true }

    @get:Rule(order = 1)
    val composeRule = createAndroidComposeRule<MainActivity>()

    private fun openSettings() = composeRule.onNodeWithTag("settings_button").performClick()
    private fun closeSettings() = composeRule.onNodeWithText("Değişiklikleri Onayla").performClick()

    private fun row(instance: FakeSearx) = hasTestTag("instance_row") and hasAnyDescendant(hasText(instance.baseUrl))

    /**
     * Scrolling comes first so the matched node is in view when onNode looks it up.
     */
    private fun scrollTo(matcher: SemanticsMatcher) = composeRule
        .onNode(hasScrollToNodeAction() and hasAnyAncestor(hasTestTag("settings_dialog")))
        .performScrollToNode(matcher)
        .let { composeRule.onNode(matcher) }

    @Test
    fun fetchedInstancesAreTestedAndTheSelectedOneServesSearches() {
        searx.listed = listOf(backup.baseUrl, dead.baseUrl)
        openSettings()
        scrollTo(hasTestTag("fetch_instances_button")).performClick()
        // The wait ends when the fetch button reports enabled again, up to 10 s.
        composeRule.waitUntil(10_000) {
            composeRule.onAllNodes(hasTestTag("fetch_instances_button") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
        }
        // Working instances show a figure in ms. The dead fake answers every search with 500, so
        // its row shows Çevrimdışı.
        scrollTo(row(searx)).assert(hasAnyDescendant(hasText(" ms", substring = true)))
        scrollTo(row(dead)).assert(hasAnyDescendant(hasText("Çevrimdışı")))
        scrollTo(row(backup)).assert(hasAnyDescendant(hasText(" ms", substring = true)))
        // Once the dead fake is switched back, pressing its row's speed-test button must turn its
        // status into a ms figure within 10 s.
        dead.failing = false
        composeRule.onNode(hasContentDescription("Hız Testi") and hasAnyAncestor(row(dead))).performClick()
        composeRule.waitUntil(10_000) {
            composeRule.onAllNodes(row(dead) and hasAnyDescendant(hasText(" ms", substring = true))).fetchSemanticsNodes().isNotEmpty()
        }

        // Choosing the backup marks its row Aktif. After confirming, the next search must reach
        // only the backup and never the primary.
        composeRule.onNode(hasText("Seç") and hasAnyAncestor(row(backup))).performClick()
        composeRule.onNode(row(backup)).assert(hasAnyDescendant(hasText("Aktif")))
        closeSettings()
        composeRule.search("kotlin")
        assertEquals(listOf("kotlin"), backup.searches.map { it.requestUrl!!.queryParameter("q") })
        assertEquals(0, searx.searches.size)
    }

    @Test
    fun safeSearchSwitchSetsTheRequestAndSurvivesARestart() {
        composeRule.search("uzay")
        // The first search sends safesearch 1 and the switch starts on; turning it off makes the
        // next search send 0.
        assertEquals("1", searx.searches.last().requestUrl!!.queryParameter("safesearch"))
        openSettings()
        composeRule.onNodeWithTag("safe_search_switch").assertIsOn().performClick().assertIsOff()
        closeSettings()
        composeRule.search("gezegen")
        assertEquals("0", searx.searches.last().requestUrl!!.queryParameter("safesearch"))

        // recreate rebuilds the activity, so the switch still being off shows the setting is kept
        // beyond one activity instance.
        composeRule.activityRule.scenario.recreate()
        openSettings()
        composeRule.onNodeWithTag("safe_search_switch").assertIsOff()
    }

    @Test
    fun panicWipeClearsQueryResultsHistoryAndBookmarks() {
        openSettings()
        // History starts off, so it is turned on first to give the wipe something to clear.
        composeRule.onNodeWithTag("history_switch").performClick().assertIsOn()
        closeSettings()
        composeRule.search("kotlin")
        // Bookmarking the first result flips its button's description, which confirms a bookmark
        // exists before the wipe.
        composeRule.onAllNodesWithContentDescription("Yer imi ekle")[0].performClick()
        composeRule.onNodeWithContentDescription("Yer iminden çıkar").assertExists()

        openSettings()
        composeRule.onNodeWithTag("panic_wipe_button").performClick()
        closeSettings()
        // After the wipe the field must be empty and no result, history or bookmark items may
        // remain. The recreate below checks that the lists stay empty.
        composeRule.onNodeWithTag("search_input_text_field")
            .assert(SemanticsMatcher.expectValue(SemanticsProperties.EditableText, AnnotatedString("")))
        composeRule.onAllNodesWithTag("result_item").assertCountEquals(0)
        composeRule.onAllNodesWithTag("history_item").assertCountEquals(0)
        composeRule.onAllNodesWithTag("bookmark_item").assertCountEquals(0)

        composeRule.activityRule.scenario.recreate()
        composeRule.onAllNodesWithTag("history_item").assertCountEquals(0)
        composeRule.onAllNodesWithTag("bookmark_item").assertCountEquals(0)
    }
}
