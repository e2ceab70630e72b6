package com.ixvono.device.ui.pages.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.MembershipSectionPlans(
    state: SettingsViewModel.UiState,
    vm: SettingsViewModel,
    onNavigateWithArgs: (String, String, String) -> Unit,
) {
        Text("大模型套餐", fontSize = 12.sp, color = Color.Gray,
            modifier = Modifier.padding(bottom = 3.dp))
        // 已是 Pro 时，除已购套餐外的选项都锁定
        val proLocked = state.isPro
        for (p in state.proModelPlans) {
            PlanSelectRow(
                title = p.name ?: p.code,
                price = p.priceYuan ?: "—",
                periodDays = p.periodDays ?: 0,
                tokens = p.attrs?.tokens ?: "",
                bestValue = state.activeSubOf(p.id) != null,
                checked = state.selectedModelPlanCode == p.code,
                locked = proLocked && p.code != state.ownedModelPlanCode,
                onClick = { vm.selectModelPlan(p.code) },
            )
        }
        Spacer(Modifier.height(6.dp))
        Text("智能体云主机", fontSize = 12.sp, color = Color.Gray,
            modifier = Modifier.padding(bottom = 3.dp))
        for (p in state.cloudHosts) {
            PlanSelectRow(
                title = p.name ?: p.code,
                price = p.priceYuan ?: "—",
                periodDays = p.periodDays ?: 0,
                tokens = "",
                bestValue = state.activeSubOf(p.id) != null,
                checked = state.selectedHostCode == p.code,
                locked = proLocked && p.code != state.ownedHostCode,
                onClick = { vm.selectHost(p.code) },
            )
        }
        Spacer(Modifier.height(8.dp))

        val canCheckout = state.canCheckout
        // An incomplete selection takes precedence, so Pro users see the renewal text only once
        // both choices are made.
        val actionLabel = when {
            !canCheckout -> "请选择模型套餐与云主机"
            proLocked -> "立即续费（大模型 + 云主机）"
            else -> "立即下单（大模型 + 云主机）"
        }
        Button(
            onClick = { if (canCheckout) onNavigateWithArgs("checkout", state.selectedModelPlanCode, state.selectedHostCode) },
            enabled = canCheckout,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            colors = ButtonDefaults.buttonColors(containerColor = BrandPrimary,
                disabledContainerColor = Color(0xFFC7D4DA)),
        ) {
            MembershipSectionButtonLabel(actionLabel)
        }
}
