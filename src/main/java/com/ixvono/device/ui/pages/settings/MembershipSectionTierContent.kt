package com.ixvono.device.ui.pages.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.MembershipSectionTierContent(state: SettingsViewModel.UiState) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("千问 5M Token 赠送1年", color = Color.DarkGray, fontSize = 13.sp)
            // Branch order matters: activation wins even when basicFreeSub is set. A non-null
            // basicFreeSub without activation is shown as expired; otherwise nothing is bound yet.
            when {
                state.basicActivated -> {
                    // The badge draws white text, so it depends on this green surface behind it.
                    Surface(shape = RoundedCornerShape(10.dp), color = GreenSuccess) {
                        MembershipSectionStateBadge(state)
                    }
                }
                state.basicFreeSub != null -> {
                    Text("已到期 · 到「增量扩容」续费 ›", color = PriceRed, fontSize = 11.sp)
                }
                else -> {
                    Text("连接设备后自动激活", color = Color.Gray, fontSize = 11.sp)
                }
            }
        }
}
