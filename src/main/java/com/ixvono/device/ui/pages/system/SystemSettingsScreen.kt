/*
 * Edits four device settings held by the app-wide deviceRepo. Local Compose state starts from
 * fixed defaults and is overwritten once by the values read in LaunchedEffect. After that, the
 * controls show local state, and each change is written back through coroutines on the
 * composition's scope.
 */
package com.ixvono.device.ui.pages.system

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixvono.device.IxvonoApp
import kotlinx.coroutines.launch

/** The settings DeviceRepository stores: read when the page opens, written on each change. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SystemSettingsScreen() {
    val repo = IxvonoApp.instance.deviceRepo
    val scope = rememberCoroutineScope()
    var aiService by remember { mutableStateOf("") }
    var wakeWords by remember { mutableStateOf("") }
    var gain by remember { mutableStateOf(1f) }
    var noise by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        aiService = repo.getAiService()
        // Stored words are joined with a full-width comma, which the split below also accepts, so
        // they read back as the same set; toSet merges duplicates, so "a, a，b" is stored as {a,
        // b}.
        wakeWords = repo.getWakeWords().joinToString("，")
        gain = repo.getVolumeGain()
        noise = repo.getNoiseReduction()
    }
    Scaffold(topBar = { CenterAlignedTopAppBar(title = { Text("系统设置") }) }) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Every keystroke launches a write; the field keeps the typed text, while the repo
            // gets it trimmed.
            OutlinedTextField(value = aiService, onValueChange = { aiService = it; scope.launch { repo.setAiService(it.trim()) } },
                label = { Text("AI 服务") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            // Words are separated by either comma; blanks are dropped.
            OutlinedTextField(value = wakeWords, onValueChange = { v ->
                wakeWords = v
                scope.launch { repo.setWakeWords(v.split(',', '，').map { it.trim() }.filter { it.isNotEmpty() }.toSet()) }
            }, label = { Text("唤醒词（逗号分隔）") }, modifier = Modifier.fillMaxWidth())
            // Shown to one decimal, so 1.0 appears as "1.0x".
            Text("音量增益 ${"%.1f".format(gain)}x")
            // Dragging only updates the local gain and its label; the value, between 0.1 and 3, is
            // saved once, when the drag ends.
            Slider(value = gain, onValueChange = { gain = it }, valueRange = 0.1f..3f,
                onValueChangeFinished = { scope.launch { repo.setVolumeGain(gain) } })
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("降噪", modifier = Modifier.weight(1f))
                // The switch saves on each toggle, without waiting for any confirmation.
                Switch(checked = noise, onCheckedChange = { noise = it; scope.launch { repo.setNoiseReduction(it) } })
            }
        }
    }
}
