/*
 * Shows one order's details, its deployment progress and a WeChat binding link, all read from the
 * state flow s of OrderDetailViewModel. The order loads when the screen opens or orderId changes,
 * and polling is stopped when the screen is disposed. The refresh button asks the view model to
 * reload and is disabled while it does. Until an order exists, the page shows only a spinner or a
 * failure message, and each card below appears only when its data is present.
 */
package com.ixvono.device.ui.pages.orders

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

private val Brand = Color(0xFF0D4A5A)
private val GreenSuccess = Color(0xFF34A853)
private val BgGray = Color(0xFFF2F4F7)

/** 订单详情：订单信息、部署进度（部署中时轮询）与微信绑定二维码。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrderDetailScreen(orderId: String, vm: OrderDetailViewModel = viewModel()) {
    // Both effects are keyed on orderId, so switching to another order reloads it and also runs
    // onDispose, which stops the previous polling.
    LaunchedEffect(orderId) { vm.load(orderId) }
    // Polling belongs to this screen: it stops when the screen leaves the composition.
    DisposableEffect(orderId) { onDispose { vm.stopPolling() } }
    val st by vm.s.collectAsState()
    val uri = LocalUriHandler.current

    Scaffold(topBar = {
        TopAppBar(title = { Text("订单详情") }, actions = {
            TextButton(onClick = { vm.refresh(orderId) }, enabled = !st.isRefreshing) { Text(if (st.isRefreshing) "刷新中..." else "刷新") }
        })
    }) { pad ->
        val order = st.order
        // A finished load with no order also lands here and shows the failure text;
        // return@Scaffold skips the detail column.
        if (st.isLoading || order == null) {
            Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.Center) {
                if (st.isLoading) CircularProgressIndicator() else Text("订单加载失败", color = Color.Gray, fontSize = 14.sp)
            }
            return@Scaffold
        }
        Column(
            Modifier.padding(pad).background(BgGray).fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The title falls back from the order name to the product name, then to a fixed word.
            DetailCard(order.orderName ?: order.product?.name ?: "订单") {
                // The order number falls back to "#" plus the id, and a null amount below shows as
                // ¥0.
                InfoRow("订单号", order.orderNo ?: "#${order.id}")
                InfoRow("状态", statusLabel(order.status))
                InfoRow("金额", "¥${order.amountYuan ?: "0"}")
                // A null pointsUsed counts as 0, so this row shows only for a positive count; a
                // null yuan discount shows as 0.
                if ((order.pointsUsed ?: 0) > 0) InfoRow("积分抵扣", "${order.pointsUsed} 积分 / ¥${order.pointsDiscountYuan ?: "0"}")
                // The period, paid-time and expiry rows are left out when null rather than shown
                // empty.
                order.periodDays?.let { InfoRow("有效期", "$it 天") }
                InfoRow("创建时间", formatTime(order.createdAt))
                order.paidAt?.let { InfoRow("支付时间", formatTime(it)) }
                order.expiresAt?.let { InfoRow("到期时间", formatTime(it)) }
            }
            if (st.steps.isNotEmpty() || st.progressMsg.isNotEmpty()) {
                // Three known statuses get labels; any other value is shown as it is, so "failed"
                // stays "failed", and null gives an empty suffix.
                val phase = when (st.progressStatus) { "pending" -> "排队中"; "deploying" -> "部署中"; "deployed" -> "已部署"; else -> st.progressStatus ?: "" }
                DetailCard("部署进度 $phase") {
                    // Each step shows its label, else its key, else nothing, next to its raw
                    // status text.
                    st.steps.forEach { InfoRow(it.label ?: it.key ?: "", it.status ?: "") }
                    if (st.progressMsg.isNotEmpty()) Text(st.progressMsg, color = Color.Gray, fontSize = 12.sp)
                }
            }
            // The card shows when the account is bound or a QR link exists; bound takes
            // precedence, hiding the link and the QR refresh button.
            if (st.wechatBound || st.wechatQrUrl != null) {
                DetailCard("微信绑定") {
                    if (st.wechatBound) Text("已绑定", color = GreenSuccess, fontSize = 13.sp)
                    else {
                        Text("打开二维码，用微信扫码绑定：", color = Color.Gray, fontSize = 12.sp)
                        // The link opens through the platform URI handler; with no URL, only the
                        // hint and the refresh button show.
                        st.wechatQrUrl?.let { url ->
                            Text(url, color = Brand, fontSize = 12.sp, textDecoration = TextDecoration.Underline,
                                modifier = Modifier.clickable { uri.openUri(url) })
                        }
                        TextButton(onClick = { vm.refreshQr() }) { Text("刷新二维码", color = Brand) }
                    }
                }
            }
        }
    }
}

@Composable
private fun DetailCard(title: String, content: @Composable () -> Unit) {
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = Color(0xFF222222))
            content()
        }
    }
}

@Composable
private fun InfoRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, fontSize = 13.sp, color = Color.Gray)
        Text(value, fontSize = 13.sp, color = Color.DarkGray)
    }
}
