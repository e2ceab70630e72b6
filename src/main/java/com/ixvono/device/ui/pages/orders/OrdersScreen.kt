/*
 * Renders the order list held by OrdersViewModel. It shows a navy header, then one of three
 * bodies: a spinner while loading, a placeholder when there are no orders, or a lazy list of white
 * order cards. The screen collects model.s once and passes that State object down to each card and
 * its pay label, so they read payingId for themselves. Tapping pay on a pending order calls
 * model.pay(order). While payingId equals that order's id, its button is disabled and shows an
 * in-progress label. statusLabel and formatTime are plain helpers that produce the card text.
 */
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
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.ixvono.device.data.api.Order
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
    // The State wrapper is kept alongside the delegated value so that cards get the holder itself
    // rather than a snapshot of the value.
    val stateHolder = model.s.collectAsState()
    val state by stateHolder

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
            // Loading is checked before emptiness, so a reload hides the current cards behind the
            // spinner even when orders is non-empty.
            state.isLoading -> {
                // weight(1f) makes the body take all the Column height left below the header.
                Box(Modifier.fillMaxSize().weight(1f), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
            // Reached only when not loading. An empty list shows the placeholder text instead of
            // an empty LazyColumn.
            state.orders.isEmpty() -> {
                Box(Modifier.fillMaxSize().weight(1f), contentAlignment = Alignment.Center) {
                    Text("暂无订单", color = Color.Gray, fontSize = 14.sp)
                }
            }
            else -> {
                LazyColumn(
                    modifier = Modifier.weight(1f).padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // No key is given, so cards are matched to orders by position when the list
                    // changes.
                    items(state.orders) { order ->
                        // 单个订单卡片
                        Surface(
                            shape = RoundedCornerShape(12.dp),
                            color = Color.White,
                            tonalElevation = 1.dp,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            // The card receives the model for the pay action and the State holder
                            // for payingId, not just the order.
                            OrderCardContent(order, model, stateHolder)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Known status codes map to Chinese labels. Any other code is shown as it is, for example
 * "refunded" stays "refunded", and null becomes an empty string.
 */
internal fun statusLabel(s: String?) = when (s) {
    "pending" -> "待支付"
    "paid" -> "已支付"
    "expired" -> "已过期"
    "cancelled" -> "已取消"
    else -> s ?: ""
}

/**
 * Null input yields an empty string rather than a placeholder.
 */
internal fun formatTime(t: String?): String {
    if (t == null) return ""
    // ISO 时间取前 16 位，并把 "T" 换成空格
    return try {
        // For a value shaped like yyyy-MM-ddTHH:mm:ss, the first 16 characters are
        // yyyy-MM-ddTHH:mm, which becomes yyyy-MM-dd HH:mm. A string shorter than 16 characters
        // makes substring throw. The catch then returns the whole string unchanged, with no T
        // replaced.
        t.substring(0, 16).replace("T", " ")
    } catch (e: Exception) { t.take(16) }
}

/**
 * Reading state.value inside this composable means a change to payingId recomposes this card.
 * The content is wrapped in its own Column so the 14dp padding applies inside the card's Surface.
 */
@Composable
private fun OrderCardContent(
    order: Order,
    model: OrdersViewModel,
    state: State<OrdersViewModel.UiState>,
) {
        Column(modifier = Modifier.padding(14.dp)) {

            // 订单号行
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // When orderNo is null, the id is shown with a leading "#" instead.
                Text(
                    text = "订单号 ${order.orderNo ?: "#${order.id}"}",
                    color = Color.Gray,
                    fontSize = 12.sp,
                )
                // Only paid and pending get their own colours; every other status, including null,
                // uses gray. The badge background is the text colour at 12% alpha.
                val (bg, fg) =
                    when (order.status) {
                        "paid" -> Pair(GreenPaid.copy(alpha = 0.12f), GreenPaid)
                        "pending" -> Pair(OrangePending.copy(alpha = 0.12f), OrangePending)
                        else -> Pair(Color.Gray.copy(alpha = 0.12f), Color.Gray)
                    }
                Surface(shape = RoundedCornerShape(10.dp), color = bg) {
                    OrderBadgeContent(order, fg)
                }
            }

            Spacer(Modifier.height(10.dp))
            HorizontalDivider(color = Color(0xFFF0F0F0))
            Spacer(Modifier.height(10.dp))

            // 产品名
            Text(
                text = order.orderName ?: order.product?.name ?: "订单",
                color = Color(0xFF222222),
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(6.dp))

            // 金额 + 有效期
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A null amountYuan is shown as ¥0.
                Text(
                    "¥${order.amountYuan ?: "0"}",
                    color = PriceRed,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.width(10.dp))
                // The validity text is omitted when periodDays is null, but the 10dp spacer before
                // it is still laid out.
                order.periodDays?.let { days ->
                    Text(
                        text = "有效期 ${days} 天",
                        color = Color.Gray,
                        fontSize = 12.sp,
                    )
                }
            }

            Spacer(Modifier.height(8.dp))

            // 时间 + 支付按钮
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = formatTime(order.createdAt),
                    color = Color(0xFFBBBBBB),
                    fontSize = 12.sp,
                )
                // Only pending orders get a pay button; all other statuses leave the time text
                // alone in the row.
                if (order.status == "pending") {
                    // The click lambda is remembered per model and order, so recompositions reuse
                    // it. enabled compares payingId with this card's id, so only the order being
                    // paid is disabled and other pending cards stay clickable.
                    Button(
                        onClick = remember(model, order) { payOrderClick(model, order) },
                        modifier = Modifier.height(32.dp),
                        enabled = state.value.payingId != order.id,
                        shape = RoundedCornerShape(20.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Brand),
                        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 0.dp),
                    ) {
                        PayButtonLabel(order, state)
                    }
                }
            }
        }
}

@Composable
private fun OrderBadgeContent(order: Order, fg: Color) {
    // Padding sits on the Text so the rounded Surface behind it grows to fit the label.
    Text(statusLabel(order.status), color = fg, fontSize = 11.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp))
}

/**
 * Returns the handler without running it; pay runs only when the button invokes the returned
 * lambda.
 */
private fun payOrderClick(model: OrdersViewModel, order: Order): () -> Unit = { model.pay(order) }

@Composable
private fun PayButtonLabel(order: Order, state: State<OrdersViewModel.UiState>) {
    // Reading state.value here means the label alone switches between "支付中..." and "立即支付" when
    // payingId changes to or from this order's id.
    Text(if (state.value.payingId == order.id) "支付中..." else "立即支付", color = Color.White, fontSize = 12.sp)
}
