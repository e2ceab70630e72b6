package com.ixvono.device.ui.pages.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.MembershipSectionButtonLabel(label: String) {
        // White text relies on the button's container colour, including the disabled grey.
        Text(label, color = Color.White, fontSize = 13.sp)
}
