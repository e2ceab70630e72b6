package com.ixvono.device.ui.pages.content

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.ixvono.device.IxvonoApp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * 固件不支持功耗诊断时的提示内容。
 */
private class PowerDiagnosticsColumnContent(
    private val scope: CoroutineScope,
    private val connected: Boolean,
    private val app: IxvonoApp,
    private val latestRaw: MutableState<JsonObject?>,
    private val unsupported: MutableState<Boolean>,
    private val samples: MutableState<List<DutySample>>,
    private val polling: MutableState<Boolean>
) {
    @Composable
    operator fun ColumnScope.invoke() {
            Column(modifier = Modifier.padding(20.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // contentDescription is null because the icon is decorative; screen readers
                    // announce the adjacent title text instead.
                    Icon(
                        Icons.Default.Warning,
                        contentDescription = null,
                        tint = Orange,
                        modifier = Modifier.size(20.dp)
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "固件不支持功耗诊断",
                        color = Color(0xFFB45309),
                        fontWeight = FontWeight.Bold
                    )
                }
                Spacer(Modifier.height(8.dp))
                // Names the missing wifi_stats command and the firmware to flash, so the user can
                // act on it.
                Text(
                    "当前设备固件为旧版本，未实现 wifi_stats 命令。请烧录 esp32_s3lc_lw.ino 低功耗固件后再试。",
                    color = Color.Gray,
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(Modifier.height(12.dp))
                // Retry runs in the caller's scope rather than composition, passing the same state
                // holders, so whatever fetchOnce writes reaches the screen that shows this notice.
                OutlinedButton(onClick = {
                    scope.launch {
                        // connected is the value captured when this content was built, so a retry
                        // uses that snapshot even if the link state has changed since.
                        fetchOnce(
                            connected = connected, app = app,
                            latestRaw = latestRaw, unsupported = unsupported, samples = samples, polling = polling
                        )
                    }
                }) { Text("重试") }
            }
    }
}
