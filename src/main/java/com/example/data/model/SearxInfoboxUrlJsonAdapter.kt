/*
 * Reads and writes SearxInfoboxUrl JSON the same way as the infobox adapter, with a two-key
 * options table and one shared nullable String adapter for both fields. Unknown keys are skipped,
 * and absent ones decode to null.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class SearxInfoboxUrlJsonAdapter(moshi: Moshi) : JsonAdapter<SearxInfoboxUrl>() {
  private val options: JsonReader.Options = JsonReader.Options.of("title", "url")
  private val nullableStringAdapter: JsonAdapter<String?>
      = moshi.adapter(String::class.java, emptySet(), "title")

  override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("SearxInfoboxUrl").append(')')
  }

  override fun fromJson(reader: JsonReader): SearxInfoboxUrl {
    var title: String? = null
    var url: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // Index 0 is title and 1 is url, following the options order; -1 skips an unrecognised key
      // and its value.
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> title = nullableStringAdapter.fromJson(reader)
        1 -> url = nullableStringAdapter.fromJson(reader)
      }
    }
    reader.endObject()
    return SearxInfoboxUrl(
        title = title,
        url = url
    )
  }

  override fun toJson(writer: JsonWriter, value: SearxInfoboxUrl?) {
    // A null object throws instead of being written as JSON null.
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("title")
    nullableStringAdapter.toJson(writer, value.title)
    writer.name("url")
    nullableStringAdapter.toJson(writer, value.url)
    writer.endObject()
  }
}
