package com.ixvono.device.ui.pages.orders

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

// 订单列表：头部导航栏 + 订单卡片列表。

private val OrderBg = Color(0xFFF2F4F7)
private val Brand = Color(0xFF0D4A5A)
private val PriceRed = Color(0xFFE53935)
private val GreenPaid = Color(0xFF34A853)
private val OrangePending = Color(0xFFFF9800)
private val NavyBg = Color(0xFF0F2B46)

@Composable
fun OrdersScreen(
    model: OrdersViewModel = viewModel(),
    onNavigate: (String) -> Unit = {},
) {
    // The screen recomposes on each new state emitted by the model.
    val state by model.s.collectAsState()

    // Background comes before navigationBarsPadding, so the grey fills behind the navigation bar
    // while content stays above it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(OrderBg)
            .navigationBarsPadding(),
    ) {
        // 顶栏
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(NavyBg)
                .statusBarsPadding()
                .padding(horizontal = 14.dp, vertical = 14.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Text("我的订单", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }

        when {
            // Loading is checked before emptiness, so "暂无订单" never flashes while the list is still
            // loading.
            state.isLoading -> {
                // weight(1f) makes the box take only the height left under the top bar inside the
                // Column.
                Box(Modifier.fillMaxSize().weight(1f), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
            state.orders.isEmpty() -> {
                Box(Modifier.fillMaxSize().weight(1f), contentAlignment = Alignment.Center) {
                    Text("暂无订单", color = Color.Gray, fontSize = 14.sp)
                }
            }
            else -> {
                // weight(1f) bounds the list to the space under the top bar, so it scrolls there
                // instead of measuring its full height.
                LazyColumn(
                    modifier = Modifier.weight(1f).padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    items(state.orders) { order ->
                        // 单个订单卡片
                        Surface(
                            shape = RoundedCornerShape(12.dp),
                            color = Color.White,
                            tonalElevation = 1.dp,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Column(Modifier.padding(12.dp)) {
                                // 台号
                                Box(
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(4.dp))
                                        .background(Color(0xFFE8ECEF))
                                        .padding(horizontal = 10.dp, vertical = 2.dp),
                                ) {
                                    // A null table number leaves the label as just "台号：".
                                    Text("台号：${order.pitNo ?: ""}", color = Color(0xFF555555), fontSize = 12.sp)
                                }
                                Spacer(Modifier.height(8.dp))
                                // 金额
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(
                                        text = "${"%.1f".format(order.paymentMoney)}元",
                                        color = PriceRed,
                                        fontSize = 22.sp,
                                        fontWeight = FontWeight.Bold,
                                    )
                                }
                                Spacer(Modifier.height(8.dp))
                                // 商品名称 × X（带灰色圆点）
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(
                                        text = "•",
                                        color = Color(0xFFBBBBBB),
                                        fontSize = 8.sp,
                                        modifier = Modifier.padding(end = 6.dp),
                                    )
                                    Text("${order.goodsName} × 1", color = Color(0xFF333333), fontSize = 14.sp)
                                }
                                Spacer(Modifier.height(8.dp))
                                // 订单编号 + 状态
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // weight(1f) lets a long order number wrap, so the status text
                                    // stays at the right edge.
                                    Text("订单编号：${order.orderNo}", color = Color(0xFF888888), fontSize = 11.sp, modifier = Modifier.weight(1f))
                                    // Only "paid" and "pending" get their own colour; every other
                                    // status, including null, is grey.
                                    val stColor = when (order.status) {
                                        "paid" -> GreenPaid
                                        "pending" -> OrangePending
                                        else -> Color.Gray
                                    }
                                    Text(statusLabel(order.status), color = stColor, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                }
                                Spacer(Modifier.height(4.dp))
                                // 创建时间
                                Text("创建时间：${formatTime(order.createdAt)}", color = Color(0xFF999999), fontSize = 11.sp)
                                Spacer(Modifier.height(6.dp))
                                // 操作区
                                Row(horizontalArrangement = Arrangement.End, modifier = Modifier.fillMaxWidth()) {
                                    // Only "pending" offers payment and only "paid" offers 开管; any
                                    // other status gets no action and shows just its label.
                                    when (order.status) {
                                        "pending" -> {
                                            Button(
                                                onClick = { onNavigate(Routes.pay(order.orderNo)) },
                                                colors = ButtonDefaults.buttonColors(containerColor = Brand),
                                            ) {
                                                Text("立即支付", color = Color.White, fontSize = 12.sp)
                                            }
                                        }
                                        "paid" -> {
                                            Text(
                                                "开管",
                                                color = Brand,
                                                fontSize = 12.sp,
                                                modifier = Modifier.clickable { onNavigate(Routes.ota(order.orderNo)) },
                                            )
                                        }
                                        else -> {} // expired/cancelled：显示状态文字即可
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
 * Unknown statuses are shown as their raw value, and null as an empty string.
 */
private fun statusLabel(s: String?) = when (s) {
    "pending" -> "待支付"
    "paid" -> "已支付"
    "expired" -> "已过期"
    "cancelled" -> "已取消"
    else -> s ?: ""
}

private fun formatTime(t: String?): String {
    // A missing time shows as an empty label.
    if (t == null) return ""
    // ISO 时间取前 16 位，并把 "T" 换成空格
    return try {
        // substring throws when the text is shorter than 16 characters; the catch then returns it
        // whole. "yyyy-MM-ddTHH:mm:ss" becomes "yyyy-MM-dd HH:mm", dropping seconds and any zone
        // suffix.
        t.substring(0, 16).replace("T", " ")
    } catch (e: Exception) { t.take(16) }
}
