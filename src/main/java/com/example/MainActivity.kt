/*
 * Hosts the search screen and feeds it from incoming intents. onCreate prepares WebView cache
 * folders, builds a SearxRepository and SearchViewModel from the application context, applies the
 * launching intent, and then sets the Compose content with SearchScreen bound to that view model.
 * Later intents reach the running activity through onNewIntent and go through the same
 * handleIntent: selected text starts a search, and a widget flag resets it. handleIntent reads
 * viewModel, so it must run after viewModel is assigned.
 */
package com.example

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.example.data.network.SearxRepository
import com.example.ui.screens.SearchScreen
import com.example.ui.theme.MyApplicationTheme
import com.example.ui.viewmodel.SearchViewModel
import java.io.File

class MainActivity : ComponentActivity() {
    /**
     * Set in onCreate before handleIntent's first call; reading it before that assignment throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: SearchViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        
        // Pre-create WebView's Code Cache directories
        try {
            val codeCacheDir = File(cacheDir, "WebView/Default/HTTP Cache/Code Cache")
            File(codeCacheDir, "js").mkdirs()
            File(codeCacheDir, "wasm").mkdirs()
        } catch (e: Exception) {
            // A failure here is only logged, and startup continues without the folders.
            Log.e("MainActivity", "WebView cache dir pre-creation skipped: ${e.message}")
        }

        val repository = SearxRepository(applicationContext)
        // Both objects get the application context, not this activity.
        viewModel = SearchViewModel(repository, applicationContext)

        // Runs before setContent, so a query from the launching intent is already in the view
        // model when SearchScreen first composes.
        handleIntent(intent)

        setContent {
            MyApplicationTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    SearchScreen(viewModel = viewModel)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so later getIntent calls return this one rather than the
        // launch intent.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        intent ?: return
        if (intent.action == Intent.ACTION_PROCESS_TEXT) {
            // The first key's text wins; the second key is read only when the first yields null.
            val selectedText = intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT)?.toString()
                ?: intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT_READONLY)?.toString()
            // A missing or blank selection leaves the view model unchanged. Otherwise the query
            // field is filled before the search starts, so the screen shows the searched text.
            if (!selectedText.isNullOrBlank()) {
                viewModel.updateQuery(selectedText)
                viewModel.search(selectedText)
            }
        }

        // Checked for every intent, whatever its action; a process-text intent carrying this flag
        // would have its search followed by a reset.
        val shouldFocus = intent.getBooleanExtra("WIDGET_FOCUS_SEARCH", false)
        if (shouldFocus) {
            // Widget launch: start over with an empty search
            viewModel.resetSearch()
        }
    }
}
