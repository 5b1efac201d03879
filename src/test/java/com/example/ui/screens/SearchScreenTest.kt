package com.example.ui.screens

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.example.FakeSearx
import com.example.MainActivity
import com.example.search
import com.example.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SearchScreenTest {
    @get:Rule(order = 0)
    val searx = FakeSearx()

    @get:Rule(order = 1)
    val composeRule = createAndroidComposeRule<MainActivity>()

    private fun restart() {
        composeRule.activityRule.scenario.recreate()
        composeRule.waitForIdle()
    }

    @Test
    fun reachingTheEndLoadsTheNextPageUntilOneIsEmpty() {
        composeRule.search("mars")
        composeRule.onNodeWithTag("result_list").performScrollToNode(hasText("mars sonuç 10"))
        composeRule.waitUntil(10_000) { searx.searches.size == 2 }
        composeRule.onNodeWithTag("result_list").performScrollToNode(hasText("mars sonuç 20"))
        composeRule.waitUntil(10_000) { searx.searches.size == 3 }
        composeRule.onNodeWithTag("result_list").performScrollToNode(hasText("mars sonuç 1"))
        composeRule.onNodeWithTag("result_list").performScrollToNode(hasText("mars sonuç 20"))
        composeRule.waitForIdle()
        assertEquals(listOf("1", "2", "3"), searx.searches.map { it.requestUrl!!.queryParameter("pageno") })
    }

    @Test
    fun historyIsKeptNewestFirstWithoutRepeats() {
        composeRule.onNodeWithTag("settings_button").performClick()
        composeRule.onNodeWithTag("history_switch").performClick()
        composeRule.onNodeWithText("Değişiklikleri Onayla").performClick()
        composeRule.search("bir")
        composeRule.search("iki")
        composeRule.search("bir")
        restart()
        val entries = { composeRule.onAllNodesWithTag("history_item").fetchSemanticsNodes() }
        assertEquals(2, entries().size)
        composeRule.onAllNodesWithTag("history_item")[0].assert(hasText("bir"))
        composeRule.onAllNodesWithTag("history_item")[1].assert(hasText("iki"))
        composeRule.onAllNodesWithContentDescription("Sil")[1].performClick()
        assertEquals(1, entries().size)
        composeRule.onNodeWithText("bir").performClick()
        composeRule.waitForText("bir sonuç 1")
        assertEquals(4, searx.searches.size)
        restart()
        composeRule.onAllNodesWithTag("history_item")[0].assert(hasText("bir"))
        composeRule.onNodeWithText("Temizle").performClick()
        assertEquals(0, entries().size)
        restart()
        assertEquals(0, entries().size)
    }

    @Test
    fun aBookmarkedResultIsListedAfterARestart() {
        composeRule.search("venüs")
        composeRule.onAllNodesWithContentDescription("Yer imi ekle")[0].performClick()
        composeRule.onNodeWithContentDescription("Yer iminden çıkar").assertExists()
        restart()
        composeRule.onNodeWithTag("bookmark_item").assert(hasText("venüs sonuç 1"))
        composeRule.onNodeWithTag("bookmark_item").assert(hasText("https://example.org/venüs/1"))
    }

    @Test
    fun aTappedResultOpensTheBrowserAndCloseReturns() {
        composeRule.search("ay")
        composeRule.onNodeWithText("ay sonuç 1").performClick()
        composeRule.onNodeWithTag("in_app_browser").assertExists()
        composeRule.activityRule.scenario.onActivity {
            assertEquals("https://example.org/ay/1", shadowOf(findWebView(it.window.decorView)).lastLoadedUrl)
        }
        composeRule.onNodeWithContentDescription("Tarayıcıyı kapat").performClick()
        composeRule.onNodeWithTag("in_app_browser").assertDoesNotExist()
        composeRule.onNodeWithText("ay sonuç 1").performClick()
        composeRule.onNodeWithTag("in_app_browser").assertExists()
        composeRule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        composeRule.onNodeWithTag("in_app_browser").assertDoesNotExist()
        composeRule.onNodeWithText("ay sonuç 1").assertExists()
    }

    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }
}
