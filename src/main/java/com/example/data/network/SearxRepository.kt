package com.example.data.network

import android.content.Context
import android.util.Log
import com.example.data.model.SearchInstance
import com.example.data.model.SearxResponse
import com.squareup.moshi.Moshi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.io.IOException
import java.net.URI

/** A search response with the instance that answered it. */
data class SearchResultWrapper(
    val response: SearxResponse,
    val sourceInstance: SearchInstance,
    val isFallbackUsed: Boolean
)

/**
 * Searches the active SearXNG instance and falls over to the backups. The addresses read JVM system
 * properties, so that a run on a machine without internet can point them at the stand-in in stubs/.
 */
class SearxRepository(private val context: Context? = null) {
    private val client = OkHttpClient()
    private val responseAdapter = Moshi.Builder().build().adapter(SearxResponse::class.java)
    private val instancesUrl = System.getProperty("cosmic.instances.url", "https://searx.space/data/instances.json")
    private val primary = SearchInstance(
        "searx.ghos.tr", System.getProperty("cosmic.primary.url", "https://searx.ghos.tr/"), isPrimary = true
    )

    private val _instances = MutableStateFlow(listOf(primary))
    val instances: StateFlow<List<SearchInstance>> = _instances.asStateFlow()

    private val _activeInstance = MutableStateFlow(primary)
    val activeInstance: StateFlow<SearchInstance> = _activeInstance.asStateFlow()

    // The view model's category names, in SearXNG's terms.
    private val categoryNames = mapOf(
        "Hepsi" to "general", "Görseller" to "images", "Videolar" to "videos", "Müzik" to "music",
        "Haritalar" to "map", "Haberler" to "news", "BT/Teknoloji" to "it", "Sosyal" to "social media",
        "Bilim" to "science"
    )

    suspend fun fetchInstancesFromSearxSpace() {
        withContext(Dispatchers.IO) {
            try {
                val listed = client.newCall(Request.Builder().url(instancesUrl).build()).execute().use {
                    if (!it.isSuccessful) throw IOException("HTTP ${it.code}")
                    JSONObject(it.body!!.string()).getJSONObject("instances").keys().asSequence().toList()
                }
                val primaryNow = _instances.value.first { it.isPrimary }
                _instances.value = listOf(primaryNow) + listed.filter { it != primary.baseUrl }
                    .map { SearchInstance(URI(it).authority, it) }
            } catch (e: Exception) {
                Log.e("SearxRepository", "Instance list unavailable", e)
            }
            coroutineScope {
                _instances.value.map { async { testInstanceLatency(it.baseUrl) } }.awaitAll()
            }
        }
    }

    fun selectActiveInstance(instance: SearchInstance) {
        _activeInstance.value = instance
    }

    suspend fun testInstanceLatency(baseUrl: String) {
        withContext(Dispatchers.IO) {
            val start = System.nanoTime()
            val working = try {
                client.newCall(Request.Builder().url("${baseUrl}search?q=searxng&format=json").build())
                    .execute().use { it.isSuccessful }
            } catch (e: Exception) {
                false
            }
            val latency = (System.nanoTime() - start) / 1_000_000
            val tested: (SearchInstance) -> SearchInstance = {
                if (it.baseUrl == baseUrl) it.copy(isWorking = working, latencyMs = latency.takeIf { working }) else it
            }
            _instances.update { list -> list.map(tested) }
            _activeInstance.update(tested)
        }
    }

    suspend fun performSearch(query: String, category: String, pageNo: Int): Result<SearchResultWrapper> =
        withContext(Dispatchers.IO) {
            val active = _activeInstance.value
            val backups = _instances.value.filter { it.baseUrl != active.baseUrl && it.isWorking != false }
            for (instance in listOf(active) + backups) {
                try {
                    val response = search(instance.baseUrl, query, category, pageNo)
                    return@withContext Result.success(SearchResultWrapper(response, instance, instance !== active))
                } catch (e: Exception) {
                    Log.w("SearxRepository", "${instance.baseUrl} failed: ${e.message}")
                }
            }
            Result.failure(IOException("Hiçbir SearXNG sunucusu yanıt vermedi. Bağlantınızı kontrol edip tekrar deneyin."))
        }

    private fun search(baseUrl: String, query: String, category: String, pageNo: Int): SearxResponse {
        val safeSearch = context?.getSharedPreferences("cosmic_search_prefs", Context.MODE_PRIVATE)
            ?.getBoolean("safe_search_enabled", true) ?: true
        val url = "${baseUrl}search".toHttpUrl().newBuilder()
            .addQueryParameter("q", query)
            .addQueryParameter("format", "json")
            .addQueryParameter("categories", categoryNames[category] ?: "general")
            .addQueryParameter("pageno", pageNo.toString())
            .addQueryParameter("safesearch", if (safeSearch) "1" else "0")
            .build()
        return client.newCall(Request.Builder().url(url).build()).execute().use {
            if (!it.isSuccessful) throw IOException("HTTP ${it.code}")
            responseAdapter.fromJson(it.body!!.string()) ?: throw IOException("Boş yanıt")
        }
    }
}
