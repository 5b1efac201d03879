/*
 * Decodes and encodes SearxResult with Moshi, requiring that title and url are present and
 * non-null. fromJson collects fields into locals and tracks in an int mask which of the two
 * defaulted properties were actually seen. It then calls either the ordinary constructor or,
 * through reflection, Kotlin's synthetic defaults constructor, so absent fields take their
 * declared defaults. toJson writes all nine keys in a fixed order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Moshi JsonAdapter for SearxResult.
 */
class SearxResultJsonAdapter(moshi: Moshi) : JsonAdapter<SearxResult>() {

    // Cached synthetic defaults constructor, used when optional fields are absent
    @Volatile
    private var constructorRef: Constructor<SearxResult>? = null

    /**
     * Each name's position is the index that selectName returns, matching the when branches in
     * fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "title", "url", "content", "engine", "category", "thumbnail",
        "thumbnail_src", "img_src", "engines"
    )

    /**
     * Shared by title and url; the label passed here only feeds Moshi's error messages.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "title")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "content")
    private val nullableListOfStringAdapter: JsonAdapter<List<String>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(), "engines")

    override fun toString(): String = "GeneratedJsonAdapter(SearxResult)"

    override fun fromJson(reader: JsonReader): SearxResult {
        var title: String? = null
        var url: String? = null
        var content: String? = null
        var engine: String? = null
        var category: String? = null
        var thumbnail: String? = null
        var thumbnailSrc: String? = null
        var imgSrc: String? = null
        var engines: List<String>? = null
        // All bits start set, meaning every parameter defaults; bits 6 and 7 correspond to
        // thumbnail_src and img_src, the seventh and eighth constructor parameters.
        var mask = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    title = stringAdapter.fromJson(reader)
                    // A JSON null for a required key fails immediately here, whereas a missing key
                    // fails later through missingProperty.
                    if (title == null) throw Util.unexpectedNull("title", "title", reader)
                }
                1 -> {
                    url = stringAdapter.fromJson(reader)
                    if (url == null) throw Util.unexpectedNull("url", "url", reader)
                }
                2 -> content = nullableStringAdapter.fromJson(reader)
                3 -> engine = nullableStringAdapter.fromJson(reader)
                4 -> category = nullableStringAdapter.fromJson(reader)
                5 -> thumbnail = nullableStringAdapter.fromJson(reader)
                6 -> {
                    thumbnailSrc = nullableStringAdapter.fromJson(reader)
                    // Clears bit 6 (value 64) so the explicit value, even a JSON null, is used
                    // instead of the default.
                    mask = mask and 0xFFFFFFBF.toInt()
                }
                7 -> {
                    imgSrc = nullableStringAdapter.fromJson(reader)
                    // Clears bit 7 (value 128) for img_src in the same way.
                    mask = mask and 0xFFFFFF7F.toInt()
                }
                8 -> engines = nullableListOfStringAdapter.fromJson(reader)
            }
        }
        reader.endObject()

        // -193 is -1 with bits 6 and 7 cleared, meaning both optional keys appeared. For example,
        // if only thumbnail_src is present, mask is left at -65, which takes the reflective path
        // and lets img_src default.
        if (mask == -193) {
            return SearxResult(
                title = title ?: throw Util.missingProperty("title", "title", reader),
                url = url ?: throw Util.missingProperty("url", "url", reader),
                content = content,
                engine = engine,
                category = category,
                thumbnail = thumbnail,
                thumbnail_src = thumbnailSrc,
                img_src = imgSrc,
                engines = engines
            )
        } else {
            // The reflective constructor is looked up on first need and cached in constructorRef;
            // the extra Int and marker parameters are the mask and the placeholder that Kotlin's
            // defaults constructor expects.
            val constructor: Constructor<SearxResult> = this.constructorRef
                ?: SearxResult::class.java.getDeclaredConstructor(
                    String::class.java, // title
                    String::class.java, // url
                    String::class.java, // content
                    String::class.java, // engine
                    String::class.java, // category
                    String::class.java, // thumbnail
                    String::class.java, // thumbnail_src
                    String::class.java, // img_src
                    List::class.java,   // engines
                    Int::class.java,    // mask
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                ).also { this.constructorRef = it }
            // Arguments must follow the declared parameter order, with mask next and null for the
            // marker; the constructor applies defaults only where the corresponding bit is still
            // set.
            return constructor.newInstance(
                title ?: throw Util.missingProperty("title", "title", reader),
                url ?: throw Util.missingProperty("url", "url", reader),
                content,
                engine,
                category,
                thumbnail,
                thumbnailSrc,
                imgSrc,
                engines,
                mask,
                null
            )
        }
    }

    /**
     * Null-valued properties are still passed to the writer, whose own null-serialization setting
     * decides whether those keys appear.
     */
    override fun toJson(writer: JsonWriter, value: SearxResult?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("title")
        stringAdapter.toJson(writer, value.title)
        writer.name("url")
        stringAdapter.toJson(writer, value.url)
        writer.name("content")
        nullableStringAdapter.toJson(writer, value.content)
        writer.name("engine")
        nullableStringAdapter.toJson(writer, value.engine)
        writer.name("category")
        nullableStringAdapter.toJson(writer, value.category)
        writer.name("thumbnail")
        nullableStringAdapter.toJson(writer, value.thumbnail)
        writer.name("thumbnail_src")
        nullableStringAdapter.toJson(writer, value.thumbnail_src)
        writer.name("img_src")
        nullableStringAdapter.toJson(writer, value.img_src)
        writer.name("engines")
        nullableListOfStringAdapter.toJson(writer, value.engines)
        writer.endObject()
    }
}
