package com.example.ui.components

import kotlin.jvm.internal.Lambda

/** Maps a list index to the content type of the item at that index. */
class ItemsContentTypeLambda(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * Out-of-range indexes throw; a null content type passes through unchanged.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
