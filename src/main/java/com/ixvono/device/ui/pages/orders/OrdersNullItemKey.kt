package com.ixvono.device.ui.pages.orders

/**
 * The argument is ignored, so every item gets the same null key.
 */
val NullItemKey: (Any?) -> Any? = { null }
