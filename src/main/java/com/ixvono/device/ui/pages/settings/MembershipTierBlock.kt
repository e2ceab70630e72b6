package com.ixvono.device.ui.pages.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvono.device.data.api.Product

/** 模型增量 + 云盘扩容区块 */
internal class MembershipTierBlock(
    private val state: SettingsViewModel.UiState,
    private val onNavigateWithArgs: (route: String, code: String, days: String) -> Unit
) {

    /** 模型增量 + 云盘扩容列表 */
    @Composable
    fun ColumnScope.TierBlock() {
    Text("模型增量", fontSize = 12.sp, color = Color.Gray, modifier = Modifier.padding(bottom = 3.dp))
    state.modelIncrements.forEach { product ->
        val eligible = state.isIncrementAvailable(product)
        // Ineligible rows are still listed, greyed out, but they cannot be tapped.
        val clickMod = if (eligible) {
            Modifier.clickable {
                // Integer division drops the partial month and one more month is subtracted, with
                // a floor of 1. For example, 95 days gives 95/30 − 1 = 2, and 40 days gives 0,
                // which becomes 1.
                val remainingMonths = maxOf(1, (state.memberRemainingDays / 30) - 1)
                onNavigateWithArgs("increment_checkout", product.code, remainingMonths.toString())
            }
        } else Modifier
        // Padding comes after the clickable modifier, so the vertical padding counts as part of
        // the tap area.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(clickMod)
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            val displayName = product.name ?: product.code
            Text(displayName, fontSize = 13.sp,
                color = if (eligible) Color.DarkGray else Color.Gray.copy(alpha = 0.5f))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A missing price shows a dash and not 0.
                val price = product.priceYuan ?: "—"
                Text("¥$price", fontSize = 13.sp, color = PriceRed, fontWeight = FontWeight.Medium)
                // Increments always show a monthly suffix, whatever their period.
                Text("/月", fontSize = 11.sp, color = Color.Gray)
                Text(" ›", fontSize = 16.sp, color = Color.LightGray)
            }
        }
    }

    Spacer(Modifier.height(6.dp))
    // ── 云盘扩容 ──
    val diskEligible = state.isPro
    // Every disk row has the same eligibility, taken only from isPro.
    val diskSuffix = if (!diskEligible) "（需先升级为高级会员）" else ""
    Text("云盘扩容$diskSuffix", fontSize = 12.sp, color = Color.Gray, modifier = Modifier.padding(bottom = 3.dp))
    state.cloudDisks.forEach { product ->
        val eligible = diskEligible
        val clickMod = if (eligible) {
            Modifier.clickable {
                val remainingMonths = maxOf(1, (state.memberRemainingDays / 30) - 1)
                // Disks use the same checkout route and month count as model increments.
                onNavigateWithArgs("increment_checkout", product.code, remainingMonths.toString())
            }
        } else Modifier
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(clickMod)
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            val displayName = product.name ?: product.code
            Text(displayName, fontSize = 13.sp,
                color = if (eligible) Color.DarkGray else Color.Gray.copy(alpha = 0.5f))
            Row(verticalAlignment = Alignment.CenterVertically) {
                val price = product.priceYuan ?: "—"
                // 周期 ≥ 365 天按年显示，≥ 30 天按月显示
                val periodSuffix = if ((product.periodDays ?: 0) >= 365) {
                    "/${(product.periodDays ?: 0) / 365}年"
                } else if ((product.periodDays ?: 0) >= 30) "/月" else ""
                Text("¥$price", fontSize = 13.sp, color = PriceRed, fontWeight = FontWeight.Medium)
                // The year count is truncated: 730 days shows "/2年" and 400 days shows "/1年". A
                // null period or one under 30 days shows no suffix.
                Text(periodSuffix, fontSize = 11.sp, color = Color.Gray)
                Text(" ›", fontSize = 16.sp, color = Color.LightGray)
            }
        }
    }
    }

}
