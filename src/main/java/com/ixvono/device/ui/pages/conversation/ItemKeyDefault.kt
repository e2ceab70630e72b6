package com.ixvono.device.ui.pages.conversation

// Default per-item content type: none
object ItemKeyDefault : Function1<Any?, Nothing?> {
    /**
     * Always returns null, whatever the item, including a null item.
     */
    override fun invoke(item: Any?) = null
}
