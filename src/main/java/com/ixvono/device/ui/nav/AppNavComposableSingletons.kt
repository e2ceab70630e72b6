package com.ixvono.device.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.ixvono.device.ui.pages.content.CategoryDetailScreen
import com.ixvono.device.ui.pages.content.FileManagerScreen
import com.ixvono.device.ui.pages.content.PowerDiagnosticsScreen
import com.ixvono.device.ui.pages.content.TranscriptDetailScreen
import com.ixvono.device.ui.pages.conversation.ConversationScreen
import com.ixvono.device.ui.pages.datacenter.DataCenterScreen
import com.ixvono.device.ui.pages.membership.MembershipScreen
import com.ixvono.device.ui.pages.orders.OrderDetailScreen
import com.ixvono.device.ui.pages.system.LegalDocScreen
import com.ixvono.device.ui.pages.tools.MinutesScreen
import com.ixvono.device.ui.pages.tools.ReviewScreen
import com.ixvono.device.ui.pages.tools.TodoScreen

/**
 * Each value is the content block for one destination. Blocks that ignore the back stack entry
 * render their screen with no arguments.
 */
internal object AppNavComposableSingletons {
    val lambda1: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        {
            ConversationScreen()
        }

    val lambda2: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        {
            DataCenterScreen()
        }

    val lambda3: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        {
            MembershipScreen()
        }

    /**
     * A missing "orderId" argument reaches OrderDetailScreen as an empty string, never null. The
     * key must match the argument name the route declares.
     */
    val lambda4: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { backStackEntry ->
            val orderId: kotlin.String? = backStackEntry.arguments?.getString("orderId")
            OrderDetailScreen(orderId ?: "")
        }

    val lambda5: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        {
            TodoScreen()
        }

    val lambda6: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        {
            MinutesScreen()
        }

    val lambda7: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        {
            ReviewScreen()
        }

    val lambda8: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        {
            FileManagerScreen()
        }

    /**
     * A missing "fileName" argument likewise becomes an empty string.
     */
    val lambda9: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { backStackEntry ->
            val fileName: kotlin.String? = backStackEntry.arguments?.getString("fileName")
            TranscriptDetailScreen(fileName ?: "")
        }

    val lambda10: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        {
            PowerDiagnosticsScreen()
        }

    /**
     * A missing "category" argument falls back to the fixed category "录音" rather than an empty
     * string, so CategoryDetailScreen always receives a category name.
     */
    val lambda11: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { backStackEntry ->
            val cat: kotlin.String? = backStackEntry.arguments?.getString("category")
            CategoryDetailScreen(cat ?: "录音")
        }

    val lambda12: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        {
            LegalDocScreen()
        }
}
