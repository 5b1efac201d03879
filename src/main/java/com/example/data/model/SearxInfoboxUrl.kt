/*
 * Link entry inside an infobox; both title and url are nullable.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SearxInfoboxUrl(
    @Json(name = "title") val title: String?,
    @Json(name = "url") val url: String?
)
