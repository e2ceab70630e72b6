package com.ixvono.device.ui.pages.conversation

class ItemContentTypeLambda(
    private val contentType: (Any) -> Any,
    private val items: List<Any>
) : Function1<Int, Any?> {
    /**
     * Index must lie within items; otherwise the list lookup throws.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
