package com.ixvono.device.ui.pages.orders

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun ColumnScope.IncrementCheckoutCardContent(
    state: State<IncrementCheckoutViewModel.UiState>,
    viewModel: IncrementCheckoutViewModel,
) {
    Column(
        modifier = Modifier.padding(16.dp),
    ) {
        Text(
            "\u8d2d\u4e70\u6708\u6570",
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            color = Color(0xFF222222),
        )
        Spacer(Modifier.height(4.dp))
        Text(
            "\u6700\u591a\u53ef\u8d2d\u4e70 ${state.value.maxMonths} \u4e2a\u6708",
            fontSize = 12.sp,
            color = Color.Gray,
        )
        Spacer(Modifier.height(12.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // This shape is shared by both step buttons. The box uses its own shape with the same
            // 8dp radius.
            val rs = RoundedCornerShape(8.dp)

            // Disabled at 1, so this button never asks for fewer than one month. The lambda reads
            // state.value when clicked, so it steps from the current selection, not the one at
            // composition.
            OutlinedButton(
                onClick = { viewModel.selectMonths(state.value.selectedMonths - 1) },
                modifier = Modifier.size(40.dp),
                enabled = state.value.selectedMonths > 1,
                shape = rs,
                contentPadding = PaddingValues(0.dp),
            ) { }

            // weight(1f) gives this box the width left between the two fixed 40dp buttons and the
            // 8dp gaps.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(40.dp)
                    .border(1.dp, Color(0xFFE5E7EB), RoundedCornerShape(8.dp))
                    .background(Color.White, RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "${state.value.selectedMonths} \u4e2a\u6708",
                    fontSize = 16.sp,
                    color = BrandPrimary,
                    fontWeight = FontWeight.Medium,
                )
            }

            // Disabled once the selection reaches maxMonths. If maxMonths is 1 or less, both
            // buttons are disabled.
            OutlinedButton(
                onClick = { viewModel.selectMonths(state.value.selectedMonths + 1) },
                modifier = Modifier.size(40.dp),
                enabled = state.value.selectedMonths < state.value.maxMonths,
                shape = rs,
                contentPadding = PaddingValues(0.dp),
            ) { }
        }

        Spacer(Modifier.height(10.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Quick-pick options, limited to the allowed maximum
            listOf(1, 3, 6, 12)
                .filter { it <= state.value.maxMonths }
                .forEach { m ->
                    val sel = state.value.selectedMonths == m
                    Surface(
                        modifier = Modifier.clickable { viewModel.selectMonths(m) },
                        shape = RoundedCornerShape(16.dp),
                        color = if (sel) BrandPrimary else Color(0xFFE5E7EB),
                    ) {
                        Text(
                            "$m \u4e2a\u6708",
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                            fontSize = 12.sp,
                            color = if (sel) Color.White else Color(0xFF4A4040),
                        )
                    }
                }
        }
    }
}
