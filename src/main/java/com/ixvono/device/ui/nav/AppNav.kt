/*
 * Builds the app's root UI from the login flag of the application's user repository. While logged
 * out it shows a login screen, or the legal document, with no navigation graph at all. Once logged
 * in it shows a scaffold with a three-tab bottom bar over one NavHost that maps every route string
 * to its screen. The selected tab follows the current back stack entry, and a tab tap rebuilds the
 * stack on its bottom destination, saving and restoring state. A notification deep link jumps to
 * the agents tab after login, and RouteContents holds reusable content lambdas that the graph
 * passes to composable().
 */
package com.ixvono.device.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Textsms
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Textsms
import androidx.compose.material.icons.outlined.VpnKey
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.ixvono.device.IxvonoApp
import com.ixvono.device.ui.pages.agents.AgentStoreScreen
import com.ixvono.device.ui.pages.auth.LoginScreen
import com.ixvono.device.ui.pages.content.CategoryDetailScreen
import com.ixvono.device.ui.pages.content.FileManagerScreen
import com.ixvono.device.ui.pages.content.PowerDiagnosticsScreen
import com.ixvono.device.ui.pages.content.TranscriptDetailScreen
import com.ixvono.device.ui.pages.conversation.ConversationScreen
import com.ixvono.device.ui.pages.datacenter.DataCenterScreen
import com.ixvono.device.ui.pages.membership.MembershipScreen
import com.ixvono.device.ui.pages.orders.IncrementCheckoutScreen
import com.ixvono.device.ui.pages.orders.OrderDetailScreen
import com.ixvono.device.ui.pages.social.PersonFormScreen
import com.ixvono.device.ui.pages.social.RelationScreen
import com.ixvono.device.ui.pages.system.LegalDocScreen
import com.ixvono.device.ui.pages.system.SystemSettingsScreen
import com.ixvono.device.ui.pages.tools.MinutesScreen
import com.ixvono.device.ui.pages.tools.ReviewScreen
import com.ixvono.device.ui.pages.tools.TodoScreen

/** 底部 Tab 选中色与未选中灰色 */
private val TabAccent = Color(0xFF059669)
/**
 * Grey for unselected tab icons and labels, while TabAccent marks the selected tab.
 */
private val TabGray   = Color(0xFF999999)

/**
 * Each route must equal a composable route in the NavHost below, because both the selection check
 * and the tap navigation use it; iconFilled is shown when the tab is selected, iconOutlined
 * otherwise.
 */
private data class TabDef(val route: String, val label: String, val iconFilled: ImageVector, val iconOutlined: ImageVector)

// 底部三个 Tab：对话 / 智能体 / 我
private val tabs = listOf(
    TabDef("conversation", "对话",   Icons.Filled.Textsms,     Icons.Outlined.Textsms),
    TabDef("agents",       "智能体", Icons.Filled.VpnKey,      Icons.Outlined.VpnKey),
    TabDef("me",           "我",     Icons.Filled.Person,      Icons.Outlined.Person),
)

/**
 * deepLinkAgentCode is null for a normal launch; when it is set, it triggers the jump to the
 * agents tab and is also handed to AgentStoreScreen each time that route composes.
 */
@Composable
fun AppNav(deepLinkAgentCode: String? = null) {
    val ctx = LocalContext.current
    // This cast throws if the application class is not IxvonoApp.
    val app = ctx.applicationContext as IxvonoApp
    // With initial = false, the first frames take the logged-out branch until the repository's
    // flow emits its first value.
    val loggedIn by app.userRepo.isLoggedIn.collectAsState(initial = false)
    // The controller is remembered even while the logged-out branch returns early, so a graph set
    // up during an earlier login survives a logout.
    val nav = rememberNavController()
    // Reading the entry's state value here recomposes AppNav on every navigation, which keeps the
    // bar's selected tab in step with the stack.
    val backStack = nav.currentBackStackEntryAsState().value
    val currentDestination = backStack?.destination

    // 未登录时没有 NavHost，协议页在此分支内直接显示，返回键回到登录页。
    var showAgreement by rememberSaveable { mutableStateOf(false) }
    // This is checked before the plain logged-out test so the agreement page wins; once loggedIn
    // turns true, both branches are skipped whatever showAgreement holds.
    if (!loggedIn && showAgreement) {
        // The handler is registered only while this branch composes, so back closes the agreement
        // page instead of reaching any other back handling.
        BackHandler { showAgreement = false }
        LegalDocScreen()
        return
    }
    if (!loggedIn) {
        // When there is no back stack entry, onLoginSuccess does nothing here, so leaving this
        // screen depends on isLoggedIn turning true.
        LoginScreen(
            onLoginSuccess = {
                if (nav.currentBackStackEntry != null) nav.navigate("conversation") {
                    popUpTo(0) { inclusive = true }
                }
            },
            onAgreementClick = { showAgreement = true }
        )
        // NavHost is never composed while logged out, so the navigation graph exists in this
        // branch only from an earlier login; without it the NavHost opens at conversation itself.
        return
    }

    // 通知点击深链：登录后跳到智能体 tab，deepLinkAgentCode 透传给 agentsScreen。
    // 放在登录分支之后，等 NavHost 参与组合后再 navigate。
    LaunchedEffect(loggedIn, deepLinkAgentCode) {
        // The effect is keyed on both values, so the jump runs again after each login and whenever
        // a new code arrives; popping the start destination inclusive turns [conversation] into
        // [agents].
        if (deepLinkAgentCode != null) {
            nav.navigate("agents") {
                popUpTo(nav.graph.findStartDestination().id) { inclusive = true }
                launchSingleTop = true
            }
        }
    }

    // Scaffold's content padding goes to the NavHost so pages are laid out clear of the 56 dp
    // bottom bar.
    Scaffold(
        bottomBar = {
            NavigationBar(
                modifier = Modifier.height(56.dp),
                // 底部栏底色
                containerColor = Color(0xFFF7F7F7),
                tonalElevation = 0.dp,
            ) {
                // On a non-tab route such as orders, no destination in the hierarchy carries a tab
                // route, so no tab is highlighted.
                tabs.forEach { tab ->
                    val selected = currentDestination?.hierarchy?.any { it.route == tab.route } == true
                    // Example tap: with the stack [conversation, orders], tapping 我 pops orders
                    // with its state saved and pushes me, giving [conversation, me]; tapping 对话
                    // then pops me, and launchSingleTop keeps the existing conversation entry
                    // instead of adding a second one.
                    NavigationBarItem(
                        modifier = Modifier.semantics { testTag = "tab_${tab.label}" },
                        selected = selected,
                        onClick = {
                            // 智能体 tab 不恢复状态，其他 tab 保留 restoreState
                            val useRestoreState = tab.route != "agents"
                            nav.navigate(tab.route) {
                                // Popping to the bottom destination (the start one, or agents once the
                                // deep link has popped the start) keeps at most one tab above it, and
                                // saveState keeps the popped tab's stack for later restoring.
                                popUpTo(nav.currentBackStack.value.first { it.destination !is NavGraph }.destination.id) {
                                    saveState = true
                                }
                                launchSingleTop = true
                                if (useRestoreState) restoreState = true
                            }
                        },
                        icon = {
                            Icon(
                                imageVector = if (selected) tab.iconFilled else tab.iconOutlined,
                                contentDescription = tab.label,
                                modifier = Modifier.size(20.dp),
                            )
                        },
                        label = {
                            Text(
                                tab.label,
                                fontSize = 10.sp,
                                lineHeight = 12.sp,
                                maxLines = 1,
                            )
                        },
                        alwaysShowLabel = true,
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = TabAccent,
                            selectedTextColor = TabAccent,
                            indicatorColor = Color.Transparent,
                            unselectedIconColor = TabGray,
                            unselectedTextColor = TabGray,
                        ),
                    )
                }
            }
        }
    ) { padding ->
        NavHost(
            navController = nav,
            startDestination = "conversation",
            modifier = Modifier.padding(padding),
        ) {
            // These route strings are what tabs, navigateTo and the screens' onNavigate callbacks
            // pass; each placeholder in braces is filled from the matching path segment.
            composable("conversation", content = RouteContents.conversationContent)
            // deepLinkAgentCode is captured from AppNav's parameter, so reaching agents through a
            // tab tap also passes it while it is non-null.
            composable("agents") { AgentStoreScreen(initialAgentCode = deepLinkAgentCode) }
            // SettingsRoute is called with the controller, and the value it returns is invoked
            // with this AnimatedContentScope and the entry; device_manager, orders and checkout
            // follow the same pattern.
            composable("me") { SettingsRoute(nav)(this, it) }
            composable("device_manager") { DeviceManagerRoute(nav)(this, it) }
            // nav::navigate hands the screen a plain navigate(route) with no single-top or pop
            // options, so each call pushes a new entry.
            composable("data_center") { DataCenterScreen(onNavigate = nav::navigate) }
            composable("membership")    { MembershipScreen(onNavigate = nav::navigate) }
            composable("orders")        { OrdersRoute(nav)(this, it) }
            composable(
                route = "order_detail/{orderId}",
                arguments = listOf(navArgument("orderId") { type = NavType.StringType }),
                content = RouteContents.orderDetailContent,
            )
            composable(
                route = "checkout/{modelCode}/{hostCode}",
                arguments = listOf(
                    navArgument("modelCode") { type = NavType.StringType },
                    navArgument("hostCode") { type = NavType.StringType },
                ),
            ) { CheckoutRoute(nav)(this, it) }
            // maxMonths travels as a string and is parsed here: increment_checkout/P/12 gives 12,
            // a non-numeric segment such as x gives 1, and a missing productCode becomes an empty
            // string.
            composable(
                route = "increment_checkout/{productCode}/{maxMonths}",
                arguments = listOf(
                    navArgument("productCode") { type = NavType.StringType },
                    navArgument("maxMonths") { type = NavType.StringType },
                ),
            ) { entry ->
                IncrementCheckoutScreen(
                    productCode = entry.arguments?.getString("productCode") ?: "",
                    maxMonths = entry.arguments?.getString("maxMonths")?.toIntOrNull() ?: 1,
                    onOrderCreated = { orderId -> nav.navigate("order_detail/$orderId") },
                )
            }
            // 备忘录 / 会议纪要 / 文件摘要 工具页
            composable("tools/todo", content = RouteContents.todoContent)
            composable("tools/minutes", content = RouteContents.minutesContent)
            composable("tools/review", content = RouteContents.reviewContent)
            composable("file_manager") { FileManagerScreen(onNavigate = nav::navigate) }
            // 录音转录页，fileName 为路由参数
            composable(
                route = "transcript/{fileName}",
                arguments = listOf(navArgument("fileName") { type = NavType.StringType }),
                content = RouteContents.transcriptContent,
            )
            composable("power_diagnostics", content = RouteContents.powerDiagnosticsContent)
            // A missing category argument falls back to 录音, the same default that categoryContent
            // uses.
            composable(
                route = "category/{category}",
                arguments = listOf(navArgument("category") { type = NavType.StringType }),
            ) { entry -> CategoryDetailScreen(entry.arguments?.getString("category") ?: "录音", onNavigate = nav::navigate) }
            // 人物关系屏及新增 / 编辑人物表单
            composable("relation") { RelationScreen(onNavigate = nav::navigate) }
            // Without a personId the form opens with personId = null; the route with an id below
            // passes that id, and both return by popping themselves off the stack.
            composable("person_form") { PersonFormScreen(personId = null, onDone = { nav.popBackStack() }) }
            composable(
                route = "person_form/{personId}",
                arguments = listOf(navArgument("personId") { type = NavType.StringType }),
            ) { entry ->
                PersonFormScreen(personId = entry.arguments?.getString("personId"), onDone = { nav.popBackStack() })
            }
            // 我 page logged out ("点击登录"): the login screen inside the graph, back to where it came from.
            composable(Routes.LOGIN) { LoginScreen(onLoginSuccess = { nav.popBackStack() }, onAgreementClick = { nav.navigate("legal_doc") }) }
            composable("system_settings") { SystemSettingsScreen() }
            // This route is reached from the in-graph login's agreement link, so unlike the
            // logged-out agreement page it is an ordinary back stack entry.
            composable("legal_doc", content = RouteContents.legalDocContent)
        }
    }
}

/**
 * Pushes route unless it is already on top, in which case the existing entry is reused; nothing is
 * popped, so repeated calls to different routes keep growing the stack.
 */
fun NavHostController.navigateTo(route: String) {
    navigate(route) { launchSingleTop = true }
}

/**
 * Holds content lambdas typed exactly as composable() expects, so the NavHost can pass them as
 * values instead of writing inline blocks.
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
     * A missing orderId reaches OrderDetailScreen as an empty string rather than null.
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
     * fileName comes from the transcript/{fileName} segment; when it is absent, the screen gets an
     * empty string.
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
     * Falls back to 录音 when the category argument is absent, matching the inline category route in
     * AppNav.
     */
    val categoryContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { backStackEntry ->
            val cat: String? = backStackEntry.arguments?.getString("category")
            CategoryDetailScreen(cat ?: "录音")
        }

    /**
     * This is the same LegalDocScreen that the logged-out branch shows directly, here wrapped for
     * the legal_doc route.
     */
    val legalDocContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        {
            LegalDocScreen()
        }
}
