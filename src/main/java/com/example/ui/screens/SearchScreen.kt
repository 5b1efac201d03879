package com.example.ui.screens

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.data.model.SearxInfobox
import com.example.data.model.SearxResult
import com.example.ui.components.CosmicSearchBar
import com.example.ui.components.CosmicSettingsDialog
import com.example.ui.components.CurrencyConverterCard
import com.example.ui.components.InstanceStatusIndicator
import com.example.ui.viewmodel.SearchUiState
import com.example.ui.viewmodel.SearchViewModel

private val Background = Color(0xFF1C1B1F)
private val SurfaceColor = Color(0xFF2B2930)
private val Primary = Color(0xFFD0BCFF)
private val TextColor = Color(0xFFE6E1E5)
private val SecondaryText = Color(0xFFCAC4D0)
private val ErrorColor = Color(0xFFFF5252)

private val currencyWords = listOf("usd", "try", "eur", "gbp", "btc", "döviz", "kur")

private fun isCurrencyQuery(query: String): Boolean =
    query.split(Regex("[^\\p{L}\\p{N}]+")).any { word ->
        currencyWords.any { it.equals(word, ignoreCase = true) }
    }

@Composable
fun SearchScreen(viewModel: SearchViewModel) {
    val uiState by viewModel.uiState.collectAsState()
    val query by viewModel.query.collectAsState()
    val activeCategory by viewModel.activeCategory.collectAsState()
    val history by viewModel.searchHistory.collectAsState()
    val isHistoryEnabled by viewModel.isHistoryEnabled.collectAsState()
    val instances by viewModel.instances.collectAsState()
    val activeInstance by viewModel.activeInstance.collectAsState()
    val browserUrl by viewModel.browserUrl.collectAsState()
    val bookmarks by viewModel.bookmarks.collectAsState()
    var showSettings by remember { mutableStateOf(false) }
    var showCurrency by remember(query) { mutableStateOf(true) }

    BackHandler(enabled = browserUrl != null) { viewModel.closeBrowser() }

    Box(modifier = Modifier.fillMaxSize().background(Background)) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(horizontal = 16.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                InstanceStatusIndicator(activeInstance = activeInstance, instances = instances)
                IconButton(
                    onClick = { showSettings = true },
                    modifier = Modifier.testTag("settings_button")
                ) {
                    Icon(Icons.Default.Settings, contentDescription = "Ayarlar", tint = Primary)
                }
            }

            CosmicSearchBar(
                query = query,
                onQueryChange = viewModel::updateQuery,
                onSearch = viewModel::search
            )

            LazyRow(
                modifier = Modifier.padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                items(viewModel.categories) { category ->
                    FilterChip(
                        selected = category == activeCategory,
                        onClick = { viewModel.selectCategory(category) },
                        label = { Text(category) },
                        colors = FilterChipDefaults.filterChipColors(
                            containerColor = SurfaceColor,
                            labelColor = SecondaryText,
                            selectedContainerColor = Primary,
                            selectedLabelColor = Background
                        )
                    )
                }
            }

            LazyColumn(
                modifier = Modifier.fillMaxSize().testTag("result_list"),
                contentPadding = PaddingValues(bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                when (val state = uiState) {
                    is SearchUiState.Idle -> {
                        if (isHistoryEnabled && history.isNotEmpty()) {
                            item {
                                SectionHeader("Son Aramalar") {
                                    TextButton(onClick = viewModel::clearHistory) {
                                        Text("Temizle", color = Primary)
                                    }
                                }
                            }
                            items(history) { entry ->
                                Row(
                                    modifier = Modifier
                                        .listCard("history_item") {
                                            viewModel.updateQuery(entry)
                                            viewModel.search(entry)
                                        }
                                        .padding(start = 16.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(entry, color = TextColor, modifier = Modifier.weight(1f))
                                    IconButton(onClick = { viewModel.removeHistoryItem(entry) }) {
                                        Icon(Icons.Default.Close, contentDescription = "Sil", tint = SecondaryText)
                                    }
                                }
                            }
                        }
                        if (bookmarks.isNotEmpty()) {
                            item { SectionHeader("Yer İmleri") }
                            items(bookmarks) { bookmark ->
                                Column(
                                    modifier = Modifier
                                        .listCard("bookmark_item") { viewModel.openBrowser(bookmark.url) }
                                        .padding(horizontal = 16.dp, vertical = 12.dp)
                                ) {
                                    Text(bookmark.title, color = TextColor, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    Text(bookmark.url, color = SecondaryText, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                }
                            }
                        }
                    }
                    is SearchUiState.Loading -> item {
                        Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(color = Primary)
                        }
                    }
                    is SearchUiState.Success -> {
                        if (showCurrency && isCurrencyQuery(query)) {
                            item { CurrencyConverterCard(onClose = { showCurrency = false }) }
                        }
                        if (state.corrections.isNotEmpty()) {
                            item {
                                Column {
                                    Text("Bunu mu demek istediniz:", color = SecondaryText, fontSize = 13.sp)
                                    state.corrections.forEach { correction ->
                                        Text(
                                            text = correction,
                                            color = Primary,
                                            fontWeight = FontWeight.SemiBold,
                                            modifier = Modifier
                                                .clickable {
                                                    viewModel.updateQuery(correction)
                                                    viewModel.search(correction)
                                                }
                                                .padding(vertical = 4.dp)
                                        )
                                    }
                                }
                            }
                        }
                        items(state.infoboxes) { infobox ->
                            InfoboxCard(infobox = infobox, onOpen = viewModel::openBrowser)
                        }
                        if (state.isFallbackUsed) {
                            item {
                                Text(
                                    text = "Ana sunucu yanıt vermedi, sonuçlar ${state.sourceInstance.name} üzerinden getirildi",
                                    color = Color(0xFFFFB300),
                                    fontSize = 12.sp
                                )
                            }
                        }
                        itemsIndexed(state.results) { index, result ->
                            ResultItem(
                                result = result,
                                isBookmarked = bookmarks.any { it.url == result.url },
                                onOpen = { viewModel.openBrowser(result.url) },
                                onToggleBookmark = { viewModel.toggleBookmark(result) }
                            )
                            if (index == state.results.lastIndex) {
                                // Keyed on the list, so a failed page load is not retried in a loop.
                                LaunchedEffect(state.results) {
                                    if (state.hasMore && !state.isLoadingMore) viewModel.loadNextPage()
                                }
                            }
                        }
                        if (state.isLoadingMore) {
                            item {
                                Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                                    CircularProgressIndicator(Modifier.size(24.dp), color = Primary, strokeWidth = 2.dp)
                                }
                            }
                        }
                    }
                    is SearchUiState.Error -> item {
                        Text(
                            text = state.message,
                            color = ErrorColor,
                            modifier = Modifier.fillMaxWidth().padding(16.dp)
                        )
                    }
                }
            }
        }

        browserUrl?.let { url -> InAppBrowser(url = url, onClose = viewModel::closeBrowser) }

        if (showSettings) {
            CosmicSettingsDialog(viewModel = viewModel, onDismiss = { showSettings = false })
        }
    }
}

// A tappable row of the history and bookmark lists.
private fun Modifier.listCard(tag: String, onClick: () -> Unit) = fillMaxWidth()
    .testTag(tag)
    .clip(RoundedCornerShape(12.dp))
    .background(SurfaceColor)
    .clickable(onClick = onClick)

@Composable
private fun SectionHeader(title: String, action: @Composable () -> Unit = {}) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, color = Primary, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
        action()
    }
}

@Composable
private fun InfoboxCard(infobox: SearxInfobox, onOpen: (String) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(SurfaceColor)
            .padding(16.dp)
    ) {
        infobox.infobox?.let { Text(it, color = TextColor, fontWeight = FontWeight.Bold, fontSize = 16.sp) }
        infobox.content?.let { Text(it, color = SecondaryText, fontSize = 13.sp) }
        for (link in infobox.urls.orEmpty()) {
            val url = link.url
            if (url != null) {
                Text(
                    text = link.title ?: url,
                    color = Primary,
                    fontSize = 13.sp,
                    modifier = Modifier.clickable { onOpen(url) }.padding(vertical = 4.dp)
                )
            }
        }
    }
}

@Composable
private fun ResultItem(
    result: SearxResult,
    isBookmarked: Boolean,
    onOpen: () -> Unit,
    onToggleBookmark: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("result_item")
            .clip(RoundedCornerShape(16.dp))
            .background(SurfaceColor)
            .clickable(onClick = onOpen)
            .padding(start = 16.dp, top = 12.dp, bottom = 12.dp)
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(result.title, color = TextColor, fontWeight = FontWeight.SemiBold, fontSize = 15.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(result.url, color = Primary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            result.content?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = SecondaryText, fontSize = 13.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
            }
            result.engine?.let { Text(it, color = SecondaryText.copy(alpha = 0.7f), fontSize = 11.sp) }
        }
        IconButton(onClick = onToggleBookmark) {
            Icon(
                imageVector = if (isBookmarked) Icons.Default.Bookmark else Icons.Default.BookmarkBorder,
                contentDescription = if (isBookmarked) "Yer iminden çıkar" else "Yer imi ekle",
                tint = Primary
            )
        }
    }
}

@Composable
private fun InAppBrowser(url: String, onClose: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .testTag("in_app_browser")
            .background(Background)
            .pointerInput(Unit) {}
            .windowInsetsPadding(WindowInsets.safeDrawing)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().background(SurfaceColor),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onClose) {
                Icon(Icons.Default.Close, contentDescription = "Tarayıcıyı kapat", tint = TextColor)
            }
            Text(url, color = SecondaryText, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        }
        AndroidView(
            factory = { context ->
                WebView(context).apply {
                    settings.javaScriptEnabled = true
                    webViewClient = WebViewClient()
                    tag = url
                    loadUrl(url)
                }
            },
            update = { webView ->
                if (webView.tag != url) {
                    webView.tag = url
                    webView.loadUrl(url)
                }
            },
            onRelease = { it.destroy() },
            modifier = Modifier.fillMaxWidth().weight(1f)
        )
    }
}
