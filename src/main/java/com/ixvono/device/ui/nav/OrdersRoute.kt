/*
 * Exposes the orders screen as a destination whose route requests go straight to the navigation
 * controller.
 */
package com.ixvono.device.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ixvono.device.ui.pages.orders.OrdersScreen

/** 订单路由的 composable 包装。 */
internal class OrdersRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The screen takes no arguments, so the scope and back stack entry are not read.
        OrdersScreen(onNavigate = nav::navigate)
    }
}
