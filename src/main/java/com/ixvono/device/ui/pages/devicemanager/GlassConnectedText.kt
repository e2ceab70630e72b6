package com.ixvono.device.ui.pages.devicemanager

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class GlassConnectedText(private val txt: String, private val state: State<DeviceManagerViewModel.UiState>) {
    @Composable
    operator fun invoke () {
        // Reading state.value here subscribes this composable to the state, so the text recolours
        // between Green and gray whenever glassConnected changes.
        Text(
            text = txt,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            color = if (state.value.glassConnected) Green else Color.Gray,
            fontSize = 11.sp
        )
    }

}
