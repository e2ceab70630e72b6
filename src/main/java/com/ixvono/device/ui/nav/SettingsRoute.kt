/*
 * Wraps the settings screen as a destination and maps its two callbacks onto routes. Plain route
 * names go to the controller, with special back stack handling for "agents". Two named routes get
 * their arguments appended as path segments.
 */
package com.ixvono.device.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import com.ixvono.device.ui.pages.settings.SettingsScreen

/**
 * 设置路由的 composable 包装。
 */
internal class SettingsRoute(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        SettingsScreen(
            onNavigate = { route ->
                if (route == "agents") {
                    // 回退到起始目的地并保存/恢复状态，避免重复入栈
                    nav.navigate("agents") {
                        // Pops everything above the start destination and saves the popped
                        // entries' state, so a later navigation with restoreState can bring that
                        // state back.
                        popUpTo(nav.graph.findStartDestination().id) { saveState = true }
                        // Prevents a second "agents" entry from being stacked when it is already
                        // on top.
                        launchSingleTop = true
                        restoreState = true
                    }
                } else {
                    nav.navigate(route)
                }
            },
            onNavigateWithArgs = { route, firstArg, secondArg ->
                if (route == "checkout") {
                    // For example, firstArg "A1" and secondArg "H2" navigate to "checkout/A1/H2".
                    nav.navigate("checkout/$firstArg/$secondArg")
                } else if (route == "increment_checkout") {
                    nav.navigate("increment_checkout/$firstArg/$secondArg")
                } else {
                    // Any other route ignores both arguments and navigates by name alone.
                    nav.navigate(route)
                }
            },
        )
    }
}
