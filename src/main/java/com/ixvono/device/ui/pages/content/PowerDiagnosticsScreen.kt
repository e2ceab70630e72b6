/*
 * Shows Wi-Fi power diagnostics for the BLE-connected ESP32: it requests Wi-Fi statistics, keeps
 * the latest raw JSON reply and a rolling list of duty samples, and draws figures, a trend chart
 * and a diagnosis from them. The buttons launch fetchOnce in the composition's coroutine scope.
 * fetchOnce writes the remembered state, and each write triggers a recomposition that recomputes
 * every derived value. Automatic refresh is a loop stored in pollJob that repeats fetchOnce until
 * stopPoll clears the polling flag and cancels the job. Which card shows depends first on the link
 * state, then on the unsupported flag.
 */
package com.ixvono.device.ui.pages.content

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvono.device.IxvonoApp
import com.ixvono.device.device.ble.BleManager
import com.ixvono.device.protocol.esp32.Esp32Action
import com.ixvono.device.protocol.esp32.Esp32Response
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/**
 * One chart point; atMs is filled with the wall-clock time when the sample is built, while the
 * chart reads only duty.
 */
data class DutySample(val duty: Double, val atMs: Long = System.currentTimeMillis())

/**
 * These colours are shared across the module; Green, Orange and Red mark the low, middle and high
 * duty tiers, and MetaRow compares its colour argument against Green by equality.
 */
internal val BrandPrimary = Color(0xFF0D4A5A)
internal val Green = Color(0xFF10B981)
internal val Orange = Color(0xFFF59E0B)
internal val Red = Color(0xFFEF4444)
/**
 * Background colour behind the scrolling column, used only in this file.
 */
private val BgGray = Color(0xFFF2F4F7)

/**
 * Every remember'd value below survives recomposition but is lost when the screen leaves
 * composition, so samples restart empty each time it is shown; the opt-in is required for the
 * experimental CenterAlignedTopAppBar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PowerDiagnosticsScreen() {
    /**
     * This cast throws if the application object is not a IxvonoApp.
     */
    val app = LocalContext.current.applicationContext as IxvonoApp
    /**
     * collectAsState recomposes the screen on every link change, so connected is recomputed on
     * each pass.
     */
    val connState = app.esp32Ble.state.collectAsState()
    val connected = connState.value == BleManager.State.CONNECTED

    /**
     * Null until the first WifiStats reply arrives; while it is null, num returns 0.0 for every
     * key and the diagnosis shows the waiting text.
     */
    val latestRaw = remember { mutableStateOf<JsonObject?>(null) }
    /**
     * Capped at the 24 most recent samples by fetchOnce; the chart needs at least two.
     */
    val samples = remember { mutableStateOf<List<DutySample>>(emptyList()) }
    /**
     * Read by the poll loop's condition on every pass, and it also picks the auto-refresh button's
     * label.
     */
    val polling = remember { mutableStateOf(false) }
    /**
     * Set by an Unknown reply and cleared only by a WifiStats reply or the retry button.
     */
    val unsupported = remember { mutableStateOf(false) }
    /**
     * Holds the running poll loop so stopPoll can cancel it; it is null before the first start.
     */
    val pollJob = remember { mutableStateOf<Job?>(null) }
    val scope = rememberCoroutineScope()

    /**
     * The flag is cleared before cancelling so the loop condition fails even if the job has
     * already finished a fetch, and ?. makes a call with no job a no-op; when called inside the
     * poll job itself, the cancellation takes effect at the loop's next delay.
     */
    fun stopPoll() { polling.value = false; pollJob.value?.cancel() }

    suspend fun fetchOnce() {
        // The link state is read now, not at a composition, so a fetch while disconnected does
        // nothing.
        if (connState.value != BleManager.State.CONNECTED) return
        try {
            // first suspends until a WifiStats or Unknown response arrives and skips every other
            // response type; withTimeoutOrNull turns 5000 ms without one into null.
            app.esp32Ble.sendCommand(Esp32Action.WIFI_STATS)
            val resp = withTimeoutOrNull(5000) {
                app.esp32Ble.responses.first {
                    it is Esp32Response.WifiStats || it is Esp32Response.Unknown
                }
            }
            // A timeout leaves latestRaw and the samples unchanged; an Unknown reply means the
            // firmware has no Wi-Fi statistics.
            when (resp) {
                is Esp32Response.WifiStats -> {
                    latestRaw.value = resp.raw
                    unsupported.value = false
                    // A missing key, a JSON null or non-numeric content gives 0.0, so that reply
                    // still adds a point at the bottom of the chart.
                    val duty = (resp.raw["duty_pct"] as? JsonPrimitive)?.doubleOrNull ?: 0.0
                    // takeLast keeps only the newest 24: with 24 stored, adding one gives 25 and
                    // the oldest is dropped; polling at 2 s intervals this spans about 48 s or
                    // more.
                    samples.value = (samples.value + DutySample(duty))
                        .takeLast(24)
                }
                is Esp32Response.Unknown -> { unsupported.value = true; stopPoll() }
                else -> { /* timeout，保留现有数据 */ }
            }
        } catch (e: Exception) {
            // A cancellation ends the fetch; a failed send or wait is no answer from the firmware,
            // so it stops polling without marking the firmware unsupported.
            if (e is CancellationException) throw e
            // Stopping here also ends a running poll loop when only the refresh button's fetch
            // failed.
            stopPoll()
        }
    }

    /**
     * Reads one numeric field of the latest reply, with 0.0 for no reply, a missing key or a
     * non-numeric value.
     */
    fun num(key: String): Double =
        (latestRaw.value?.get(key) as? JsonPrimitive)?.doubleOrNull ?: 0.0

    /**
     * toInt truncates toward zero, so 2.9 sessions would show as 2.
     */
    val sessions = num("sessions").toInt()
    val dutyPct = num("duty_pct")
    val totalMs = num("total_ms")
    val curMs = num("cur_ms")
    /**
     * Includes the open session: total_ms 90000 and cur_ms 30000 give (90000 + 30000) / 60000 =
     * 2.0 minutes.
     */
    val totalMin = (totalMs + curMs) / 60000.0
    val perMin = num("per_min")
    /**
     * Divides by 1024, so 5120 bytes shows as 5.0 KB.
     */
    val bytesKB = num("bytes") / 1024.0
    /**
     * Truncates whole seconds: last_ms 2500 becomes 2 s.
     */
    val lastSec = (num("last_ms") / 1000).toInt()
    val uptimeMin = num("uptime_min").toInt()
    /**
     * curMs stays a Double for the colour check in the current-session MetaRow; only the displayed
     * seconds are truncated.
     */
    val curSec = (curMs / 1000).toInt()

    /**
     * Branches are tried in order, so no reply wins over everything and zero sessions wins over
     * any duty; otherwise duty 1.9 takes the below-2 branch, 2.0 through 15.0 the middle branch,
     * and 15.1 the last.
     */
    val diagnosis = when {
        latestRaw.value == null -> "等待数据..."
        sessions == 0 ->
            "本次开机尚未开启过 WiFi。当前耗电几乎全部来自 WakeNet 语音唤醒的持续监听（约 30-45mA），这是该类设备的耗电基底，固件层面无法进一步压缩。"
        dutyPct < 2.0 ->
            "WiFi 占空比低于 2%，不是耗电主因。耗电基底仍是 WakeNet 持续唤醒检测（~30-45mA）。若仍觉得掉电快，属正常现象；要大幅省电需改用硬件 VAD 唤醒方案。"
        dutyPct <= 15.0 ->
            "WiFi 占空比在 2%~15%，对耗电有一定贡献。建议减少 APP 前台自动同步频次、或离开 APP 时彻底断开蓝牙以减少同步触发。"
        else -> "WiFi 占空比偏高（>15%），是当前耗电主因之一。强烈建议：①降低自动同步频次 ②仅在需要转写时手动同步 ③检查是否有大量录音频繁触发同步。"
    }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("功耗诊断") }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .background(BgGray)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // return@Scaffold leaves the content lambda, so none of the cards below are emitted; a
            // running poll loop keeps ticking, but each fetchOnce returns at once while
            // disconnected.
            if (!connected) {
                Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp)) {
                    Column(
                        modifier = Modifier.padding(32.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Icon(
                            Icons.Default.Bluetooth, contentDescription = null,
                            modifier = Modifier.size(48.dp), tint = Color.LightGray
                        )
                        Spacer(Modifier.height(8.dp))
                        Text("设备未连接", color = Color.Gray)
                        Spacer(Modifier.height(4.dp))
                        Text(
                            "功耗诊断功能需要连接蓝牙设备",
                            color = Color.LightGray,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                return@Scaffold
            }
            // Shown after an Unknown reply, which has already stopped polling.
            if (unsupported.value) {
                Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp)) {
                    Column(
                        modifier = Modifier.padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Icon(
                            Icons.Default.Warning, contentDescription = null,
                            modifier = Modifier.size(40.dp), tint = Orange
                        )
                        Spacer(Modifier.height(8.dp))
                        Text("固件暂不支持 WiFi 状态查询", fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(4.dp))
                        Text(
                            "请升级至最新固件版本以启用功耗诊断功能",
                            color = Color.Gray,
                            style = MaterialTheme.typography.bodySmall
                        )
                        Spacer(Modifier.height(12.dp))
                        // Clears the flag, the reply and the samples before fetching, so a new
                        // Unknown reply brings this card back and a WifiStats reply starts the
                        // chart from one point; polling is not restarted.
                        Button(
                            onClick = {
                                unsupported.value = false
                                latestRaw.value = null
                                samples.value = emptyList()
                                scope.launch { fetchOnce() }
                            },
                            colors = ButtonDefaults.buttonColors(containerColor = BrandPrimary)
                        ) { Text("清除并重试") }
                    }
                }
                return@Scaffold
            }

            // —— 4 个统计格子 ——
            Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp)) {
                Column(modifier = Modifier.padding(8.dp)) {
                    // Each of the four cells takes weight 1f, so they share the row in equal
                    // quarters.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        StatCell("会话数", sessions.toString(), BrandPrimary, modifier = Modifier.weight(1f))
                        // Value colour by duty: 7.3 is at least 2 but below 15, so it shows in
                        // Orange; 15.0 and above shows in Red.
                        StatCell("占空比", "${"%.1f".format(dutyPct)}%",
                            if (dutyPct >= 15) Red else if (dutyPct >= 2) Orange else Green,
                            modifier = Modifier.weight(1f))
                        StatCell("WiFi 累计",
                            "${"%.1f".format(totalMin)} 分钟",
                            BrandPrimary,
                            modifier = Modifier.weight(1f))
                        // per_min is shown with one decimal place, and the code attaches no unit.
                        StatCell("每分钟", "%.1f".format(perMin),
                            Color.Gray, modifier = Modifier.weight(1f))
                    }
                    MetaRow("累计收流量",
                        "${"%.1f".format(bytesKB)} KB")
                    MetaRow("最近会话",
                        "$lastSec 秒")
                    MetaRow("累计开机",
                        "$uptimeMin 分钟",
                        Color.Gray)
                    // A positive cur_ms paints the value Green, and MetaRow then tints this row's
                    // label Green too.
                    MetaRow("当前会话",
                        "$curSec 秒",
                        if (curMs > 0) Green else Color.DarkGray)
                }
            }
            Spacer(Modifier.height(16.dp))

            // —— 占空比折线图 ——
            Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp)) {
                // The list is read once here, so the guard, the scale and the drawing all use the
                // same samples.
                val points = samples.value
                Column(modifier = Modifier.padding(12.dp)) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        Text("占空比趋势",
                            fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.width(8.dp))
                        LegendDot("正常 <2%", Green)
                        Spacer(Modifier.width(10.dp))
                        LegendDot("关注", Orange)
                        Spacer(Modifier.width(10.dp))
                        LegendDot("偏高 >15%", Red)
                    }
                    Spacer(Modifier.height(8.dp))
                    // x divides by size - 1, so a single point would give 0 / 0f; fewer than two
                    // samples show the placeholder instead.
                    if (points.size < 2) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(140.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text("等待数据...", color = Color.Gray)
                        }
                    } else {
                        // The scale is never below 20 so the 15, 7 and 2 gridlines stay inside the
                        // plot: a maximum of 8.0 scales to 20, while a maximum of 35 scales to 35;
                        // the ?: fallback is never taken because the list here has at least two
                        // samples.
                        val maxDuty = points.maxOfOrNull { it.duty }?.coerceAtLeast(20.0) ?: 20.0
                        Canvas(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(140.dp)
                        ) {
                            // Canvas sizes are in pixels, so the padding values below are pixels,
                            // not dp.
                            val w = size.width
                            val h = size.height
                            val padL = 10f
                            val padR = 10f
                            val padT = 8f
                            val padB = 8f
                            val plotW = w - padL - padR
                            val plotH = h - padT - padB
                            // Spreads indices evenly across the width: 24 points on a 300 px plot
                            // sit 300 / 23 ≈ 13 px apart, the first at padL and the last at padL +
                            // plotW.
                            fun x(i: Int): Float = padL + (i / (points.size - 1f)) * plotW
                            // Inverts the axis so larger duty is higher: with maxDuty 20, duty 5
                            // lands at padT + 0.75 × plotH and duty 20 at padT.
                            fun y(duty: Double): Float =
                                padT + (1f - (duty / maxDuty).toFloat()) * plotH

                            // plot background
                            drawRoundRect(
                                color = Color(0xFFF0F0F2),
                                topLeft = Offset(padL, padT),
                                size = Size(plotW, plotH),
                                cornerRadius = CornerRadius(6f, 6f)
                            )

                            // gridlines
                            for ((level, col) in listOf(15.0 to Red, 7.0 to Orange, 2.0 to Green)) {
                                // Each level goes through the same y mapping as the samples, so
                                // the lines move when maxDuty grows above 20.
                                val yy = y(level)
                                drawLine(
                                    color = col.copy(alpha = 0.35f),
                                    start = Offset(padL, yy),
                                    end = Offset(padL + plotW, yy),
                                    strokeWidth = 1f
                                )
                            }

                            // sampled line
                            val path = Path()
                            // moveTo on the first index starts the path without a segment from the
                            // origin; each later point adds a straight segment.
                            points.forEachIndexed { idx, sample ->
                                val px = x(idx)
                                val py = y(sample.duty)
                                if (idx == 0) path.moveTo(px, py)
                                else path.lineTo(px, py)
                            }
                            drawPath(
                                path = path,
                                color = BrandPrimary,
                                style = Stroke(width = 3f, cap = StrokeCap.Round, join = StrokeJoin.Round)
                            )
                            // latest sample marker
                            val lastIdx = points.size - 1
                            // The dot goes on the last sample through the same x and y mapping, so
                            // it sits on the end of the line.
                            drawCircle(
                                color = BrandPrimary,
                                radius = 4.5f,
                                center = Offset(x(lastIdx), y(points[lastIdx].duty))
                            )
                        }
                    }
                }
            }
            Spacer(Modifier.height(16.dp))

            // —— 诊断摘要 ——
            Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp)) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text("诊断摘要", fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(6.dp))
                    Text(diagnosis, style = MaterialTheme.typography.bodyMedium)
                }
            }
            Spacer(Modifier.height(16.dp))

            // Refresh runs apart from the poll loop and can overlap a polling fetch; a failure
            // during it stops polling through stopPoll.
            Button(
                onClick = { scope.launch { fetchOnce() } },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(24.dp),
                colors = ButtonDefaults.buttonColors(containerColor = BrandPrimary),
            ) { Text("立即刷新") }

            Spacer(Modifier.height(8.dp))

            // The button toggles on the polling flag: stop when running, otherwise set the flag
            // and start a new loop.
            OutlinedButton(
                onClick = {
                    if (polling.value) stopPoll()
                    else {
                        polling.value = true
                        pollJob.value = scope.launch {
                            // stopPoll clears the flag and cancels this loop at once. It also ends
                            // when the composition's scope is cancelled as the screen leaves.
                            while (polling.value && isActive) {
                                // The delay starts only after each fetch returns, so one pass
                                // takes the fetch time plus 2000 ms, up to about 7 s when the
                                // reply times out.
                                fetchOnce()
                                delay(2000)
                            }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(24.dp),
            ) {
                // The label follows the polling flag, so it flips back by itself when a fetch
                // stops polling.
                Text(if (polling.value) "停止 2 秒自动刷新" else "每 2 秒自动刷新")
            }

            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Big value over a small gray label; the caller's modifier carries the row weight and the vertical
 * padding is added to it.
 */
@Composable
private fun StatCell(
    label: String,
    value: String,
    color: Color,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier.padding(vertical = 10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(value,
            color = color,
            fontWeight = FontWeight.Bold,
            fontSize = 24.sp)
        Text(label,
            color = Color.Gray,
            style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun MetaRow(label: String, value: String, color: Color = Color.DarkGray) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(label,
            color = if (color == Green) Green else Color.Gray,
            style = MaterialTheme.typography.bodySmall
        )
        Text(value,
            color = color,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun LegendDot(label: String, color: Color) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Box(
            modifier = Modifier
                .size(8.dp)
                .background(color, RoundedCornerShape(4.dp))
        )
        Spacer(Modifier.width(4.dp))
        Text(
            label,
            color = Color.Gray,
            fontSize = 11.sp
        )
    }
}
