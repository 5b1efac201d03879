/*
 * Converts SearxInfobox to and from JSON with Moshi's streaming reader and writer. Incoming keys
 * are matched by index against a fixed options table. The four string fields share one nullable
 * String adapter, and urls goes to a List adapter built by the same Moshi instance, which decodes
 * each element as SearxInfoboxUrl. Unknown keys are skipped, and missing keys stay null.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class SearxInfoboxJsonAdapter(moshi: Moshi) : JsonAdapter<SearxInfobox>() {
  /**
   * selectName returns a position in this list, so the when branches in fromJson depend on this
   * exact order: infobox 0, id 1, content 2, img_src 3, urls 4.
   */
  private val options: JsonReader.Options = JsonReader.Options.of(
      "infobox", "id", "content", "img_src", "urls")
  private val nullableStringAdapter: JsonAdapter<String?>
      = moshi.adapter(String::class.java, emptySet(), "infobox")
  private val nullableListOfSearxInfoboxUrlAdapter: JsonAdapter<List<SearxInfoboxUrl>?>
      = moshi.adapter(Types.newParameterizedType(List::class.java, SearxInfoboxUrl::class.java),
      emptySet(), "urls")

  /**
   * Capacity 34 is the exact length of the result: "GeneratedJsonAdapter(" is 21 characters,
   * "SearxInfobox" 12, and ")" 1.
   */
  override fun toString(): String = buildString(34) {
      append("GeneratedJsonAdapter(").append("SearxInfobox").append(')')
  }

  override fun fromJson(reader: JsonReader): SearxInfobox {
    var infobox: String? = null
    var id: String? = null
    var content: String? = null
    var img_src: String? = null
    var urls: List<SearxInfoboxUrl>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // -1 means the key is not in options, so both the name and its value are consumed to move
      // past it. A repeated known key overwrites the earlier value.
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> infobox = nullableStringAdapter.fromJson(reader)
        1 -> id = nullableStringAdapter.fromJson(reader)
        2 -> content = nullableStringAdapter.fromJson(reader)
        3 -> img_src = nullableStringAdapter.fromJson(reader)
        4 -> urls = nullableListOfSearxInfoboxUrlAdapter.fromJson(reader)
      }
    }
    reader.endObject()
    return SearxInfobox(
        infobox = infobox,
        id = id,
        content = content,
        img_src = img_src,
        urls = urls
    )
  }

  override fun toJson(writer: JsonWriter, value: SearxInfobox?) {
    // A null object is rejected here, not written as JSON null; nullable callers must wrap this
    // adapter with nullSafe().
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Keys are written in the same order as options.
    writer.beginObject()
    writer.name("infobox")
    nullableStringAdapter.toJson(writer, value.infobox)
    writer.name("id")
    nullableStringAdapter.toJson(writer, value.id)
    writer.name("content")
    nullableStringAdapter.toJson(writer, value.content)
    writer.name("img_src")
    nullableStringAdapter.toJson(writer, value.img_src)
    writer.name("urls")
    nullableListOfSearxInfoboxUrlAdapter.toJson(writer, value.urls)
    writer.endObject()
  }
}
