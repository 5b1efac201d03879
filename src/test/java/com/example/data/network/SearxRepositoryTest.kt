/*
 * Exercises the repository through the view model with no UI, polling its state with waitFor while
 * the main looper runs. Two fakes run side by side: the primary sets the system properties, and
 * the backup only answers when a test lists it. start builds a fresh repository and view model, so
 * tests call it after setting any fake switches they need.
 */
package com.example.data.network

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.FakeSearx
import com.example.ui.viewmodel.SearchUiState
import com.example.ui.viewmodel.SearchViewModel
import com.example.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class SearxRepositoryTest {
    @get:Rule val searx = FakeSearx()
    @get:Rule val backup = FakeSearx(primary = false)

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var repository: SearxRepository
    private lateinit var vm: SearchViewModel

    private fun start() {
        repository = SearxRepository(context)
        vm = SearchViewModel(repository, context)
    }

    private fun searchFor(query: String): SearchUiState {
        vm.search(query)
        // Loading marks a search in flight, so any other state means it ended in success, error or
        // idle.
        waitFor { vm.uiState.value !is SearchUiState.Loading }
        return vm.uiState.value
    }

    @Test
    fun searchBringsResultsCorrectionsAndInfoboxes() {
        start()
        // A blank query leaves the state Idle and sends nothing to the fake.
        vm.search("   ")
        assertEquals(SearchUiState.Idle, vm.uiState.value)
        assertTrue(searx.searches.isEmpty())

        val state = searchFor("kotlinn") as SearchUiState.Success
        assertEquals((1..10).map { "kotlinn sonuç $it" }, state.results.map { it.title })
        assertEquals(listOf("kotlin"), state.corrections)
        assertEquals("Kotlin", state.infoboxes.single().infobox)
        assertEquals("https://kotlinlang.org/", state.infoboxes.single().urls!!.single().url)
        assertEquals(listOf("kotlinn"), searx.searches.map { it.requestUrl!!.queryParameter("q") })
    }

    @Test
    fun choosingACategoryReRunsTheQueryInIt() {
        start()
        searchFor("kotlin")
        vm.selectCategory("BT/Teknoloji")
        // Both conditions are needed because the state may still hold the earlier Success before
        // the second request has landed.
        waitFor { searx.searches.size == 2 && vm.uiState.value is SearchUiState.Success }
        assertEquals(listOf("general", "it"), searx.searches.map { it.requestUrl!!.queryParameter("categories") })
        assertEquals(listOf("kotlin", "kotlin"), searx.searches.map { it.requestUrl!!.queryParameter("q") })
    }

    @Test
    fun failingPrimaryFallsOverToBackup() {
        searx.failing = true
        searx.listed = listOf(backup.baseUrl)
        start()
        // The wait ends only when two instances are listed and each has a test outcome, meaning
        // isWorking is not null.
        vm.fetchAndTestInstances()
        waitFor { repository.instances.value.let { l -> l.size == 2 && l.all { it.isWorking != null } } }

        val state = searchFor("kotlin") as SearchUiState.Success
        assertTrue(state.isFallbackUsed)
        assertEquals(backup.baseUrl, state.sourceInstance.baseUrl)

        // With both fakes failing, the next search ends in Error carrying a non-blank message.
        backup.failing = true
        val error = searchFor("kotlin") as SearchUiState.Error
        assertTrue(error.message.isNotBlank())
    }

    @Test
    fun aLateAnswerReplacesNeitherANewerSearchNorAWipe() {
        start()
        // Releases held requests, then keeps idling the main looper for a second so their late
        // answers have time to arrive.
        fun answerLate(late: CountDownLatch) {
            late.countDown()
            val until = System.currentTimeMillis() + 1000
            waitFor { System.currentTimeMillis() > until }
        }
        searchFor("mars")
        // The page-2 request and then the eski search both arrive while this latch stands, so both
        // wait on it.
        val late = CountDownLatch(1).also { searx.hold = it }
        vm.loadNextPage()
        waitFor { searx.searches.size == 2 }
        vm.search("eski")
        waitFor { searx.searches.size == 3 }
        // Only requests arriving from now on pass freely; the page-2 and eski requests still wait
        // on late.
        searx.hold = CountDownLatch(0)
        searchFor("yeni")
        answerLate(late)
        assertEquals((1..10).map { "yeni sonuç $it" }, (vm.uiState.value as SearchUiState.Success).results.map { it.title })

        // gizli is held as the fifth search, the wipe runs while it waits, and its answer released
        // afterwards must leave the state Idle.
        val wiped = CountDownLatch(1).also { searx.hold = it }
        vm.search("gizli")
        waitFor { searx.searches.size == 5 }
        vm.performPanicWipe()
        answerLate(wiped)
        assertEquals(SearchUiState.Idle, vm.uiState.value)
    }
}
