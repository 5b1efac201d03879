/*
 * Models one search hit, where title and url are required and every other field may be null.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Only thumbnail_src and img_src have defaults, which is what the adapter's constructor mask
 * tracks.
 */
@JsonClass(generateAdapter = true)
data class SearxResult(
    @Json(name = "title") val title: String,
    @Json(name = "url") val url: String,
    @Json(name = "content") val content: String?,
    @Json(name = "engine") val engine: String?,
    @Json(name = "category") val category: String?,
    @Json(name = "thumbnail") val thumbnail: String?,
    @Json(name = "thumbnail_src") val thumbnail_src: String? = null,
    @Json(name = "img_src") val img_src: String? = null,
    @Json(name = "engines") val engines: List<String>?
)
