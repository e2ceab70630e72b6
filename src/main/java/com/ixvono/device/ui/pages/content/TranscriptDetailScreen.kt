/*
 * Shows one recording's transcript. load runs once for each fileName, and the view model's
 * transcript flow supplies the row. The heading always shows the file name. A null row shows only
 * an empty-state note; otherwise the recording time, an optional duration and the text follow.
 */
package com.ixvono.device.ui.pages.content

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The stored speech-to-text of one recording. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TranscriptDetailScreen(fileName: String, vm: TranscriptDetailViewModel = viewModel()) {
    // Keyed on fileName, so opening another recording reloads, while a recomposition does not.
    LaunchedEffect(fileName) { vm.load(fileName) }
    val t by vm.transcript.collectAsState()
    Scaffold(topBar = { CenterAlignedTopAppBar(title = { Text("转写详情") }) }) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().background(Color.White)
            .verticalScroll(rememberScrollState()).padding(16.dp)) {
            Text(fileName, fontWeight = FontWeight.SemiBold)
            // The value is copied into a local so it can be smart-cast after the null check; a
            // delegated property can't be smart-cast.
            val e = t
            if (e == null) {
                Spacer(Modifier.height(12.dp))
                Text("暂无转写记录", color = Color.Gray)
                // Returning from the Column lambda leaves just the heading and the note on the
                // page.
                return@Column
            }
            // recordedAt is unix seconds; durationSec may be unknown.
            val at = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(e.recordedAt * 1000L))
            // Minutes are not capped at 60, and seconds are padded to two digits. For example, 125
            // gives " · 2:05" and 3725 gives " · 62:05".
            val dur = e.durationSec?.let { " · ${it / 60}:${(it % 60).toString().padStart(2, '0')}" } ?: ""
            Text("$at$dur", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(12.dp))
            // Null and empty text both show the placeholder; text made only of spaces is shown as
            // it is.
            Text(e.text?.ifEmpty { null } ?: "暂无转写内容", style = MaterialTheme.typography.bodyLarge)
        }
    }
}
