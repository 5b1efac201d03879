/*
 * Converts SearxResponse to and from JSON by hand, delegating each of its four properties to an
 * adapter obtained from the supplied Moshi instance. Reading matches keys by position in a fixed
 * options table, keeps whatever nullable values it finds, and skips unknown keys. Writing emits
 * all four keys in a fixed order. Every property is optional, so an empty JSON object decodes to a
 * response with all fields null.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

/**
 * Moshi JsonAdapter for SearxResponse.
 */
class SearxResponseJsonAdapter(moshi: Moshi) : JsonAdapter<SearxResponse>() {

    /**
     * The order of these names defines the indices that selectName returns in fromJson, so
     * reordering them requires renumbering the when branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "query",
        "results",
        "corrections",
        "infoboxes"
    )

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java,
        emptySet(),
        "query"
    )

    private val nullableListOfSearxResultAdapter: JsonAdapter<List<SearxResult>?> = moshi.adapter(
        Types.newParameterizedType(List::class.java, SearxResult::class.java),
        emptySet(),
        "results"
    )

    private val nullableListOfStringAdapter: JsonAdapter<List<String>?> = moshi.adapter(
        Types.newParameterizedType(List::class.java, String::class.java),
        emptySet(),
        "corrections"
    )

    private val nullableListOfSearxInfoboxAdapter: JsonAdapter<List<SearxInfobox>?> = moshi.adapter(
        Types.newParameterizedType(List::class.java, SearxInfobox::class.java),
        emptySet(),
        "infoboxes"
    )

    override fun toString(): String = "GeneratedJsonAdapter(SearxResponse)"

    override fun fromJson(reader: JsonReader): SearxResponse {
        var query: String? = null
        var results: List<SearxResult>? = null
        var corrections: List<String>? = null
        var infoboxes: List<SearxInfobox>? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // A repeated key overwrites the earlier value, since each branch simply assigns.
            when (reader.selectName(options)) {
                0 -> query = nullableStringAdapter.fromJson(reader)
                1 -> results = nullableListOfSearxResultAdapter.fromJson(reader)
                2 -> corrections = nullableListOfStringAdapter.fromJson(reader)
                3 -> infoboxes = nullableListOfSearxInfoboxAdapter.fromJson(reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        return SearxResponse(
            query = query,
            results = results,
            corrections = corrections,
            infoboxes = infoboxes
        )
    }

    /**
     * A null response is rejected rather than written as JSON null; callers that want null output
     * need the nullSafe wrapper.
     */
    override fun toJson(writer: JsonWriter, value: SearxResponse?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()

        writer.name("query")
        nullableStringAdapter.toJson(writer, value.query)

        writer.name("results")
        nullableListOfSearxResultAdapter.toJson(writer, value.results)

        writer.name("corrections")
        nullableListOfStringAdapter.toJson(writer, value.corrections)

        writer.name("infoboxes")
        nullableListOfSearxInfoboxAdapter.toJson(writer, value.infoboxes)

        writer.endObject()
    }
}
