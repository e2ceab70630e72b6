/*
 * Wraps the device manager screen as a navigation destination.
 */
package com.ixvono.device.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ixvono.device.ui.pages.devicemanager.DeviceManagerScreen

internal class DeviceManagerRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The controller's navigate function is passed directly, so any route string the screen
        // emits is navigated to unchanged. The scope and entry are not read.
        DeviceManagerScreen(
            onNavigate = nav::navigate,
        )
    }
}
