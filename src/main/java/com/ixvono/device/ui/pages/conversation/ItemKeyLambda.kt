package com.ixvono.device.ui.pages.conversation

class ItemKeyLambda(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : Function1<Int, Any?> {
    /**
     * Index must lie within items; otherwise the list lookup throws.
     */
    override fun invoke(index: Int) = key(items[index])
}
