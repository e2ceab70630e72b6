package com.ixvono.device.ui.pages.orders

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvono.device.data.api.Order

class OrderCardColumnContent(
    private val order: Order,
    private val model: OrdersViewModel,
    private val state: State<OrdersViewModel.UiState>,
) {

    /**
     * Reading state.value inside this composable means a change to payingId recomposes this card.
     * The content is wrapped in its own Column so the 14dp padding applies inside the caller's
     * ColumnScope.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(modifier = Modifier.padding(14.dp)) {

            // 订单号行
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // When orderNo is null, the numeric id is shown instead, e.g. id 42 gives "订单号
                // #42".
                Text(
                    text = "订单号 ${order.orderNo ?: "#${order.id}"}",
                    color = Color.Gray,
                    fontSize = 12.sp,
                )
                // Only "paid" and "pending" get their own colour. Any other status, including
                // null, falls back to gray. The badge background is always the text colour at 12%
                // alpha.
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
                // A null amount is shown as "¥0" rather than being left empty.
                Text(
                    "¥${order.amountYuan ?: "0"}",
                    color = PriceRed,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                )
                // This spacer is added even when periodDays is null and no period text follows.
                Spacer(Modifier.width(10.dp))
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
                // The pay button exists only for pending orders, so paid or unknown statuses never
                // offer payment.
                if (order.status == "pending") {
                    // The click handler is remembered per model and order, so it is rebuilt only
                    // when one of them changes.
                    Button(
                        onClick = remember(model, order) { PayOrderClick(model, order) },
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
}
