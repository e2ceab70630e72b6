/*
 * Renders a membership page from the view model's state: a spinner while loading, otherwise a
 * scrolling column with a card of active subscriptions followed by products grouped under fixed
 * type headings. The view model supplies a state flow holding isLoading, subscriptions and
 * products, and this screen reads it without changing it. A product counts as active when its code
 * matches the product code of a subscription that passes the active filter, and then it shows a
 * status label instead of a buy button. Buying goes through createOrderAndPay, and the onNavigate
 * callback receives an order detail route built from the returned id.
 */
package com.ixvono.device.ui.pages.membership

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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * These three colors are top-level and not private, unlike BgGray, so they can be used outside
 * this file.
 */
val BrandPrimary = Color(0xFF0D4A5A)
val PriceRed = Color(0xFFE53935)
val GreenSuccess = Color(0xFF34A853)
private val BgGray = Color(0xFFF2F4F7)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MembershipScreen(
    onNavigate: (String) -> Unit = {},
    model: MembershipViewModel = viewModel(),
) {
    // Each new value from model.s recomposes the whole screen, so the loading switch, filters and
    // grouping below run again on every emission.
    val state by model.s.collectAsState()

    Scaffold(topBar = { TopAppBar(title = { Text("会员中心") }) }) { padding ->
        if (state.isLoading) {
            // While loading, only the spinner is drawn, centred inside the scaffold padding, so no
            // product or subscription content appears.
            Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) {
                CircularProgressIndicator()
            }
        } else {
            // Scaffold padding comes before background so the gray does not extend under the top
            // bar, and the inner 16dp padding comes after verticalScroll so it scrolls with the
            // content.
            Column(
                Modifier
                    .padding(padding)
                    .fillMaxSize()
                    .background(BgGray)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp)
            ) {
                // 当前订阅状态
                val activeSubs = state.subscriptions
                    .filter { it.status == "active" && (it.remainingDays ?: 0) > 0 }
                // A subscription passes the filter only if its status equals "active" and its
                // remainingDays is above zero. A null value counts as 0, so remainingDays of null,
                // 0 or -3 leaves it out, and the card is skipped when nothing passes.
                if (activeSubs.isNotEmpty()) {
                    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp)) {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            activeSubs.forEach { sub ->
                                // 剩余天数徽章
                                Surface(color = GreenSuccess, shape = RoundedCornerShape(4.dp)) {
                                    // The filter guarantees remainingDays is positive here, so the
                                    // fallback 0 never shows.
                                    Text(
                                        "${sub.remainingDays ?: 0}天剩余",
                                        Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                                        color = Color.White,
                                        fontSize = 11.sp
                                    )
                                }
                            }
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                }

                // 按类型分组展示产品
                val grouped = state.products.groupBy { it.type ?: "other" }
                // Headings follow this list, not the order of products. Any other type, including
                // null types grouped as "other", gets no section.
                val order = listOf("membership", "model_plan", "cloud_host", "cloud_disk", "token_plan")

                for (type in order) {
                    // A type with no products is skipped entirely, so its heading is not drawn
                    // either.
                    val items = grouped[type] ?: continue
                    Text(
                        typeLabel(type),
                        modifier = Modifier.padding(top = 16.dp, bottom = 8.dp),
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.Bold
                    )
                    items.forEach { product ->
                        val isActive = activeSubs.any { it.product?.code == product.code }
                        Card(
                            Modifier
                                .fillMaxWidth()
                                .padding(vertical = 4.dp),
                            shape = RoundedCornerShape(12.dp),
                        ) {
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .padding(16.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text("${product.code}", Modifier.weight(1f), fontWeight = FontWeight.Bold)
                                if (isActive) {
                                    Text("已开通", color = GreenSuccess, fontSize = 12.sp)
                                } else {
                                    // A single product is ordered and paid here, then its order detail opens.
                                    TextButton(onClick = { model.createOrderAndPay(product.code) { id -> onNavigate("order_detail/$id") } }) {
                                        Text("购买", color = BrandPrimary)
                                    }
                                }
                            }
                        }
                    }
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

private fun typeLabel(type: String) = when (type) {
    "membership" -> "会员套餐"
    "model_plan" -> "大模型套餐"
    "cloud_host" -> "智能体云主机"
    "cloud_disk" -> "云盘扩容"
    "token_plan" -> "Token 增量包"
    else -> "其他"
}

/**
 * Returns a price-period suffix. For example, 730 gives "/2年", 400 gives "/1年" through integer
 * division, 90 gives "/月", 7 gives "/7天", and null gives "月" with no leading slash.
 */
internal fun periodLabel(days: Int?) = when {
    days == null -> "月"
    days >= 365 -> "/${days / 365}年"
    days >= 30 -> "/月"
    else -> "/${days}天"
}
