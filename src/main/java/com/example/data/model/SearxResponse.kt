/*
 * Holds a decoded search response: the query string plus nullable lists of results, spelling
 * corrections and infoboxes, all optional.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SearxResponse(
    @Json(name = "query") val query: String?,
    @Json(name = "results") val results: List<SearxResult>?,
    @Json(name = "corrections") val corrections: List<String>?,
    @Json(name = "infoboxes") val infoboxes: List<SearxInfobox>?
)
