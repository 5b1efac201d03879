package com.example.ui.components

import kotlin.jvm.internal.Lambda

/** Default per-item lambda for lazy list items: yields null for every item. */
object ItemsDefaultKey : Lambda<Any?>(1), Function1<Any?, Any?> {
    /**
     * Ignores its argument; every input, null included, yields null.
     */
    override fun invoke(it: Any?): Any? = null
}
