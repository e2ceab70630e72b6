/*
 * Draws the device management page: a fixed title bar above a scrolling column of three device
 * cards (pendant, glasses, ring), each with a connection chip, a details section that expands on
 * tap, and a row of action buttons. Connection flags come from the uiState flow of
 * DeviceManagerViewModel, and connect, disconnect, capture and AI-service clicks go back into that
 * model. Activation flags are plain screen state: they are filled from the backend by device
 * address when the screen enters composition, and again each time an activation dialog closes
 * while the flag is still false. ActivationDialog is shared by all three cards and is driven by
 * its own view model, one instance per device type. The screen leaves only through onNavigate
 * route strings.
 */
package com.ixvono.device.ui.pages.devicemanager

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixvono.device.IxvonoApp

/**
 * ARGB colours for this screen. Brand, Green and Red are internal so other files in the module can
 * reuse them, while the rest stay private here.
 */
private val NavyBg = Color(0xFF0F2B46)
private val PageBg = Color(0xFFF2F4F7)
internal val Brand = Color(0xFF0D4A5A)
internal val Green = Color(0xFF10B981)
internal val Red = Color(0xFFE53935)
/**
 * GreenSuccess marks a finished activation step and OrangeDoing marks a step still running, in
 * both the dot and the label text.
 */
private val GreenSuccess = Color(0xFF34A853)
private val OrangeDoing = Color(0xFFFF9800)

// ── 激活弹窗（各设备共享，按 deviceType 区分 ViewModel 与状态） ─────

@Composable
fun ActivationDialog(
    deviceId: String,
    deviceName: String,
    deviceType: String,
    onDismiss: () -> Unit,
    onViewOrder: (String) -> Unit
) {
    // VM 绑定到 deviceType：每种设备各一个实例
    val vm: ActivationDialogViewModel = viewModel(key = deviceType)
    // deviceId/deviceType 变化时重新初始化
    androidx.compose.runtime.LaunchedEffect(deviceId, deviceType) {
        // The dialog sits inside an if in the caller, so closing it removes it from composition.
        // Reopening runs this effect again with the same view model instance, because
        // viewModel(key = deviceType) returns the stored instance for that key while its store
        // lives.
        vm.init(deviceId, deviceType)
    }
    // Each emission of vm.s recomposes the whole dialog, so every branch below reads a consistent
    // snapshot of s.
    val s by vm.s.collectAsState()

    // Back presses and outside taps are ignored while isActivating is true. Together with the
    // hidden close button, the dialog cannot be dismissed mid-activation.
    AlertDialog(
        onDismissRequest = { if (!s.isActivating) onDismiss() },
        title = { Text("激活 $deviceName", fontWeight = FontWeight.Bold) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // result decides the phase. When it is null the dialog shows input, progress and
                // errors. When it is non-null it shows only the outcome, and the confirm button
                // switches to reset.
                if (s.result == null) {
                    // 输入区
                    Text("设备ID: $deviceId", fontSize = 10.sp, color = Color.Gray)
                    Spacer(Modifier.height(10.dp))
                    // Each edit goes straight to vm::updateCode, and the field shows whatever
                    // activationCode the state holds. Disabling it during activation keeps the
                    // code fixed while a request is in flight.
                    OutlinedTextField(
                        value = s.activationCode,
                        onValueChange = vm::updateCode,
                        label = { Text("激活码(试用码/支付后获得)") },
                        singleLine = true,
                        enabled = !s.isActivating,
                        modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(Modifier.height(8.dp))

                    // 进度步骤
                    if (s.isActivating) {
                        // stepLabels and stepDone are read as parallel lists. getOrElse treats a
                        // missing flag as not done, so with 3 labels and 1 flag, steps 2 and 3 are
                        // drawn as in progress rather than throwing.
                        s.stepLabels.forEachIndexed { i, label ->
                            val done = s.stepDone.getOrElse(i) { false }
                            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.height(32.dp)) {
                                Box(
                                    modifier = Modifier.size(16.dp).clip(CircleShape)
                                        .background(if (done) GreenSuccess else OrangeDoing),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Text(if (done) "v" else ".", color = Color.White, fontSize = 9.sp)
                                }
                                Spacer(Modifier.width(8.dp))
                                Text(label, fontSize = 12.sp, color = if (done) Color.DarkGray else OrangeDoing)
                            }
                        }
                    }
                    // 错误提示
                    s.errorMsg?.let {
                        // errorMsg is shown in the input phase whether or not activation is
                        // running, below any progress steps.
                        Text(it, color = Red, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
                    }
                } else {
                    // 成功/已激活
                    Text(if (s.result!!.alreadyActivated) "该设备已激活" else "激活成功！",
                        color = GreenSuccess, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(4.dp))
                    // The order button appears only when orderId is non-null. Its toString() is
                    // handed to onViewOrder, which this screen turns into a route.
                    s.result!!.orderId?.let {
                        TextButton(onClick = { onViewOrder(it.toString()) }) { Text("查看激活订单") }
                    }
                    // orderNo is display text only; navigation always uses orderId.
                    s.result!!.orderNo?.let {
                        Text("订单号: $it", color = Color.Gray, fontSize = 11.sp)
                    }
                }
            }
        },
        confirmButton = {
            if (s.result == null) {
                // Enabled only for a non-blank code with no activation running. For example, "   "
                // is blank, so the button stays disabled.
                Button(
                    onClick = vm::activate,
                    enabled = s.activationCode.isNotBlank() && !s.isActivating,
                    colors = ButtonDefaults.buttonColors(containerColor = Brand)
                ) { Text(if (s.isActivating) "激活中..." else "激活") }
            } else {
                // In the result phase the confirm slot calls vm::reset. The input branch comes
                // back only once reset leaves result null.
                TextButton(onClick = vm::reset) { Text("重新检测") }
            }
        },
        dismissButton = {
            if (!s.isActivating) {
                // Hidden during activation, which matches the guard in onDismissRequest.
                TextButton(onClick = onDismiss) { Text("关闭") }
            }
        }
    )
}

/**
 * vm defaults to the view model of the nearest owner. onNavigate receives the routes "data_center"
 * and "order_detail/<id>", and its default does nothing.
 */
@Composable
fun DeviceManagerScreen(
    vm: DeviceManagerViewModel = viewModel(),
    onNavigate: (String) -> Unit = {}
) {
    // uiState supplies the pendant and glasses connection flags, glassName and
    // glassAiServiceEnabled. Activation flags are not part of it.
    val state by vm.uiState.collectAsState()
    val scrollState = rememberScrollState()

    // 弹窗状态
    var showPendantAct by remember { mutableStateOf(false) }
    var showGlassAct by remember { mutableStateOf(false) }
    var showRingDialog by remember { mutableStateOf(false) }
    // 激活状态跟踪
    var pendantActivated by remember { mutableStateOf(false) }
    var glassActivated by remember { mutableStateOf(false) }
    var ringActivated by remember { mutableStateOf(false) }
    // 详情展开状态
    var pendantExpanded by remember { mutableStateOf(false) }
    // Each card's details toggle independently when its header row is tapped. These flags are
    // remembered, so they reset when the screen leaves composition.
    var glassExpanded by remember { mutableStateOf(false) }
    var ringExpanded by remember { mutableStateOf(false) }
    // 进入页面时查激活状态（按 lastConnectedAddress 查询）
    // 激活弹窗关闭时也重新查（覆盖弹窗内完成激活→返回场景）
    val app = LocalContext.current.applicationContext as IxvonoApp
    // Runs once each time this screen enters composition. The flags use remember, not
    // rememberSaveable, so they start at false again after a rotation or a return from navigation,
    // and are filled by this check. The two checks run one after the other. A thrown error leaves
    // that flag unchanged.
    // 设备 id: 当前 BLE 连接地址, 否则 prefs 中保存的 MAC. With neither, no query goes out and the
    // flag stays false.
    suspend fun pendantMac() = (app.esp32Ble.lastConnectedAddress ?: app.prefsManager.getEsp32Mac()).ifEmpty { null }
    // Same lookup as pendantMac, using the glasses BLE manager and the glasses MAC saved in prefs.
    suspend fun glassMac() = (app.glassBle.lastConnectedAddress ?: app.prefsManager.getGlassMac()).ifEmpty { null }
    LaunchedEffect(Unit) {
        try {
            val r = pendantMac()?.let { app.backendApi.checkActivation(it) }
            // Because of == true, a null response, null data or a null activated field all count
            // as not activated, so the flag becomes false rather than staying unchanged.
            pendantActivated = r?.data?.activated == true
        } catch (_: Exception) {}
        try {
            val r = glassMac()?.let { app.backendApi.checkActivation(it) }
            glassActivated = r?.data?.activated == true
        } catch (_: Exception) {}
    }
    // 弹窗关闭后补查：pendant
    if (!showPendantAct && !pendantActivated) {
        // The enclosing condition is false while the dialog is open. Opening the dialog therefore
        // cancels this effect, and closing it brings the effect back into composition as a new
        // run, so every close triggers a fresh check. On first entry it runs alongside the
        // LaunchedEffect(Unit) above, so two pendant checks go out. Once pendantActivated turns
        // true, the block leaves composition and stops checking.
        androidx.compose.runtime.LaunchedEffect(showPendantAct) {
            if (showPendantAct) return@LaunchedEffect  // 刚打开时跳过
            try {
                val r = pendantMac()?.let { app.backendApi.checkActivation(it) }
                pendantActivated = r?.data?.activated == true
            } catch (_: Exception) {}
        }
    }
    // 弹窗关闭后补查：glass
    if (!showGlassAct && !glassActivated) {
        // Same open, close and recheck cycle as the pendant block, keyed on showGlassAct and gated
        // by glassActivated.
        androidx.compose.runtime.LaunchedEffect(showGlassAct) {
            if (showGlassAct) return@LaunchedEffect
            try {
                val r = glassMac()?.let { app.backendApi.checkActivation(it) }
                glassActivated = r?.data?.activated == true
            } catch (_: Exception) {}
        }
    }

    // ── 激活弹窗 ──
    if (showPendantAct) {
        // key gives each dialog subtree its own identity. Separate deviceType values also give the
        // pendant, glasses and ring dialogs separate view models, so their codes and results never
        // mix.
        key("pendant-dlg") {
            // Read from the live connection only, when the dialog composes. With no connection the
            // dialog receives an empty id, even if prefs hold a saved MAC.
            val pendantId = app.esp32Ble.lastConnectedAddress ?: ""
            // onViewOrder closes the dialog before navigating. For example, orderId 42 goes to
            // "order_detail/42". Closing also re-arms the post-close check above when
            // pendantActivated is still false.
            ActivationDialog(deviceId = pendantId, deviceName = "智能吊坠", deviceType = "pendant",
                onDismiss = { showPendantAct = false },
                onViewOrder = { oid ->
                    showPendantAct = false
                    onNavigate("order_detail/$oid")
                })
        }
    }
    if (showGlassAct) {
        key("glass-dlg") {
            // Same rule as the pendant: the live glasses address, or an empty string.
            val glassId = app.glassBle.lastConnectedAddress ?: ""
            ActivationDialog(deviceId = glassId, deviceName = "智能眼镜", deviceType = "glass",
                onDismiss = { showGlassAct = false },
                onViewOrder = { oid ->
                    showGlassAct = false
                    onNavigate("order_detail/$oid")
                })
        }
    }
    if (showRingDialog) {
        key("ring-dlg") {
            // The ring dialog always gets an empty device id, because no ring connection exists on
            // this screen.
            ActivationDialog(deviceId = "", deviceName = "智能戒指", deviceType = "ring",
                onDismiss = { showRingDialog = false },
                onViewOrder = { oid ->
                    showRingDialog = false
                    onNavigate("order_detail/$oid")
                })
        }
    }

    // navigationBarsPadding applies to the whole page. The title box adds statusBarsPadding inside
    // its navy background, so the colour reaches under the status bar. The card column below takes
    // weight(1f) and scrolls on its own, while the title stays fixed.
    Column(modifier = Modifier.fillMaxSize().background(PageBg).navigationBarsPadding()) {
        // ─ 导航栏 ─
        Box(
            modifier = Modifier.fillMaxWidth().background(NavyBg).statusBarsPadding()
                .padding(horizontal = 14.dp, vertical = 14.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Text("设备管理", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }

        // ─ 设备卡片列表 ─
        Column(
            modifier = Modifier.weight(1f).verticalScroll(scrollState).padding(12.dp)
        ) {
            // ── 智能吊坠 ──
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                elevation = CardDefaults.cardElevation(1.dp)
            ) {
                Column(modifier = Modifier.padding(14.dp)) {
                    // 头部（汉堡按钮 + 信息 + 状态 + 控制按钮）
                    Row(modifier = Modifier.fillMaxWidth().clickable { pendantExpanded = !pendantExpanded },
                        verticalAlignment = Alignment.CenterVertically) {
                        Text("⚪", fontSize = 24.sp)
                        Spacer(Modifier.width(10.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text("智能吊坠", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        }
                        // Connected is checked first, so if both flags are true the chip reads
                        // "已连接".
                        val txt = when {
                            state.esp32Connected -> "已连接"
                            state.esp32Connecting -> "连接中"
                            else -> "未连接"
                        }
                        // Every chip background is its colour at 10% alpha, so the chip tints
                        // rather than fills.
                        val bgC = when {
                            state.esp32Connected -> Green.copy(alpha = 0.1f)
                            state.esp32Connecting -> Color(0xFFFFFBE6).copy(alpha = 0.1f)
                            else -> Color.Gray.copy(alpha = 0.1f)
                        }
                        Surface(shape = RoundedCornerShape(8.dp), color = bgC) {
                            // The text is dark grey for connected or connecting and grey
                            // otherwise. The chip background carries the colour difference.
                            Text(txt, color = if (state.esp32Connected || state.esp32Connecting) Color.DarkGray else Color.Gray,
                                fontSize = 11.sp, modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp))
                        }
                    }

                    if (pendantExpanded) {
                        Spacer(Modifier.height(10.dp))
                        // Shows only the live BLE address, not the MAC saved in prefs.
                        InfoRow("设备ID", app.esp32Ble.lastConnectedAddress ?: "—")
                        InfoRow("固件版本", "—")
                        // Neither the firmware version nor the pendant battery is reported by any manager.
                        InfoRow("设备电量", "—")
                        // MTU 传输配置
                        Spacer(Modifier.height(10.dp))
                        Text("默认MTU传输配置", fontSize = 14.sp, fontWeight = FontWeight.Medium)
                        // 160 * 1024 = 163840, so the row reads "160KB (163840字节)". These four
                        // values are fixed text and are not read from the BLE layer.
                        InfoRow("分片大小", "160KB (${160 * 1024}字节)")
                        InfoRow("停顿时间", "160毫秒")
                        InfoRow("控制指令间隔", "20毫秒")
                        InfoRow("发送间隔", "20毫秒")
                    }

                    // 动作按钮行
                    if (state.esp32Connected) {
                        // The three capture buttons exist only while esp32Connected is true. Each
                        // passes its integer argument unchanged to the view model.
                        Spacer(Modifier.height(8.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            ActionBtn("面容拍照", Brand) { vm.pendantFaceCapture(1) }
                            ActionBtn("拍照教学", Color(0xFF3B82F6)) { vm.pendantFaceCapture(2) }
                            ActionBtn("翻译教学", Color(0xFF8B5CF6)) { vm.pendantTranslateCapture(2) }
                        }
                    }

                    Spacer(Modifier.height(8.dp))
                    // Each of the three buttons has weight(1f), so they split the card width
                    // equally.
                    Row(modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // The button turns red and disconnects while connected, and is green for
                        // scanning otherwise. Both actions go through toggleEsp32.
                        ActionBtn(if (state.esp32Connected) "断开连接" else "扫描连接",
                            if (state.esp32Connected) Red else Green, Modifier.weight(1f)) { vm.toggleEsp32() }
                        // The label and colour come from the local pendantActivated flag. Tapping
                        // still opens the dialog when the device is already activated, and the
                        // dialog's result can then report that it is already activated.
                        ActionBtn(if (pendantActivated) "已激活" else "设备激活",
                            if (pendantActivated) Green else Brand, Modifier.weight(1f)) { showPendantAct = true }
                        // All three cards navigate to the same "data_center" route and pass no
                        // device argument.
                        ActionBtn("查看数据", Brand, Modifier.weight(1f)) { onNavigate("data_center") }
                    }
                }
            }

            Spacer(Modifier.height(12.dp))

            // ── 智能眼镜 ──
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                elevation = CardDefaults.cardElevation(1.dp)
            ) {
                Column(modifier = Modifier.padding(14.dp)) {
                    // 点击头部展开/收起详情
                    Row(modifier = Modifier.fillMaxWidth().clickable { glassExpanded = !glassExpanded },
                        verticalAlignment = Alignment.CenterVertically) {
                        Text("👓", fontSize = 24.sp)
                        Spacer(Modifier.width(10.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text("智能眼镜", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        }
                        val txt = when {
                            state.glassConnected -> "已连接"
                            state.glassConnecting -> "连接中"
                            else -> "未连接"
                        }
                        val bgC = when {
                            state.glassConnected -> Green.copy(alpha = 0.1f)
                            // The connecting tint for the glasses, again at 10% alpha.
                            state.glassConnecting -> Color(0xFFFFC107).copy(alpha = 0.1f)
                            else -> Color.Gray.copy(alpha = 0.1f)
                        }
                        Surface(shape = RoundedCornerShape(8.dp), color = bgC) {
                            Text(txt, color = if (state.glassConnected || state.glassConnecting) Color.DarkGray else Color.Gray,
                                fontSize = 11.sp, modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp))
                        }
                    }

                    if (glassExpanded) {
                        Spacer(Modifier.height(10.dp))
                        InfoRow("设备蓝牙名称", app.glassBle.lastConnectedName ?: "—")
                        // Prefers glassName from uiState, then the last connected BLE name, then a
                        // dash.
                        InfoRow("设备热点（传输数据时开启）", state.glassName ?: app.glassBle.lastConnectedName ?: "—")
                    }

                    if (state.glassConnected) {
                        Spacer(Modifier.height(8.dp))
                        // 后台唤醒（仅连接时显示）
                        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text("后台唤醒", fontSize = 14.sp, fontWeight = FontWeight.Medium)
                                Text("息屏时可通过眼镜按键唤醒AI", color = Color.Gray, fontSize = 11.sp)
                            }
                            // The switch shows uiState.glassAiServiceEnabled. onCheckedChange
                            // ignores the new value and calls toggle, so the switch moves only
                            // after the view model updates the state.
                            Switch(
                                checked = state.glassAiServiceEnabled,
                                onCheckedChange = { vm.toggleGlassAiService() })
                        }
                    }

                    Spacer(Modifier.height(8.dp))
                    Row(modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // Connect and disconnect both go through toggleGlass. Label and colour
                        // follow glassConnected, just like the pendant button.
                        ActionBtn(if (state.glassConnected) "断开连接" else "扫描连接",
                            if (state.glassConnected) Red else Green, Modifier.weight(1f)) { vm.toggleGlass() }
                        ActionBtn(if (glassActivated) "已激活" else "设备激活",
                            if (glassActivated) Green else Brand, Modifier.weight(1f)) { showGlassAct = true }
                        ActionBtn("查看数据", Brand, Modifier.weight(1f)) { onNavigate("data_center") }
                    }
                }
            }

            Spacer(Modifier.height(12.dp))

            // ── 智能戒指 ──
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                elevation = CardDefaults.cardElevation(1.dp)
            ) {
                Column(modifier = Modifier.padding(14.dp)) {
                    Row(modifier = Modifier.fillMaxWidth().clickable { ringExpanded = !ringExpanded },
                        verticalAlignment = Alignment.CenterVertically) {
                        Text("*", fontSize = 24.sp)
                        Spacer(Modifier.width(10.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text("智能戒指", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        }
                        // The ring chip is fixed at "未连接", with no state behind it.
                        Surface(shape = RoundedCornerShape(8.dp), color = Color.Gray.copy(alpha = 0.1f)) {
                            Text("未连接", color = Color.Gray, fontSize = 11.sp,
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp))
                        }
                    }

                    if (ringExpanded) {
                        Spacer(Modifier.height(10.dp))
                        InfoRow("设备ID", "—")
                        InfoRow("固件版本", "—")
                        InfoRow("设备电量", "—")
                    }

                    // Collapsed, the buttons sit 8 + 4 = 12dp below the header. Expanded, only the
                    // 4dp spacer follows the info rows, since those rows already have a 10dp
                    // spacer above them.
                    if (!ringExpanded) {
                        Spacer(Modifier.height(8.dp))
                    }
                    Spacer(Modifier.height(4.dp))
                    Row(modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // Placeholder in the connect slot, with an empty click handler.
                        ActionBtn("即将推出", Color.Gray, Modifier.weight(1f)) {}
                        // ringActivated drives the label, and the tap opens the ring dialog.
                        ActionBtn(if (ringActivated) "已激活" else "设备激活",
                            if (ringActivated) Green else Brand, Modifier.weight(1f)) { showRingDialog = true }
                        ActionBtn("查看数据", Brand, Modifier.weight(1f)) { onNavigate("data_center") }
                    }
                }
            }
        }
    }
}

/**
 * Places the label at the left and the value at the right via SpaceBetween. It is internal so
 * other screens in the module can reuse it.
 */
@Composable
internal fun InfoRow(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(label, color = Color.Gray, fontSize = 12.sp)
        Text(value, color = Color.DarkGray, fontSize = 13.sp)
    }
}

/**
 * The RowScope receiver lets callers pass Modifier.weight. The fill is the given colour at 10%
 * alpha, and the label uses the full colour. Zero content padding keeps labels inside the 34dp
 * height and narrow weighted widths.
 */
@Composable
private fun RowScope.ActionBtn(label: String, color: Color, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Button(
        onClick = onClick, modifier = modifier.height(34.dp),
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(containerColor = color.copy(alpha = 0.1f)),
        contentPadding = PaddingValues(0.dp)
    ) { Text(label, color = color, fontSize = 13.sp) }
}
