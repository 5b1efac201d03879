/*
 * Infobox entry of a search JSON response; every field is nullable, so an absent key decodes to
 * null.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SearxInfobox(
    @Json(name = "infobox") val infobox: String?,
    @Json(name = "id") val id: String?,
    @Json(name = "content") val content: String?,
    @Json(name = "img_src") val img_src: String?,
    @Json(name = "urls") val urls: List<SearxInfoboxUrl>?
)
