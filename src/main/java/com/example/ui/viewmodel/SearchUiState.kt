/*
 * Models the search screen as one of four states: idle, loading, a page of results, or an error
 * message.
 */
package com.example.ui.viewmodel

import com.example.data.model.SearchInstance
import com.example.data.model.SearxInfobox
import com.example.data.model.SearxResult

sealed interface SearchUiState {
    object Idle : SearchUiState
    object Loading : SearchUiState
    /**
     * The defaults describe a fresh first page that is not loading more and assumes further pages
     * exist.
     */
    data class Success(
        val results: List<SearxResult>,
        val corrections: List<String>,
        val infoboxes: List<SearxInfobox>,
        val sourceInstance: SearchInstance,
        val isFallbackUsed: Boolean,
        val currentPage: Int = 1,
        val isLoadingMore: Boolean = false,
        val hasMore: Boolean = true
    ) : SearchUiState
    data class Error(val message: String) : SearchUiState
}
