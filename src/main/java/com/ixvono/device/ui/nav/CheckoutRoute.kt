/*
 * Wraps the checkout screen as a navigation destination. It reads two string arguments from the
 * back stack entry and passes them to CheckoutScreen. The screen's order callback becomes a route
 * to that order's detail page.
 */
package com.ixvono.device.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ixvono.device.ui.pages.orders.CheckoutScreen

internal class CheckoutRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing bundle or missing key both become an empty string, so the screen always
        // receives non-null codes.
        val modelCode = entry.arguments?.getString("modelCode") ?: ""
        val hostCode = entry.arguments?.getString("hostCode") ?: ""
        CheckoutScreen(
            modelCode = modelCode,
            hostCode = hostCode,
            onNavigate = { orderId -> nav.navigate("order_detail/$orderId") },
        )
    }
}
