package com.ixvono.device.ui.pages.devicemanager

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 设备管理页状态文字：ESP32 已连接时为绿色，否则为灰色。
 */
internal class DeviceManagerScreenStatusText(
    private val text: String,
    private val state: State<DeviceManagerViewModel.UiState>
) {
    @Composable
    operator fun invoke() {
        // Reading state.value in composition re-colours this Text whenever esp32Connected changes,
        // but the text itself is fixed at construction and never follows state.
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            color = if (state.value.esp32Connected) Green else Color.Gray,
            fontSize = 11.sp
        )
    }
}
