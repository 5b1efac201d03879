/*
 * Drives the home-screen widget through Robolectric's widget shadow. It checks the hint text,
 * captures the intent a tap starts, then delivers that intent to an activity already showing
 * results. The fake has rule order 0, so its properties are set before the compose rule launches
 * MainActivity.
 */
package com.example

import android.app.Application
import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.TextView
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    @get:Rule(order = 0)
    val searx = FakeSearx()

    @get:Rule(order = 1)
    val composeRule = createAndroidComposeRule<MainActivity>()

    @Test
    fun widgetTapOpensAFreshSearch() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val view = widgets.getViewFor(widgets.createWidget(CosmicSearchWidgetProvider::class.java, R.layout.widget_search_bar))
        assertEquals("Evreni arayın...", view.findViewById<TextView>(R.id.widget_text)!!.text.toString())
        view.findViewById<View>(R.id.widget_container)!!.performClick()
        // The tap's intent is only recorded, not run, so it is read back here and delivered by
        // hand below.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.getBooleanExtra("WIDGET_FOCUS_SEARCH", false))

        composeRule.search("kotlin")
        composeRule.activityRule.scenario.onActivity {
            val launch = it.intent
            // Delivering the widget's intent to the running activity should reset it to an empty
            // search, which the two checks below confirm.
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent)
            it.intent = launch // ActivityScenario finds its activity by the launch intent, or close() hangs
        }
        composeRule.onNodeWithText("Evreni arayın...").assertIsDisplayed()
        // No node may still contain kotlin, whether in the field or in any result title.
        assertTrue(composeRule.onAllNodesWithText("kotlin", substring = true).fetchSemanticsNodes().isEmpty())
    }
}
