package com.example.ui.components

import com.example.data.model.SearchInstance

/** Click handler that starts a latency test for the given instance. */
private class TestLatencyClick(
    private val onTestLatency: (SearchInstance) -> Unit,
    private val itemInstance: SearchInstance
) : Function0<Unit> {
    /**
     * Captures the instance at construction, so each click tests that same instance.
     */
    override fun invoke() { onTestLatency(itemInstance) }
}
