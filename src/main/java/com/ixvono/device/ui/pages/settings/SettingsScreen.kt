/*
 * Renders the settings/profile page from SettingsViewModel's uiState flow. It refreshes the view
 * model once, then stacks a gradient user header, a collapsible membership section, a navigation
 * list and, for signed-in users, a logout button in one scrolling column. User actions go one of
 * two ways: calls into the view model (refresh, logout, updateUsername, toggleTier,
 * selectModelPlan, selectHost, onRenew, onUpgrade), or route strings handed to onNavigate or
 * onNavigateWithArgs. Locally the composables hold only dialog visibility and text-field state;
 * which tier is open and which plans are selected both live in UiState. Checkout routes carry
 * either the two selected plan codes or a product code plus a month count derived from
 * memberRemainingDays.
 */
package com.ixvono.device.ui.pages.settings

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixvono.device.ui.pages.orders.PERIODS
import kotlin.text.take

/**
 * Settings / Mine 个人主页。
 *
 *   - UserInfoCard:渐变头卡·头像首字 + 用户名 + 手机号 + 未登录「点击登录」+ 已登录「离线」徽章
 *                   + 会员等级金色徽章 + 「续费」+ 「升级」 按钮
 *   - MembershipSection:三档折叠（基础/高级/增量扩容） + 订单列表入口
 *   - 导航列表:数据中心 / 设备管理 / 社会关系 / 功耗诊断 / 系统设置
 *   - 退出登录按钮（仅已登录）
 */

private val BrandDark = Color(0xFF0F2B46)
/**
 * Palette shared by the composables below; BrandPrimary also fills the selected plan indicator and
 * the checkout button.
 */
private val BrandPrimary = Color(0xFF0D4A5A)
private val BrandBlue = Color(0xFF1976D2)
private val GoldBadge = Color(0xFFFFB300)
private val GoldText = Color(0xFF5A3700)
private val PriceRed = Color(0xFFE53935)
private val GreenSuccess = Color(0xFF34A853)
private val BgGray = Color(0xFFF2F4F7)

/**
 * viewModel() resolves the view model from the nearest ViewModelStoreOwner. Both navigation
 * callbacks default to doing nothing, so routes only go anywhere when the host supplies handlers.
 */
@Composable
fun SettingsScreen(
    model: SettingsViewModel = viewModel(),
    onNavigate: (String) -> Unit = {},
    onNavigateWithArgs: (route: String, firstArg: String, secondArg: String) -> Unit = { _, _, _ -> },
) {
    // Every emission of uiState recomposes the page; all branches below read this single snapshot.
    val ui by model.uiState.collectAsState()
    // Keyed on Unit, so refresh runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { model.refresh() }
    // Held with remember, so the dialog flag survives recomposition but resets if the composable
    // leaves composition.
    var logoutConfirm by remember { mutableStateOf(false) }
    if (logoutConfirm) {
        // Confirm clears the flag before calling logout, so the dialog closes whatever logout does
        // afterwards.
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { logoutConfirm = false },
            confirmButton = { androidx.compose.material3.TextButton(onClick = { logoutConfirm = false; model.logout() }) { Text("退出") } },
            dismissButton = { androidx.compose.material3.TextButton(onClick = { logoutConfirm = false }) { Text("取消") } },
            title = { Text("退出登录") },
            text = { Text("确认退出当前账号吗？") },
        )
    }

    // The whole page scrolls as one column, and children appear in the order they are declared.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BgGray)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 渐变头卡
        UserInfoCard(ui, model, onNavigate)

        // 会员服务
        MembershipSection(ui, model, onNavigate, onNavigateWithArgs)

        // 导航列表
        Spacer(Modifier.height(8.dp))
        // These route names are passed verbatim to onNavigate; the host's navigation graph has to
        // recognise the same strings.
        SectionCard {
            NavCell("数据中心") { onNavigate("data_center") }
            NavCell("设备管理") { onNavigate("device_manager") }
            NavCell("社会关系") { onNavigate("relation") }
            NavCell("功耗诊断") { onNavigate("power_diagnostics") }
            NavCell("系统设置") { onNavigate("system_settings") }
        }

        // 退出登录（仅已登录时）
        if (ui.isLoggedIn) {
            // Spacers before and after keep the button off the navigation card and off the bottom
            // edge of the scrolled content.
            Spacer(Modifier.height(16.dp))
            // Tapping only raises the confirmation dialog above; logout itself runs from the
            // dialog. The border gradient uses the same colour twice, giving a solid red outline.
            OutlinedButton(
                onClick = { logoutConfirm = true },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp).height(42.dp),
                shape = RoundedCornerShape(21.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = PriceRed),
                border = ButtonDefaults.outlinedButtonBorder.copy(brush = Brush.horizontalGradient(listOf(PriceRed, PriceRed))),
            ) { Text("退出登录", fontSize = 14.sp) }
            // Bottom spacing inside the logged-in branch, so logged-out pages end directly after
            // the navigation card.
            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * Draws the header card and owns the username edit dialog; the card opens login when signed out,
 * and the name text opens the editor when signed in.
 */
@Composable
private fun UserInfoCard(
    state: SettingsViewModel.UiState,
    model: SettingsViewModel,
    onNavigate: (String) -> Unit,
) {
    // Local flag for the username dialog; set only by tapping the displayed name.
    var editUsernameOpen by remember { mutableStateOf(false) }
    // The dialog needs both the flag and a logged-in state, so it disappears whenever isLoggedIn
    // turns false.
    if (editUsernameOpen && state.isLoggedIn) {
        // Remembered inside the if-block, so newName is reseeded from the current username each
        // time the dialog opens and is discarded when it closes.
        var newName by remember { mutableStateOf(state.username) }
        var errMsg by remember { mutableStateOf("") }
        // Save hands newName to updateUsername with a callback. Success closes the dialog; failure
        // shows the returned message, or a fixed fallback when the message is null. The dialog
        // stays open until then.
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { editUsernameOpen = false },
            confirmButton = {
                androidx.compose.material3.TextButton(onClick = {
                    model.updateUsername(newName) { ok, msg ->
                        if (ok) { editUsernameOpen = false } else errMsg = msg ?: "修改失败"
                    }
                }) { Text("保存") }
            },
            dismissButton = {
                androidx.compose.material3.TextButton(onClick = { editUsernameOpen = false }) { Text("取消") }
            },
            title = { Text("编辑用户名") },
            text = {
                Column {
                    // The hint lists several rules, but the field below only enforces length and
                    // lower case; the remaining checks are left to updateUsername.
                    Text(
                        "用户名必须以小写字母开头，仅包含小写字母和数字，长度不超过8个字符",
                        color = Color.Gray, fontSize = 12.sp,
                    )
                    // Separates the rule hint from the input field.
                    Spacer(Modifier.height(8.dp))
                    // Each edit is cut to 8 characters, then lower-cased, and clears the error.
                    // For example, typing "AbcDefGhij" yields "abcdefgh".
                    androidx.compose.material3.OutlinedTextField(
                        value = newName,
                        onValueChange = { newName = it.take(8).lowercase(); errMsg = "" },
                        label = { Text("用户名") },
                        isError = errMsg.isNotEmpty(),
                        singleLine = true,
                    )
                    // The error line exists only while errMsg is non-empty, and any keystroke
                    // removes it again.
                    if (errMsg.isNotEmpty()) {
                        Text(errMsg, color = PriceRed, fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp))
                    }
                }
            },
        )
    }
    // The card itself is transparent with no elevation; the gradient Box inside paints the visible
    // surface with the same 12dp corner shape so the edges match.
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.Transparent),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
    ) {
        // The clickable stays attached in both states but only navigates to "login" when signed
        // out.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    Brush.linearGradient(listOf(BrandDark, BrandPrimary, BrandBlue)),
                    RoundedCornerShape(12.dp),
                )
                .clickable { if (!state.isLoggedIn) onNavigate("login") }
                .padding(horizontal = 12.dp, vertical = 10.dp),
        ) {
            // Avatar circle on the left, with a weighted text column taking the remaining width.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier.size(48.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.25f)),
                    contentAlignment = Alignment.Center,
                ) {
                    // Avatar glyph: the first character of nickname when signed in, a fixed
                    // character if nickname is empty, and "?" when signed out.
                    Text(
                        text = if (state.isLoggedIn) state.nickname.take(1).ifEmpty { "泊" } else "?",
                        color = Color.White,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // Gap between avatar and text column.
                Spacer(Modifier.width(10.dp))
                // The weight lets this column fill whatever space the avatar leaves.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Name fallback chain when signed in: username, then nickname, then a
                        // fixed default; signed out shows a fixed title. Only the signed-in name
                        // is tappable.
                        Text(
                            text = if (state.isLoggedIn) state.username.ifEmpty { state.nickname.ifEmpty { "泊聆用户" } } else "泊聆",
                            color = Color.White,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = if (state.isLoggedIn) Modifier.clickable { editUsernameOpen = true } else Modifier,
                        )
                        // Spacing between name and phone or login prompt.
                        Spacer(Modifier.width(8.dp))
                        // maskedPhone is supplied ready-formatted by UiState; signed-out users see
                        // the login prompt here instead.
                        Text(
                            text = if (state.isLoggedIn) state.maskedPhone else "点击登录",
                            color = Color.White.copy(alpha = 0.85f),
                            fontSize = 14.sp,
                        )
                        // Points appear only when signed in.
                        if (state.isLoggedIn) {
                            Spacer(Modifier.width(8.dp))
                            // A missing user object shows 0 points.
                            Text("积分 ${state.user?.points ?: 0}", color = Color.White.copy(alpha = 0.85f), fontSize = 14.sp)
                        }
                    }
                    // The badge row is only composed for signed-in users.
                    if (state.isLoggedIn) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Offline wins: the row then shows only the offline badge. When online
                            // with a non-empty membershipTier, it shows the tier label, renew, and
                            // upgrade for non-Pro users. Online with an empty tier shows nothing.
                            if (!state.isOnline) {
                                Surface(
                                    shape = RoundedCornerShape(10.dp),
                                    color = Color.White.copy(alpha = 0.25f),
                                ) { Text("离线", color = Color.White, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)) }
                            } else if (state.membershipTier.isNotEmpty()) {
                                // Gold badge wrapping UserInfoTierLabel.
                                Surface(
                                    shape = RoundedCornerShape(10.dp),
                                    color = GoldBadge,
                                ) { UserInfoTierLabel(state) }
                                // Spacing between badge and renew chip.
                                Spacer(Modifier.width(6.dp))
                                // Renew is delegated entirely to model.onRenew; this screen does
                                // not navigate for it.
                                Surface(
                                    modifier = Modifier.clickable { model.onRenew() },
                                    shape = RoundedCornerShape(12.dp),
                                    color = Color.White.copy(alpha = 0.2f),
                                ) { Text("续费", color = Color.White, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)) }
                                // Upgrade is offered only while the user is not Pro.
                                if (!state.isPro) {
                                    // Spacing before upgrade chip.
                                    Spacer(Modifier.width(6.dp))
                                    // Upgrade tap goes to model.onUpgrade.
                                    Surface(
                                        modifier = Modifier.clickable { model.onUpgrade() },
                                        shape = RoundedCornerShape(12.dp),
                                        color = Color.White,
                                    ) {
                                        // White chip with gold text to separate it from the
                                        // translucent renew chip.
                                        Text(
                                            "升级",
                                            color = GoldText,
                                            fontSize = 11.sp,
                                            fontWeight = FontWeight.SemiBold,
                                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Three collapsible tiers keyed "basic", "pro" and "expand". Each is open when state.openTier
 * equals its key, and its header sends the same key to toggleTier, so at most one tier matches at
 * a time. An orders entry follows.
 */
@Composable
private fun MembershipSection(
    state: SettingsViewModel.UiState,
    model: SettingsViewModel,
    onNavigate: (String) -> Unit,
    onNavigateWithArgs: (route: String, firstArg: String, secondArg: String) -> Unit,
) {
    // Spacing above the membership card.
    Spacer(Modifier.height(8.dp))
    // The section title and all tier blocks share one card.
    SectionCard {
        // Grey caption for the membership section.
        Text("会员服务", color = Color.Gray, fontSize = 13.sp, modifier = Modifier.padding(bottom = 6.dp))

        // 基础会员（折叠）
        TierBlock(
            title = "基础会员",
            isOpen = state.openTier == "basic",
            onToggle = { model.toggleTier("basic") },
        ) {
            // The basic tier shows a single fixed row whose status comes from basicActivated and
            // basicFreeSub.
            FreeBasicPlanRow(state)
        }
        // Pro tier: two hint lines followed by the plan selector, which receives the view model.
        TierBlock(
            title = "高级会员",
            isOpen = state.openTier == "pro",
            onToggle = { model.toggleTier("pro") },
        ) {
            // Static explanatory line for the pro bundle.
            ProBundleHint()
            // Renders nothing when PERIODS has no discounted entry.
            PeriodDiscountHint()
            // The model is passed here because the pro branch of PlanList draws nothing without
            // it.
            PlanList(
                group = "pro", state = state, onNavigateWithArgs = onNavigateWithArgs, model = model,
            )
        }
        // The expand tier lists model increments and cloud disks.
        TierBlock(
            title = "增量扩容",
            isOpen = state.openTier == "expand",
            onToggle = { model.toggleTier("expand") },
        ) {
            // No model is passed; the expand branch only navigates and never calls the view model.
            PlanList(
                group = "expand", state = state, onNavigateWithArgs = onNavigateWithArgs,
            )
        }

        // 订单列表入口
        Row(
            modifier = Modifier.fillMaxWidth().clickable { onNavigate("orders") }.padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Orders entry label; the whole row navigates to "orders".
            Text("我的订单", fontSize = 14.sp, color = Color.DarkGray)
            // Chevron glyph on the right of the orders row.
            Text("›", fontSize = 18.sp, color = Color.LightGray)
        }
    }
}

/**
 * White rounded container used by both cards on this page; content runs in ColumnScope, so callers
 * can use weight and alignment.
 */
@Composable
private fun SectionCard(content: @Composable ColumnScope.() -> Unit) {
    // Flat card with 12dp outer horizontal margin matching the header card.
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
    ) {
        // Inner padding for every section card.
        Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) { content() }
    }
}

/**
 * Full-width tappable row; sub is optional and an empty string hides the second line.
 */
@Composable
private fun NavCell(label: String, sub: String = "", onClick: () -> Unit) {
    // The clickable is applied before the padding, so the tap area includes the vertical padding.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted column pushes the chevron to the far right.
        Column(modifier = Modifier.weight(1f)) {
            // Main label text.
            Text(label, color = Color.DarkGray, fontSize = 14.sp)
            // Secondary line only when sub is non-empty.
            if (sub.isNotEmpty()) Text(sub, color = Color.Gray, fontSize = 11.sp)
        }
        // Trailing chevron.
        Text("›", color = Color.LightGray, fontSize = 18.sp)
    }
}

/**
 * Collapsible block: the header row calls onToggle, and the body is composed only while isOpen, so
 * any state remembered inside a closed body is dropped. A divider follows each block.
 */
@Composable
private fun TierBlock(
    title: String,
    isOpen: Boolean,
    onToggle: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Header and body stacked vertically.
    Column {
        // The whole header row is the toggle target.
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onToggle).padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Tier title.
            Text(title, color = Color.DarkGray, fontSize = 14.sp)
            // The arrow glyph is the same whether the block is open or closed.
            Text(
                "›",
                modifier = Modifier.animateContentSize(),
                color = Color.LightGray,
                fontSize = 18.sp,
            )
        }
        // Body composed only when open, with a little bottom padding before the divider.
        if (isOpen) Column(modifier = Modifier.padding(bottom = 4.dp)) { content() }
    }
    // The divider sits outside the Column, so it shows even when the block is closed.
    HorizontalDivider(color = Color(0xFFF0F0F0))
}


/**
 * Radio-style plan row. Selection is shown as a filled circle with a white dot; a disabled row
 * loses its click handler and dims its text to 0.45 alpha.
 */
@Composable
internal fun PlanSelectRow(
    label: String,
    price: String,
    days: Int,
    quota: String,
    alreadyOwned: Boolean,
    selected: Boolean,
    disabled: Boolean,
    onClick: () -> Unit,
) {
    // Alpha applies to the label, price and period text only, not to the indicator or the owned
    // badge.
    val alpha = if (disabled) 0.45f else 1.0f
    // The click handler is attached only when not disabled.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (!disabled) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Indicator circle: filled with BrandPrimary when selected, transparent otherwise.
        Box(
            modifier = Modifier
                .size(18.dp)
                .clip(CircleShape)
                .then(if (selected) Modifier.background(BrandPrimary) else Modifier.background(Color.Transparent))
                .then(if (!selected) Modifier.background(Color.Transparent) else Modifier),
            contentAlignment = Alignment.Center,
        ) {
            // Extra transparent inner circle when unselected.
            if (!selected) Box(
                modifier = Modifier.size(16.dp).clip(CircleShape).background(Color.Transparent),
            )
            // Second 18dp circle carrying the selection colour and the dot.
            Box(
                modifier = Modifier
                    .size(18.dp)
                    .clip(CircleShape)
                    .background(if (selected) BrandPrimary else Color.Transparent),
                contentAlignment = Alignment.Center,
            ) {
                // Selected shows an 8dp white dot in the centre; unselected shows a transparent
                // 16dp circle.
                if (selected) Box(
                    modifier = Modifier.size(8.dp).clip(CircleShape).background(Color.White),
                ) else Box(
                    modifier = Modifier.size(16.dp).clip(CircleShape).background(Color.Transparent),
                )
            }
        }
        // Gap between indicator and label.
        Spacer(Modifier.width(8.dp))
        // The weighted label pushes the badge and price to the right.
        Text(label, modifier = Modifier.weight(1f), color = Color.DarkGray.copy(alpha = alpha), fontSize = 13.sp)
        // The owned badge shows independently of the selected and disabled flags.
        if (alreadyOwned) {
            // Green pill marking an owned plan.
            Surface(
                modifier = Modifier.padding(end = 6.dp),
                shape = RoundedCornerShape(8.dp),
                color = GreenSuccess,
            ) { Text("已拥有", color = Color.White, fontSize = 9.sp, modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp)) }
        }
        // Price is shown as given, prefixed with the yuan sign.
        Text("¥$price", color = PriceRed.copy(alpha = alpha), fontSize = 13.sp, fontWeight = FontWeight.Medium)
        // Integer years for 365 days or more (730 gives "/2年", 400 gives "/1年"); any 30 to 364
        // days shows "/月", for example 90; under 30, including 0, adds nothing.
        val daysLabel = when {
            days >= 365 -> "/${days / 365}年"
            days >= 30 -> "/月"
            else -> ""
        }
        // Quota is appended after the period: 365 days with quota "5M" gives "/1年/5M", while 0
        // days with the same quota gives "/5M".
        val quotaPrefix = if (quota.isNotEmpty()) "/$quota" else ""
        // Period and quota suffix in one grey text.
        Text("$daysLabel$quotaPrefix", color = Color.Gray.copy(alpha = alpha), fontSize = 11.sp)
    }
}

/** 高级会员 = 大模型套餐 + 智能体云主机（canCheckout 要求两者都选） */
@Composable
private fun ProBundleHint() {
    // Static hint shown above the pro plan lists.
    Text("选择大模型套餐与智能体云主机，组合开通高级会员", color = Color.Gray, fontSize = 11.sp, modifier = Modifier.padding(bottom = 4.dp))
}

/** 多月购买折扣（下单页按 PERIODS 计价） */
@Composable
private fun PeriodDiscountHint() {
    // Keeps only PERIODS entries with rate below 1.0 and turns the rate into a tenths figure with
    // a trailing ".0" removed. For example, 3 months at 0.9 gives "3个月9折", and 0.85 gives "8.5折".
    val zones = PERIODS.filter { it.rate < 1.0 }.joinToString("，") { "${it.months}个月${"%.1f".format(it.rate * 10).removeSuffix(".0")}折" }
    // Nothing is drawn when no period is discounted.
    if (zones.isNotEmpty()) Text("多月购买优惠：$zones", color = PriceRed, fontSize = 11.sp, modifier = Modifier.padding(bottom = 6.dp))
}

/** 高级会员套餐（group="pro"）；增量扩容（group="expand"）：模型增量 + 云盘扩容区块 */
@Composable
private fun ColumnScope.PlanList(
    group: String,
    state: SettingsViewModel.UiState,
    onNavigateWithArgs: (route: String, firstArg: String, secondArg: String) -> Unit,
    model: SettingsViewModel? = null,
) {
    // The pro branch draws the model-plan and host selectors plus the checkout button, then
    // returns; every other group value falls through to the increment and disk lists.
    if (group == "pro") {
        // Without a view model the pro branch draws nothing at all.
        val vm = model ?: return
        Text("大模型套餐", fontSize = 12.sp, color = Color.Gray,
            modifier = Modifier.padding(bottom = 3.dp))
        // 已是 Pro 时，除已购套餐外的选项都锁定
        val proLocked = state.isPro
        // Null fields fall back to the code, a dash, 0 days or an empty quota. Once the user is
        // Pro, every plan except ownedModelPlanCode is disabled; for example, owning plan A leaves
        // A tappable and greys out B.
        for (p in state.proModelPlans) {
            PlanSelectRow(
                label = p.name ?: p.code,
                price = p.priceYuan ?: "—",
                days = p.periodDays ?: 0,
                quota = p.attrs?.tokens ?: "",
                alreadyOwned = state.activeSubOf(p.id) != null,
                selected = state.selectedModelPlanCode == p.code,
                disabled = proLocked && p.code != state.ownedModelPlanCode,
                onClick = { vm.selectModelPlan(p.code) },
            )
        }
        // Gap between the model-plan and host lists.
        Spacer(Modifier.height(6.dp))
        // Heading for the host list.
        Text("智能体云主机", fontSize = 12.sp, color = Color.Gray,
            modifier = Modifier.padding(bottom = 3.dp))
        // Hosts follow the same rules as model plans, with no quota and ownedHostCode as the only
        // enabled entry for Pro users.
        for (p in state.cloudHosts) {
            PlanSelectRow(
                label = p.name ?: p.code,
                price = p.priceYuan ?: "—",
                days = p.periodDays ?: 0,
                quota = "",
                alreadyOwned = state.activeSubOf(p.id) != null,
                selected = state.selectedHostCode == p.code,
                disabled = proLocked && p.code != state.ownedHostCode,
                onClick = { vm.selectHost(p.code) },
            )
        }
        // Gap before the checkout button.
        Spacer(Modifier.height(8.dp))

        // canCheckout comes from UiState and drives both the label and the enabled flag.
        val canCheckout = state.canCheckout
        // Order matters: the selection prompt wins even for Pro users, and the renew wording
        // appears only once checkout is possible.
        val actionLabel = when {
            !canCheckout -> "请选择模型套餐与云主机"
            proLocked -> "立即续费（大模型 + 云主机）"
            else -> "立即下单（大模型 + 云主机）"
        }
        // The click re-checks canCheckout, then passes the selected model plan code and host code
        // as the two route arguments.
        Button(
            onClick = { if (canCheckout) onNavigateWithArgs("checkout", state.selectedModelPlanCode, state.selectedHostCode) },
            enabled = canCheckout,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            colors = ButtonDefaults.buttonColors(containerColor = BrandPrimary,
                disabledContainerColor = Color(0xFFC7D4DA)),
        ) {
            // White label over the brand or disabled container colour.
            Text(actionLabel, color = Color.White, fontSize = 13.sp)
        }
        // Stops the pro group from also drawing the expand lists below.
        return
    }
    // Expand branch: model increments first, then cloud disks.
    Text("模型增量", fontSize = 12.sp, color = Color.Gray, modifier = Modifier.padding(bottom = 3.dp))
    // Eligibility per product comes from isIncrementAvailable; ineligible rows get no click
    // handler and greyed names.
    state.modelIncrements.forEach { product ->
        val eligible = state.isIncrementAvailable(product)
        val clickMod = if (eligible) {
            Modifier.clickable {
                // Month count = max(1, days/30 − 1) using integer division: 200 days gives 5, 45
                // days gives 0 raised to 1, and 0 days gives −1 raised to 1. It is passed to the
                // route as a string.
                val remainingMonths = maxOf(1, (state.memberRemainingDays / 30) - 1)
                onNavigateWithArgs("increment_checkout", product.code, remainingMonths.toString())
            }
        } else Modifier
        // The row's clickability comes entirely from clickMod.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(clickMod)
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Name falls back to the product code.
            val displayName = product.name ?: product.code
            Text(displayName, fontSize = 13.sp,
                color = if (eligible) Color.DarkGray else Color.Gray.copy(alpha = 0.5f))
            // Price cluster on the right.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A dash replaces a missing price.
                val price = product.priceYuan ?: "—"
                // Price text in red.
                Text("¥$price", fontSize = 13.sp, color = PriceRed, fontWeight = FontWeight.Medium)
                // Increments always show a per-month suffix, whatever periodDays holds.
                Text("/月", fontSize = 11.sp, color = Color.Gray)
                // Chevron shown even on ineligible rows.
                Text(" ›", fontSize = 16.sp, color = Color.LightGray)
            }
        }
    }

    // Gap between the increment and disk lists.
    Spacer(Modifier.height(6.dp))
    // ── 云盘扩容 ──
    val diskEligible = state.isPro
    // The header explains the lock when the user is not Pro.
    val diskSuffix = if (!diskEligible) "（需先升级为高级会员）" else ""
    // Heading with the optional lock suffix.
    Text("云盘扩容$diskSuffix", fontSize = 12.sp, color = Color.Gray, modifier = Modifier.padding(bottom = 3.dp))
    // Each disk row mirrors the increment row, apart from eligibility and the period suffix.
    state.cloudDisks.forEach { product ->
        val eligible = diskEligible
        // The clickable is attached only for Pro users.
        val clickMod = if (eligible) {
            Modifier.clickable {
                // Same month formula as the increment rows.
                val remainingMonths = maxOf(1, (state.memberRemainingDays / 30) - 1)
                onNavigateWithArgs("increment_checkout", product.code, remainingMonths.toString())
            }
        } else Modifier
        // Same layout as increment rows.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(clickMod)
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Name falls back to the product code.
            val displayName = product.name ?: product.code
            Text(displayName, fontSize = 13.sp,
                color = if (eligible) Color.DarkGray else Color.Gray.copy(alpha = 0.5f))
            // Price cluster on the right.
            Row(verticalAlignment = Alignment.CenterVertically) {
                val price = product.priceYuan ?: "—"
                // 周期 ≥ 365 天按年显示，≥ 30 天按月显示
                val periodSuffix = if ((product.periodDays ?: 0) >= 365) {
                    "/${(product.periodDays ?: 0) / 365}年"
                } else if ((product.periodDays ?: 0) >= 30) "/月" else ""
                // Unlike PlanSelectRow, no quota is appended here.
                Text("¥$price", fontSize = 13.sp, color = PriceRed, fontWeight = FontWeight.Medium)
                // Empty suffix when periodDays is missing or under 30.
                Text(periodSuffix, fontSize = 11.sp, color = Color.Gray)
                // Trailing chevron.
                Text(" ›", fontSize = 16.sp, color = Color.LightGray)
            }
        }
    }
}

/**
 * Status is checked in order: activated shows the green badge; otherwise an existing basicFreeSub
 * means expired and points to the expand tier; otherwise it shows the auto-activation hint.
 */
@Composable
private fun ColumnScope.FreeBasicPlanRow(state: SettingsViewModel.UiState) {
        // Fixed label on the left, status on the right.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Fixed description of the free basic plan.
            Text("千问 5M Token 赠送1年", color = Color.DarkGray, fontSize = 13.sp)
            // The first true branch wins, so basicActivated overrides a present basicFreeSub.
            when {
                // Green pill around the activated badge.
                state.basicActivated -> {
                    Surface(shape = RoundedCornerShape(10.dp), color = GreenSuccess) {
                        BasicActivatedBadge(state)
                    }
                }
                // Reached only when not activated but a free subscription record exists.
                state.basicFreeSub != null -> {
                    Text("已到期 · 到「增量扩容」续费 ›", color = PriceRed, fontSize = 11.sp)
                }
                else -> {
                    // No free subscription at all.
                    Text("连接设备后自动激活", color = Color.Gray, fontSize = 11.sp)
                }
            }
        }
}

/**
 * Remaining days are appended only when positive: 120 gives "已激活 · 剩余120天", and 0 or less gives
 * just "已激活".
 */
@Composable
internal fun BasicActivatedBadge(state: SettingsViewModel.UiState) {
        // Remaining days come precomputed from UiState.
        val remain = state.basicRemainingDays
        val stateText = "已激活" + (if (remain > 0) " · 剩余${remain}天" else "")
        Text(stateText,
            color = Color.White,
            fontSize = 10.sp,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp))
}

/**
 * Tier name and memberRemainingDays in gold text; only used inside the header badge, which shows
 * when online and membershipTier is non-empty.
 */
@Composable
internal fun UserInfoTierLabel(
    state: SettingsViewModel.UiState,
) {
            // Both values are interpolated as is, so a 0 or negative day count prints unchanged.
            Text(
                text = "${state.tierLabel} · ${state.memberRemainingDays}天",
                color = GoldText,
                fontSize = 11.sp,
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            )
}
