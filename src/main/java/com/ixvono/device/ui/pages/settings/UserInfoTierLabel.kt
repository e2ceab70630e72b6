package com.ixvono.device.ui.pages.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun UserInfoTierLabel(
    state: SettingsViewModel.UiState,
) {
            // Shows tier and remaining days joined by a middle dot, e.g. tier "Pro" with 30 days
            // gives "Pro · 30天".
            Text(
                text = "${state.tierLabel} · ${state.memberRemainingDays}天",
                color = GoldText,
                fontSize = 11.sp,
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            )
}
