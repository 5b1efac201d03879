/*
 * Keeps a search screen's state in StateFlows: query, category, result state, history, bookmarks,
 * safe-search flag and in-app browser URL. The instance list and active instance come from the
 * repository's flows, shared through stateIn. search and loadNextPage launch
 * repository.performSearch in viewModelScope, track it in searchJob, and turn the Result into a
 * SearchUiState. History, bookmarks, the history toggle and safe search go to SharedPreferences as
 * booleans and JSON strings. They are loaded once in init and rewritten in full after each change,
 * and both steps are skipped when no Context is given.
 */
package com.example.ui.viewmodel

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.SearchInstance
import com.example.data.model.SearxResult
import com.example.data.network.SearxRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Both parameters have defaults. With a null context, loading and saving return at once, so all
 * state stays in memory only.
 */
class SearchViewModel(
    private val repository: SearxRepository = SearxRepository(),
    private val context: Context? = null
) : ViewModel() {

    /**
     * Starts as Idle. search sets Loading and then Success or Error, resetSearch and
     * performPanicWipe go back to Idle, and loadNextPage only acts on Success.
     */
    private val _uiState = MutableStateFlow<SearchUiState>(SearchUiState.Idle)
    val uiState: StateFlow<SearchUiState> = _uiState.asStateFlow()

    // Search query state
    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query.asStateFlow()

    // Categories info
    val categories = listOf(
        "Hepsi", "Görseller", "Videolar", "Müzik", "Haritalar", "Haberler", "BT/Teknoloji", "Sosyal", "Bilim"
    )
    /**
     * Passed as the category of every performSearch call. It is not persisted, so it returns to
     * "Hepsi" on a new instance and after a panic wipe.
     */
    private val _activeCategory = MutableStateFlow("Hepsi")
    val activeCategory: StateFlow<String> = _activeCategory.asStateFlow()

    // Instances state
    private val _isFetchingInstances = MutableStateFlow(false)
    val isFetchingInstances: StateFlow<Boolean> = _isFetchingInstances.asStateFlow()

    // Search History
    private val _searchHistory = MutableStateFlow<List<String>>(emptyList())
    val searchHistory: StateFlow<List<String>> = _searchHistory.asStateFlow()

    /**
     * Off by default, and only turned on by a stored value or toggleHistoryEnabled. While it is
     * off, search adds nothing to history.
     */
    private val _isHistoryEnabled = MutableStateFlow(false)
    val isHistoryEnabled: StateFlow<Boolean> = _isHistoryEnabled.asStateFlow()

    // Instance flows from the repository, shared in the view model scope
    val instances: StateFlow<List<SearchInstance>> = repository.instances
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * This placeholder instance is shown until the repository flow emits. WhileSubscribed(5000)
     * keeps collecting upstream for five seconds after the last subscriber leaves.
     */
    val activeInstance: StateFlow<SearchInstance> = repository.activeInstance
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), SearchInstance("searx.ghos.tr", "https://searx.ghos.tr/"))

    // Safe Search toggle state
    private val _safeSearch = MutableStateFlow(true)
    val safeSearch: StateFlow<Boolean> = _safeSearch.asStateFlow()

    // In-App Browser URL state (null if closed)
    private val _browserUrl = MutableStateFlow<String?>(null)
    val browserUrl: StateFlow<String?> = _browserUrl.asStateFlow()

    // Bookmarks state
    private val _bookmarks = MutableStateFlow<List<SearxResult>>(emptyList())
    val bookmarks: StateFlow<List<SearxResult>> = _bookmarks.asStateFlow()

    // The running search or page request, cancelled when a newer search or a reset replaces it
    private var searchJob: Job? = null

    /**
     * Kotlin runs property initializers and init blocks in source order. All backing flows are
     * declared above this block, so they exist when the loader writes to them.
     */
    init {
        loadSettingsFromPrefs()
    }

    /**
     * The flag is true only while the repository fetch runs, so the UI can show progress for it.
     */
    fun fetchAndTestInstances() {
        viewModelScope.launch {
            _isFetchingInstances.value = true
            repository.fetchInstancesFromSearxSpace()
            _isFetchingInstances.value = false
        }
    }

    fun selectInstance(instance: SearchInstance) {
        repository.selectActiveInstance(instance)
    }

    /**
     * The call's return value is not used here.
     */
    fun testLatency(instance: SearchInstance) {
        viewModelScope.launch {
            repository.testInstanceLatency(instance.baseUrl)
        }
    }

    fun openBrowser(url: String) {
        _browserUrl.value = url
    }

    fun closeBrowser() {
        _browserUrl.value = null
    }

    // Bookmark methods
    fun toggleBookmark(result: SearxResult) {
        val currentList = _bookmarks.value.toMutableList()
        val index = currentList.indexOfFirst { it.url == result.url }
        if (index != -1) {
            currentList.removeAt(index)
        } else {
            currentList.add(0, result) // Add to top of list
        }
        _bookmarks.value = currentList
        saveSettingsToPrefs()
    }

    /**
     * Reads the current snapshot and does not update later. UI that must react to changes should
     * collect bookmarks.
     */
    fun isBookmarked(url: String): Boolean {
        return _bookmarks.value.any { it.url == url }
    }

    fun updateQuery(newQuery: String) {
        _query.value = newQuery
    }

    /**
     * A new category reruns search with the stored query so the results match the category. A
     * blank query only records the category.
     */
    fun selectCategory(category: String) {
        _activeCategory.value = category
        val currentQuery = _query.value
        if (currentQuery.isNotBlank()) {
            search(currentQuery)
        }
    }

    /**
     * The flag is saved first. When history is turned off, clearHistory empties the list and saves
     * again, so the stored list never outlives the setting.
     */
    fun toggleHistoryEnabled(enabled: Boolean) {
        _isHistoryEnabled.value = enabled
        saveSettingsToPrefs()
        if (!enabled) {
            clearHistory()
        }
    }

    fun toggleSafeSearch() {
        _safeSearch.value = !_safeSearch.value
        saveSettingsToPrefs()
    }

    /**
     * The query is trimmed, and a blank one does nothing. Loading is shown and the entry is added
     * to history before the request, so failed searches are recorded too. The previous job is
     * cancelled so a late response cannot overwrite the new state.
     */
    fun search(searchQuery: String) {
        val q = searchQuery.trim()
        if (q.isBlank()) return

        _query.value = q
        _uiState.value = SearchUiState.Loading

        if (_isHistoryEnabled.value) {
            addToHistory(q)
        }

        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            val result = repository.performSearch(
                query = q,
                category = _activeCategory.value,
                pageNo = 1
            )
            // Null lists in the response become empty lists. An empty first page sets hasMore to
            // false, which stops loadNextPage.
            result.onSuccess { wrapper ->
                val resultsList = wrapper.response.results ?: emptyList()
                _uiState.value = SearchUiState.Success(
                    results = resultsList,
                    corrections = wrapper.response.corrections ?: emptyList(),
                    infoboxes = wrapper.response.infoboxes ?: emptyList(),
                    sourceInstance = wrapper.sourceInstance,
                    isFallbackUsed = wrapper.isFallbackUsed,
                    currentPage = 1,
                    isLoadingMore = false,
                    hasMore = resultsList.isNotEmpty()
                )
            }.onFailure { err ->
                _uiState.value = SearchUiState.Error(
                    err.message ?: "Beklenmedik bir ağ hatası oluştu."
                )
            }
        }
    }

    /**
     * The guard blocks overlapping page loads and loading past the end. For example, Success with
     * currentPage 2, not loading and hasMore true requests page 3, and other states are ignored.
     */
    fun loadNextPage() {
        val currentState = _uiState.value
        if (currentState is SearchUiState.Success && !currentState.isLoadingMore && currentState.hasMore) {
            val nextPage = currentState.currentPage + 1
            _uiState.value = currentState.copy(isLoadingMore = true)

            // The running job is replaced without being cancelled. The guard means no other page
            // load is in flight, and a later search or reset cancels this one through searchJob.
            searchJob = viewModelScope.launch {
                val result = repository.performSearch(
                    query = _query.value,
                    category = _activeCategory.value,
                    pageNo = nextPage
                )
                result.onSuccess { wrapper ->
                    val nextResultsList = wrapper.response.results ?: emptyList()
                    // New results are appended to the snapshot taken before the request; a newer
                    // search cancels this request, so the snapshot is still the shown state.
                    val combinedList = currentState.results + nextResultsList
                    
                    _uiState.value = currentState.copy(
                        results = combinedList,
                        currentPage = nextPage,
                        isLoadingMore = false,
                        hasMore = nextResultsList.isNotEmpty()
                    )
                }.onFailure {
                    // On failure, results, page number and hasMore stay as they were. Only the
                    // loading flag is cleared, so the next call asks for the same page again.
                    _uiState.value = currentState.copy(isLoadingMore = false)
                }
            }
        }
    }

    /**
     * An existing equal entry is removed first and the item goes to the front. Each call adds only
     * one item, so dropping a single last entry keeps the cap. For example, 15 entries plus a new
     * query make 16, and the oldest is removed.
     */
    private fun addToHistory(item: String) {
        val currentList = _searchHistory.value.toMutableList()
        currentList.remove(item) // remove duplicates
        currentList.add(0, item) // add to top
        if (currentList.size > 15) {
            currentList.removeAt(currentList.lastIndex) // keep only latest 15
        }
        _searchHistory.value = currentList
        saveSettingsToPrefs()
    }

    fun removeHistoryItem(item: String) {
        val currentList = _searchHistory.value.toMutableList()
        currentList.remove(item)
        _searchHistory.value = currentList
        saveSettingsToPrefs()
    }

    fun clearHistory() {
        _searchHistory.value = emptyList()
        saveSettingsToPrefs()
    }

    /**
     * Only the request, query and result state are reset. Category, history, bookmarks and
     * settings stay.
     */
    fun resetSearch() {
        searchJob?.cancel()
        _query.value = ""
        _uiState.value = SearchUiState.Idle
    }

    /**
     * Cancels the request and clears query, results, history, category, browser URL and bookmarks.
     * The history toggle and safe search are kept. The save writes the emptied lists over the
     * stored ones.
     */
    fun performPanicWipe() {
        searchJob?.cancel()
        _query.value = ""
        _uiState.value = SearchUiState.Idle
        _searchHistory.value = emptyList()
        _activeCategory.value = "Hepsi"
        _browserUrl.value = null
        // Wipe trace bookmarks on panic
        _bookmarks.value = emptyList()
        saveSettingsToPrefs()
    }

    // JSON serialization utilities
    private fun SearxResult.toJson(): JSONObject {
        // Null fields are written as JSONObject.NULL so each key is present and jsonToSearxResult
        // can test it with isNull. engines is always an array, empty when null.
        val obj = JSONObject()
        obj.put("title", title)
        obj.put("url", url)
        obj.put("content", content ?: JSONObject.NULL)
        obj.put("engine", engine ?: JSONObject.NULL)
        obj.put("category", category ?: JSONObject.NULL)
        obj.put("thumbnail", thumbnail ?: JSONObject.NULL)
        obj.put("thumbnail_src", thumbnail_src ?: JSONObject.NULL)
        obj.put("img_src", img_src ?: JSONObject.NULL)
        val enginesArray = JSONArray()
        engines?.forEach { enginesArray.put(it) }
        obj.put("engines", enginesArray)
        return obj
    }

    /**
     * Reverses toJson, but an empty engines array is read back as null, so an empty list and null
     * both load as null. getString throws if title or url is missing, and the caller then skips
     * that bookmark.
     */
    private fun jsonToSearxResult(obj: JSONObject): SearxResult {
        val enginesArray = obj.optJSONArray("engines")
        val enginesList = mutableListOf<String>()
        if (enginesArray != null) {
            for (i in 0 until enginesArray.length()) {
                enginesList.add(enginesArray.getString(i))
            }
        }
        return SearxResult(
            title = obj.getString("title"),
            url = obj.getString("url"),
            content = if (obj.isNull("content")) null else obj.getString("content"),
            engine = if (obj.isNull("engine")) null else obj.getString("engine"),
            category = if (obj.isNull("category")) null else obj.getString("category"),
            thumbnail = if (obj.isNull("thumbnail")) null else obj.getString("thumbnail"),
            thumbnail_src = if (obj.isNull("thumbnail_src")) null else obj.getString("thumbnail_src"),
            img_src = if (obj.isNull("img_src")) null else obj.getString("img_src"),
            engines = if (enginesList.isEmpty()) null else enginesList
        )
    }

    /**
     * Each call writes all four keys together. apply stores them asynchronously, and any exception
     * is only logged.
     */
    private fun saveSettingsToPrefs() {
        context ?: return
        try {
            val prefs = context.getSharedPreferences("cosmic_search_prefs", Context.MODE_PRIVATE)
            val editor = prefs.edit()
            
            // Save History Enabled state
            editor.putBoolean("history_enabled", _isHistoryEnabled.value)
            // Save Safe Search setting
            editor.putBoolean("safe_search_enabled", _safeSearch.value)
            
            // Save Search History list
            val historyArray = JSONArray()
            _searchHistory.value.forEach { historyArray.put(it) }
            editor.putString("search_history_items", historyArray.toString())

            // Save Bookmarks list
            val bookmarksArray = JSONArray()
            _bookmarks.value.forEach { bookmarksArray.put(it.toJson()) }
            editor.putString("bookmarked_results_json", bookmarksArray.toString())

            editor.apply()
        } catch (e: Exception) {
            Log.e("SearchViewModel", "Error saving settings to prefs", e)
        }
    }

    /**
     * Missing keys keep the defaults, with history off and safe search on. Malformed history JSON
     * throws to the outer catch before bookmarks are read, so bookmarks then stay empty.
     */
    private fun loadSettingsFromPrefs() {
        context ?: return
        try {
            val prefs = context.getSharedPreferences("cosmic_search_prefs", Context.MODE_PRIVATE)
            _isHistoryEnabled.value = prefs.getBoolean("history_enabled", false)
            _safeSearch.value = prefs.getBoolean("safe_search_enabled", true)

            // Load History
            val historyString = prefs.getString("search_history_items", null)
            if (historyString != null) {
                val historyArray = JSONArray(historyString)
                val loadedHistory = mutableListOf<String>()
                for (i in 0 until historyArray.length()) {
                    loadedHistory.add(historyArray.getString(i))
                }
                _searchHistory.value = loadedHistory
            }

            // Load Bookmarks
            val bookmarksString = prefs.getString("bookmarked_results_json", null)
            if (bookmarksString != null) {
                val bookmarksArray = JSONArray(bookmarksString)
                val loadedBookmarks = mutableListOf<SearxResult>()
                for (i in 0 until bookmarksArray.length()) {
                    // An unreadable entry is dropped and the rest still load. For example, three
                    // stored entries with one missing its url load as two bookmarks.
                    try {
                        val itemObj = bookmarksArray.getJSONObject(i)
                        loadedBookmarks.add(jsonToSearxResult(itemObj))
                    } catch (ignored: Exception) {}
                }
                _bookmarks.value = loadedBookmarks
            }
        } catch (e: Exception) {
            Log.e("SearchViewModel", "Error loading settings from prefs", e)
        }
    }
}
