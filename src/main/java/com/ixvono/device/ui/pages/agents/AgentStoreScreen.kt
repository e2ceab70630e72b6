/*
 * Renders the agent store screen in Compose: a green title bar, a search field, tabs, an offline
 * banner and a content area that shows a spinner, an error with retry, an empty state or a
 * filtered list, all driven by the view model's uiState flow. Two remembered MutableState holders,
 * detailAgent and reviewAgent, decide which dialog is open. Tapping a row sets detailAgent, and
 * the detail dialog's confirm button either hands the agent to reviewAgent or calls purchase, then
 * clears detailAgent. The review dialog passes the chosen rating and text to submitReview with a
 * callback that closes it on success or shows the returned message. When an initial agent code is
 * given, the screen switches to the market tab and polls the loaded list to open that agent's
 * details.
 */
package com.ixvono.device.ui.pages.agents

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.viewmodel.compose.viewModel

/** 主题绿色 #059669 */
internal val AG_Green = Color(0xFF059669)
/**
 * Page background behind the search field, tabs and content column below the title bar.
 */
private val AG_Bg = Color(0xFFF5F5F5)
private val AG_SearchBg = Color(0xFFF0F0F0)



/**
 * 智能体商店主页面
 *
 * 标题栏 + 搜索框 + Tab + 列表/空状态/加载/错误 + 详情弹窗 + 点评弹窗
 *
 * [initialAgentCode] 非 null 时切到市场 Tab，并自动打开对应智能体的详情弹窗
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AgentStoreScreen(
    model: AgentStoreViewModel = viewModel(),
    initialAgentCode: String? = null
) {
    // Each new uiState emission recomposes the screen; the LaunchedEffect below reads
    // model.uiState.value directly instead, because inside its coroutine it needs the latest value
    // rather than the one captured when it started.
    val uiState by model.uiState.collectAsState()
    // Agent whose detail dialog is showing; null hides the dialog. Being remembered, it survives
    // recomposition but is reset when the screen leaves composition.
    val detailAgent = remember { mutableStateOf<AgentStoreViewModel.AgentItem?>(null) }
    // Agent being reviewed; only AgentDetailConfirm sets it, and null hides ReviewDialog.
    val reviewAgent = remember { mutableStateOf<AgentStoreViewModel.AgentItem?>(null) }

    // 切到市场 Tab + 自动弹详情
    androidx.compose.runtime.LaunchedEffect(initialAgentCode) {
        // A null code means there is nothing to open; the effect restarts whenever
        // initialAgentCode changes.
        val code = initialAgentCode ?: return@LaunchedEffect
        // The tab is selected first so that the list polled below is the market list; if no market
        // agent has this code, the polling just runs out without opening anything.
        model.selectTab(AgentStoreViewModel.Tab.MARKET)
        // 等列表加载完成（最多 4 秒）后查 code 对应的 item 自动弹详情
        repeat(20) {
            // Takes the first agent with a matching code from the flow's current value on every
            // pass.
            model.uiState.value.agents.firstOrNull { it.code == code }?.let {
                detailAgent.value = it
                // Returning from the whole effect, not just the lambda, stops the polling loop
                // once the agent is found.
                return@LaunchedEffect
            }
            kotlinx.coroutines.delay(200)
        }
    }

    // 状态栏设为深绿色，图标改为浅色
    val view = LocalView.current
    // Keyed on Unit, so this runs once each time the screen enters composition; onDispose switches
    // the status bar icons back to the dark-on-light appearance.
    androidx.compose.runtime.DisposableEffect(Unit) {
        // The safe cast yields null when the view's context is not an Activity itself, and then
        // every window step below is skipped.
        val window = (view.context as? android.app.Activity)?.window
        window?.statusBarColor = android.graphics.Color.parseColor("#059669")
        val insetsCtrl = window?.let { WindowInsetsControllerCompat(it, view) }
        // False means light icons, which stay readable on the dark green bar.
        insetsCtrl?.isAppearanceLightStatusBars = false
        onDispose { insetsCtrl?.isAppearanceLightStatusBars = true }
    }

    Column(Modifier.fillMaxSize()) {
        // ── 标题栏 ──
        Box(
            Modifier
                .fillMaxWidth()
                .background(AG_Green)
                .padding(top = 4.dp, bottom = 6.dp),
            contentAlignment = Alignment.Center
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "星禾", color = Color.White, fontSize = 17.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.width(7.dp))
                Box(
                    Modifier
                        .size(6.dp)
                        .clip(CircleShape)
                        .background(Color.White.copy(alpha = 0.45f))
                )
                Spacer(Modifier.width(5.dp))
                Text(
                    "未连接",
                    color = Color.White.copy(alpha = 0.75f),
                    fontSize = 11.sp
                )
            }
        }

        // weight(1f) makes this column fill all height left under the title bar.
        Column(Modifier.weight(1f).background(AG_Bg)) {
            // ── 搜索框 ──
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                shape = RoundedCornerShape(22.dp),
                color = Color.White,
                shadowElevation = 2.dp
            ) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(44.dp)
                        .padding(horizontal = 16.dp),
                    contentAlignment = Alignment.CenterStart
                ) {
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(Icons.Default.Search, null, Modifier.size(18.dp), tint = Color.Gray)
                        Spacer(Modifier.width(8.dp))
                        // The field is controlled: it shows uiState.searchQuery and sends each
                        // edit through model.onSearch, so the text only changes once the view
                        // model updates the query.
                        BasicTextField(
                            value = uiState.searchQuery,
                            onValueChange = { model.onSearch(it) },
                            modifier = Modifier.weight(1f),
                            textStyle = TextStyle(
                                color = Color.DarkGray,
                                fontSize = 14.sp
                            ),
                            singleLine = true,
                            cursorBrush = androidx.compose.ui.graphics.SolidColor(AG_Green),
                            decorationBox = { inner ->
                                Box(contentAlignment = Alignment.Center) {
                                    // The hint is drawn only while the query is empty, in the same
                                    // Box as inner(), so the cursor sits on top of it.
                                    if (uiState.searchQuery.isEmpty()) {
                                        Text(
                                            "搜索智能体",
                                            color = Color.LightGray,
                                            fontSize = 14.sp,
                                            textAlign = TextAlign.Center
                                        )
                                    }
                                    inner()
                                }
                            }
                        )
                        // The clear icon appears only with a non-empty query and resets it through
                        // the same onSearch path as typing.
                        if (uiState.searchQuery.isNotEmpty()) {
                            Icon(
                                Icons.Default.Clear, null,
                                Modifier
                                    .size(18.dp)
                                    .clickable { model.onSearch("") },
                                tint = Color.Gray
                            )
                        }
                    }
                }
            }

            // ── Tabs ──
            TabRow(
                selectedTabIndex = uiState.selectedTab.ordinal,
                containerColor = Color.White
            ) {
                // Tabs are built from Tab.entries in declaration order, which is what lets
                // selectedTabIndex use ordinal; reordering the enum moves both consistently.
                AgentStoreViewModel.Tab.entries.forEach { tab ->
                    Tab(
                        selected = uiState.selectedTab == tab,
                        onClick = { model.selectTab(tab) },
                        text = { Text(tab.label) },
                    )
                }
            }

            // ── 离线提示 ──
            if (!uiState.isOnline) {
                // The offline banner is independent of the content state below and shows above the
                // spinner, error or list alike.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = Color(0xFFFFF3E0)
                ) {
                    Text("网络不可用，请检查网络连接", color = Color(0xFFE65100), fontSize = 13.sp,
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp))
                }
            }

            // ── 内容区 ──
            when {
                // Branch order matters: loading wins over everything, and an error replaces the
                // content only when there are no agents, so a failed refresh over existing data
                // still shows the list.
                uiState.isLoading -> {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }
                uiState.error != null && uiState.agents.isEmpty() -> {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(
                                uiState.error!!,
                                color = Color.Gray,
                                style = MaterialTheme.typography.bodyMedium
                            )
                            // Retry reloads whichever tab is currently selected: the installed
                            // list for INSTALLED, the market list for any other tab.
                            TextButton(onClick = {
                                if (uiState.selectedTab == AgentStoreViewModel.Tab.INSTALLED)
                                    model.loadInstalled() else model.loadMarket()
                            }) { Text("重试") }
                        }
                    }
                }
                // This message means the view model returned no agents; a search that matches
                // nothing falls to the else branch and shows an empty list instead.
                uiState.agents.isEmpty() -> {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Icon(
                                Icons.Default.SmartToy, null,
                                Modifier.size(56.dp),
                                tint = Color.LightGray
                            )
                            Spacer(Modifier.height(8.dp))
                            Text("暂无智能体", color = Color.Gray)
                        }
                    }
                }
                else -> {
                    // Filtering happens here in the UI, case-insensitively on name or description;
                    // a blank or spaces-only query shows everything. Example: query "chat" matches
                    // name "ChatBot" or a description containing "CHAT". A null description counts
                    // as no match because of the == true check.
                    val filtered = if (uiState.searchQuery.isBlank()) uiState.agents
                    else uiState.agents.filter {
                        it.name.contains(uiState.searchQuery, ignoreCase = true) ||
                                it.description?.contains(uiState.searchQuery, ignoreCase = true) == true
                    }
                    LazyColumn(contentPadding = PaddingValues(vertical = 4.dp)) {
                        // Rows are keyed by code, so codes must be unique within the filtered
                        // list; LazyColumn rejects duplicate keys.
                        items(filtered.size, key = { filtered[it].code }) { idx ->
                            AgentListItem(filtered[idx]) { detailAgent.value = it }
                        }
                    }
                }
            }
        }
    }

    // ── 详情弹窗 ──
    detailAgent.value?.let { agent ->
        AlertDialog(
            onDismissRequest = { detailAgent.value = null },
            confirmButton = { AgentDetailConfirm(agent, model, reviewAgent, detailAgent) },
            dismissButton = { TextButton(onClick = { detailAgent.value = null }) { Text("关闭") } },
            title = { Text(agent.name, fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    // A missing rating is shown as 0.0.
                    val rating = agent.rating ?: 0.0
                    // toInt truncates and the result is clamped to 0..5: 4.7 gives 4 stars, 7.2
                    // gives 5, a negative value gives 0. The text below still prints the unclamped
                    // rating.
                    val stars = (rating.toInt()).coerceIn(0, 5)
                    // Always five symbols, e.g. 4 stars gives "★★★★☆".
                    val starsStr = "★".repeat(stars) + "☆".repeat(5 - stars)

                    agent.description?.let {
                        Text(
                            it, color = Color.DarkGray,
                            fontSize = 14.sp
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    // The price line appears only when priceYuan is set; a pricing label is
                    // appended after " / ", e.g. price 9.9 with label L gives "价格: ¥9.9 / L", and
                    // no label gives "价格: ¥9.9".
                    agent.priceYuan?.let {
                        Text(
                            "价格: ¥$it${agent.pricingLabel?.let { l -> " / $l" } ?: ""}",
                            color = Color(0xFFE53935), fontSize = 16.sp, fontWeight = FontWeight.Bold
                        )
                    }
                    Spacer(Modifier.height(4.dp))
                    // Installed agents show deployStatus, or "已安装" when it is null; agents that
                    // are not installed always show "未购买".
                    Text(
                        "状态: ${if (agent.installed) (agent.deployStatus ?: "已安装") else "未购买"}",
                        color = Color.Gray, fontSize = 13.sp
                    )
                    agent.remainingDays?.let {
                        Text("剩余: ${it}天", color = Color.Gray, fontSize = 13.sp)
                    }
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "评分: $starsStr $rating · ${agent.ratingCount ?: 0} 评价",
                        color = Color(0xFFFF9800), fontSize = 13.sp
                    )
                }
            }
        )
    }

    // ── 点评弹窗 ──
    reviewAgent.value?.let { a ->
        ReviewDialog(
            agent = a,
            onDismiss = { reviewAgent.value = null },
            onSubmit = { rating, content, onResult ->
                model.submitReview(a.code, rating, content, onResult)
            }
        )
    }
}

/**
 * 点评弹窗：5 星点击式打分 + 评语输入
 */
@Composable
private fun ReviewDialog(
    agent: AgentStoreViewModel.AgentItem,
    onDismiss: () -> Unit,
    onSubmit: (Int, String, (String?) -> Unit) -> Unit
) {
    // Starts at 5 stars with empty text; because the dialog leaves composition when reviewAgent is
    // cleared, each reopening starts fresh.
    var rating by remember { mutableStateOf(5) }
    var content by remember { mutableStateOf("") }
    var submitting by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }

    // Setting submitting before onSubmit disables the button until the callback runs, which blocks
    // double submits. A null result calls onDismiss, which clears reviewAgent and removes the
    // dialog; a message re-enables the button and shows it. If the callback never runs, the button
    // stays disabled.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    submitting = true
                    onSubmit(rating, content) { errMsg ->
                        if (errMsg == null) {
                            onDismiss()
                        } else {
                            submitting = false
                            err = errMsg
                        }
                    }
                },
                enabled = !submitting
            ) { ReviewSubmitLabel(submitting) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("取消") }
        },
        title = {
            Text("评价 · ${agent.name}", fontWeight = FontWeight.Bold)
        },
        text = {
            Column {
                Text("给这个技能打分", color = Color.Gray, fontSize = 13.sp)
                Spacer(Modifier.height(8.dp))
                // Tapping star i sets rating to i and star k is filled when k ≤ rating, e.g.
                // tapping the third gives ★★★☆☆; the lowest rating that can be picked is 1.
                Row(verticalAlignment = Alignment.Top) {
                    (1..5).forEach { i ->
                        Text(
                            text = if (i <= rating) "★" else "☆",
                            color = if (i <= rating) Color(0xFFFFB300) else Color(0xFFCCCCCC),
                            fontSize = 30.sp,
                            modifier = Modifier
                                .clickable { rating = i }
                                .padding(horizontal = 2.dp)
                        )
                    }
                }
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(
                    value = content,
                    onValueChange = { content = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("说说你的使用感受") }, maxLines = 3
                )
                // The last failure message stays visible until another failure replaces it or the
                // dialog closes; starting a new submit does not clear it.
                err?.let {
                    Text(it, color = Color(0xFFE53935), fontSize = 12.sp)
                }
            }
        }
    )
}

/** 列表行：名称、描述、价格与已安装标记，点击打开详情 */
@Composable
private fun AgentListItem(item: AgentStoreViewModel.AgentItem, onClick: (AgentStoreViewModel.AgentItem) -> Unit) {
    // The whole card is clickable and passes this item back, which the screen uses to open the
    // detail dialog.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 4.dp)
            .clickable { onClick(item) },
        shape = RoundedCornerShape(12.dp),
        color = Color.White
    ) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.SmartToy, null, Modifier.size(36.dp), tint = AG_Green)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(item.name, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                item.description?.let { Text(it, color = Color.Gray, fontSize = 13.sp, maxLines = 2) }
            }
            Spacer(Modifier.width(8.dp))
            // Installed takes precedence over price; an agent that is neither installed nor priced
            // shows an empty label.
            Text(
                if (item.installed) "已安装" else item.priceYuan?.let { "¥$it" } ?: "",
                color = if (item.installed) AG_Green else Color(0xFFE53935), fontSize = 13.sp
            )
        }
    }
}

/** 详情弹窗确认按钮：已拥有时去评价，未拥有时购买 */
@Composable
private fun AgentDetailConfirm(
    agent: AgentStoreViewModel.AgentItem,
    model: AgentStoreViewModel,
    reviewAgent: MutableState<AgentStoreViewModel.AgentItem?>,
    detailAgent: MutableState<AgentStoreViewModel.AgentItem?>,
) {
    // The choice between review and purchase uses owned, not the installed flag used for the
    // status text. The detail dialog closes in both cases, and this button does not wait for the
    // purchase result.
    TextButton(onClick = {
        if (agent.owned) reviewAgent.value = agent else model.purchase(agent.code)
        detailAgent.value = null
    }) { Text(if (agent.owned) "评价" else "购买") }
}

/**
 * Review submit button text, switched while a submission is pending.
 */
@Composable
private fun ReviewSubmitLabel(submitting: Boolean) {
    Text(if (submitting) "提交中…" else "提交")
}
