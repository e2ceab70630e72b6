package com.ixvono.device.ui.pages.devicemanager

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Same padding and 11sp size as GlassConnectedText, but always gray because it reads no connection
 * state.
 */
private class GrayText(private val txt: String) {
    @Composable
    operator fun invoke (){
        Text(
            text = txt,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            color = Color.Gray,
            fontSize = 11.sp
        )
    }

}
