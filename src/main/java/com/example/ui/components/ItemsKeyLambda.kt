package com.example.ui.components

import kotlin.jvm.internal.Lambda

/** Maps a list index to the key of the item at that index. */
class ItemsKeyLambda(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * Throws IndexOutOfBoundsException unless index is within 0 until items.size.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
