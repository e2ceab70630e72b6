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
internal object RouteContents {
    val conversationContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        {
            ConversationScreen()
        }

    val dataCenterContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        {
            DataCenterScreen()
        }

    val membershipContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        {
            MembershipScreen()
        }

    /**
     * A missing "orderId" argument reaches OrderDetailScreen as an empty string, never null. The
     * key must match the argument name the route declares.
     */
    val orderDetailContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { backStackEntry ->
            val orderId: String? = backStackEntry.arguments?.getString("orderId")
            OrderDetailScreen(orderId ?: "")
        }

    val todoContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        {
            TodoScreen()
        }

    val minutesContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        {
            MinutesScreen()
        }

    val reviewContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        {
            ReviewScreen()
        }

    val fileManagerContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        {
            FileManagerScreen()
        }

    /**
     * A missing "fileName" argument likewise becomes an empty string.
     */
    val transcriptContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { backStackEntry ->
            val fileName: String? = backStackEntry.arguments?.getString("fileName")
            TranscriptDetailScreen(fileName ?: "")
        }

    val powerDiagnosticsContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        {
            PowerDiagnosticsScreen()
        }

    /**
     * A missing "category" argument falls back to the fixed category "录音" rather than an empty
     * string, so CategoryDetailScreen always receives a category name.
     */
    val categoryContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { backStackEntry ->
            val cat: String? = backStackEntry.arguments?.getString("category")
            CategoryDetailScreen(cat ?: "录音")
        }

    val legalDocContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        {
            LegalDocScreen()
        }
}
