/*
 * Holds one search endpoint; isWorking and latencyMs stay null until assigned.
 */
package com.example.data.model

data class SearchInstance(
    val name: String,
    val baseUrl: String,
    val isPrimary: Boolean = false,
    var isWorking: Boolean? = null,
    var latencyMs: Long? = null
)
