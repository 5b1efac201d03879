package com.example.ui.components

import com.example.data.model.SearchInstance

/** Click handler that selects the given instance. */
private class SelectInstanceClick(
    private val onSelectInstance: (SearchInstance) -> Unit,
    private val itemInstance: SearchInstance
) : Function0<Unit> {
    /**
     * Captures the instance at construction, so the click itself needs no argument.
     */
    override fun invoke() { onSelectInstance(itemInstance) }
}
