/*
 * Serves canned SearXNG-style JSON from a local MockWebServer and records every request it gets,
 * with helpers that wait on the UI or the main looper. Tests set the volatile switches (failing,
 * listed, hold, rates) from the test thread, while the server's dispatcher thread reads them on
 * each request. As a JUnit rule, before starts the server and, for the primary, writes the system
 * properties, so it must run before anything reads them; after shuts the server down.
 */
package com.example

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * A SearXNG instance on MockWebServer for the tests. Each query has 10 results a page on pages 1 and 2
 * and none after; a word ending in "nn" gets a correction; a query naming kotlin gets an infobox.
 * As the primary, it points the app's system properties at itself and also serves the instance list
 * (listed) and the exchange rates (rates, or an error status when null). A request waits for the
 * hold that stands when it arrives to be counted down.
 */
class FakeSearx(private val primary: Boolean = true) : ExternalResource() {
    val server = MockWebServer()
    /**
     * Thread-safe because the dispatcher appends from its own thread while tests read the list.
     */
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    @Volatile var failing = false
    @Volatile var listed = emptyList<String>()
    /**
     * A latch at zero lets requests through at once. Tests swap in a latch of one to hold answers
     * until they count it down.
     */
    @Volatile var hold = CountDownLatch(0)
    @Volatile var rates: String? = """{"USD":1,"TRY":40.0,"EUR":0.5,"GBP":0.8,"BTC":0.00001}"""
    val baseUrl: String get() = server.url("/").toString()

    /** The search requests that reached this instance. */
    val searches get() = requests.filter { it.requestUrl!!.encodedPath == "/search" && it.requestUrl!!.queryParameter("q") != "searxng" }

    override fun before() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        server.start()
        if (primary) {
            System.setProperty("cosmic.primary.url", baseUrl)
            System.setProperty("cosmic.instances.url", baseUrl + "data/instances.json")
            System.setProperty("cosmic.rates.url", baseUrl + "v6/latest/USD")
        }
    }

    override fun after() = server.shutdown()

    private fun answer(request: RecordedRequest): MockResponse {
        requests += request
        // The latch is read when the request arrives, so replacing hold later does not free
        // requests already waiting on the old one. The await gives up after 10 s and the request
        // is answered anyway.
        hold.await(10, TimeUnit.SECONDS)
        val url = request.requestUrl!!
        val json = when {
            url.encodedPath == "/data/instances.json" ->
                """{"instances":{${listed.joinToString(",") { "\"$it\":{}" }}}}"""
            url.encodedPath == "/v6/latest/USD" -> rates?.let { """{"result":"success","rates":$it}""" }
            // A search while failing, or any path not matched above, yields null and so a 500. The
            // rates path with rates null also gives null, through the branch above.
            failing || url.encodedPath != "/search" -> null
            else -> {
                val q = url.queryParameter("q")!!
                // On page 2, n = (2 - 1) * 10 + i gives results 11 to 20. Page 3 or later gives an
                // empty results array.
                val page = url.queryParameter("pageno")?.toInt() ?: 1
                val results = if (page > 2) "" else (1..10).joinToString(",") {
                    val n = (page - 1) * 10 + it
                    """{"title":"$q sonuç $n","url":"https://example.org/$q/$n","content":"$q hakkında","engine":"fake"}"""
                }
                // Each space-separated word ending in nn loses its last character, so kotlinn
                // gives the correction kotlin.
                val corrections = q.split(" ").filter { it.endsWith("nn") }.joinToString(",") { "\"${it.dropLast(1)}\"" }
                val infoboxes = if ("kotlin" in q) """{"infobox":"Kotlin","content":"Bir programlama dili","urls":[{"title":"Resmi site","url":"https://kotlinlang.org/"}]}""" else ""
                """{"query":"$q","results":[$results],"corrections":[$corrections],"infoboxes":[$infoboxes]}"""
            }
        }
        return json?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(500)
    }
}

/** Runs the main looper until the condition holds, for tests that drive the view model directly. */
fun waitFor(condition: () -> Boolean) {
    // Each pass idles the Robolectric main looper so posted work runs, then sleeps briefly so
    // background threads can progress. The check throws once 10 s have passed.
    val until = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < until) { "condition not met in 10 s" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/**
 * Waits up to 10 s for at least one node whose text matches, either exactly or as a substring.
 */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) = waitUntil(10_000) {
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
}

/** Types the query into the search bar, presses search and waits for its first result. */
fun ComposeTestRule.search(query: String) {
    onNodeWithTag("search_input_text_field").performTextReplacement(query)
    onNodeWithTag("search_input_text_field").performImeAction()
    // Titles from the fake read "query sonuç n", so this waits until the first one appears.
    waitForText("$query sonuç 1")
}
