/*
 * Holds the route strings for the app's navigation destinations, grouped as main tabs, detail or
 * form pages, and tool pages.
 */
package com.ixvono.device.ui.nav

/**
 * 路由常量
 */
object Routes {
    const val LOGIN = "login"
    const val CONVERSATION = "conversation"
    const val RELATION = "relation"
    const val DATA_CENTER = "data_center"
    const val AGENTS = "agents"
    const val ME = "me"

    const val ORDERS = "orders"
    /**
     * Brace segments such as {orderId} are path arguments in the route pattern and must be filled
     * with real values before navigating.
     */
    const val ORDER_DETAIL = "order_detail/{orderId}"
    const val CHECKOUT = "checkout/{modelCode}/{hostCode}"
    const val INCREMENT_CHECKOUT = "increment_checkout/{productCode}/{maxMonths}"
    const val PERSON_FORM = "person_form"
    /**
     * Shares the person_form prefix with the bare route, which carries no personId.
     */
    const val PERSON_FORM_WITH_ID = "person_form/{personId}"
    const val FILE_MANAGER = "file_manager"
    const val TRANSCRIPT_DETAIL = "transcript/{fileName}"
    const val DEVICE_MANAGER = "device_manager"
    const val SYSTEM_SETTINGS = "system_settings"
    const val POWER_DIAGNOSTICS = "power_diagnostics"
    const val LEGAL_DOC = "legal_doc"
    const val CATEGORY_DETAIL = "category/{category}"

    // Tools
    const val MINUTES = "tools/minutes"
    /**
     * Tool routes share the tools/ prefix, while MEMBERSHIP does not.
     */
    const val TODO = "tools/todo"
    const val REVIEW = "tools/review"
    const val MEMBERSHIP = "membership"
}
