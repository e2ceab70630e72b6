package com.ixvono.device.ui.pages.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun MembershipSectionStateBadge(state: SettingsViewModel.UiState) {
        val remain = state.basicRemainingDays
        // The remaining-days suffix is added only when the count is positive; zero or negative
        // shows the activated label alone.
        val stateText = "已激活" + (if (remain > 0) " · 剩余${remain}天" else "")
        Text(stateText,
            color = Color.White,
            fontSize = 10.sp,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp))
}
