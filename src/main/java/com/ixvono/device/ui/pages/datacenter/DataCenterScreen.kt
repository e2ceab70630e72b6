/*
 * Builds the data-center screen in Compose: it collects UiState from DataCenterViewModel and turns
 * taps into view model calls such as switchTab, toggleFolder, triggerSync, deleteFile and
 * setPlaying. From top to bottom it shows a header with pendant and glasses status, an optional
 * sync banner, category tabs, links to the AI tool routes, and then a spinner, an empty message or
 * a lazy list of date folders. The screen keeps one MediaPlayer in remembered state and passes it
 * and its setter to every date group, so starting playback in any row first releases the previous
 * player. Files are found by the last segment of their name under the app's filesDir: recordings
 * are read from sounds, and other media are probed across several folders and handed to another
 * app as a FileProvider URI.
 */
package com.ixvono.device.ui.pages.datacenter

import android.content.Intent
import android.net.Uri
import android.media.MediaPlayer
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixvono.device.IxvonoApp
import com.ixvono.device.repository.FileRepository
import java.util.Calendar

// ============================================================
// Colors
// ============================================================
private val NavyBg = Color(0xFF0F2B46)
private val PageBg = Color(0xFFF5F5F5)
private val Brand = Color(0xFF0D4A5A)
private val Green = Color(0xFF10B981)
private val Gray = Color(0xFF6B7280)

// ============================================================
// Main Screen
// ============================================================

@Composable
fun DataCenterScreen(vm: DataCenterViewModel = viewModel(), onNavigate: (String) -> Unit = {}) {
    // Each new UiState from the flow recomposes the whole screen, so every value below reflects
    // the latest state.
    val state by vm.uiState.collectAsState()
    // Only one player exists per screen; rows replace it through the setter passed to
    // DateGroupItem rather than holding their own.
    var mp by remember { mutableStateOf<MediaPlayer?>(null) }
    // DisposableEffect with Unit as its key runs once, and onDispose releases the player when the
    // screen leaves composition, so audio does not keep playing after navigating away.
    DisposableEffect(Unit) {
        onDispose { mp?.release(); mp = null }
    }

    Column(Modifier.fillMaxSize().background(PageBg)) {
        // Header — navy bg + device status
        Box(
            Modifier.fillMaxWidth().background(NavyBg)
                .statusBarsPadding()
                .padding(horizontal = 14.dp, vertical = 14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("数据中心", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text("文件管理", color = Color(0xFFD1D5DB), fontSize = 12.sp,
                    modifier = Modifier.padding(start = 10.dp).clickable { onNavigate("file_manager") })
                Spacer(Modifier.weight(1f))
                // Combined device status pill
                val pa = if (!state.pendantActivated) Color(0xFF94A3B8) else if (state.esp32Connected) Green else if (state.esp32Connecting) Color(0xFFFFC107) else Gray
                val pt = if (!state.pendantActivated) "未激活" else if (state.esp32Connected) "已连接" else if (state.esp32Connecting) "连接中…" else "未连接"
                val ga = if (!state.glassActivated) Color(0xFF94A3B8) else if (state.glassConnected) Green else if (state.glassConnecting) Color(0xFFFFC107) else Gray
                // The battery text is appended only when it is neither the "—" placeholder nor
                // empty, so a battery string b gives " · 已连接 b" and a missing one gives " · 已连接".
                val gt = if (!state.glassActivated) " · 未激活" else if (state.glassConnected) {
                    val b = state.glassBattery
                    if (b != "—" && b.isNotEmpty()) " · 已连接 $b" else " · 已连接"
                } else if (state.glassConnecting) " · 连接中…" else " · 未连接"
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(6.dp).clip(RoundedCornerShape(3.dp)).background(pa))
                    Spacer(Modifier.width(3.dp))
                    Text("吊坠 · $pt", color = Color(0xFFD1D5DB), fontSize = 11.sp)
                    Text(" | ", color = Gray, fontSize = 10.sp)
                    Box(Modifier.size(6.dp).clip(RoundedCornerShape(3.dp)).background(ga))
                    Spacer(Modifier.width(3.dp))
                    Text("眼镜$gt", color = Color(0xFFD1D5DB), fontSize = 11.sp)
                }
            }
        }

        // Sync banner — shown while syncing, with unsynced data or on error
        val syncing = state.espSyncing || state.glassSyncing
        // The banner appears while either device syncs, when an unsynced hint exists, or when the
        // phase equals the error marker "错误", even if nothing is syncing.
        val showSync = state.espSyncing || state.glassSyncing || state.unsyncedHint.isNotEmpty() || state.syncPhase == "错误"
        if (showSync) {
            val hasError = state.syncPhase == "错误"
            Box(
                Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(if (hasError) Color(0xFFFFF0F0) else Color(0xFFFFF7ED))
                    .padding(horizontal = 10.dp, vertical = 7.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // An error shows syncMsg, or "同步失败" if it is empty. While syncing, the
                        // phase and message are joined and trailing colons and spaces are trimmed,
                        // so phase "下载" with an empty message shows "下载" rather than "下载: ".
                        // Otherwise the unsynced hint is shown.
                        val text = if (hasError) state.syncMsg.ifEmpty { "同步失败" }
                        else if (syncing) (state.syncPhase + ": " + state.syncMsg).trimEnd(':', ' ')
                        else state.unsyncedHint
                        Text(text, color = if (hasError) Color.Red else Color(0xFF9A3412), fontSize = 12.sp, maxLines = 2)
                        // Progress bar when syncing with known progress
                        if (syncing && state.syncProgress > 0) {
                            Spacer(Modifier.height(4.dp))
                            LinearProgressIndicator(
                                progress = { state.syncProgress },
                                modifier = Modifier.fillMaxWidth().height(6.dp),
                                color = Color(0xFFEA580C),
                                trackColor = Color(0xFFFED7AA),
                            )
                        }
                    }
                    // The retry button appears only when the banner is up solely for the unsynced
                    // hint: no sync running, no error and an empty phase.
                    if (!syncing && !hasError && state.syncPhase.isEmpty()) {
                        Spacer(Modifier.width(8.dp))
                        Surface(
                            modifier = Modifier.clickable { vm.triggerSync() },
                            shape = RoundedCornerShape(5.dp),
                            color = Color(0xFFEA580C),
                        ) {
                            Text("重试", color = Color.White, fontSize = 10.sp,
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp))
                        }
                    }
                }
            }
        }

        // Category tabs
        Row(
            Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 6.dp, vertical = 8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each category gets an equal-weight column, and the active one is matched by key, so
            // the tab highlight follows state.activeTab rather than a local selection.
            for (cat in state.categories) {
                val active = state.activeTab == cat.key
                Column(
                    modifier = Modifier.weight(1f).clip(RoundedCornerShape(8.dp))
                        .background(if (active) Color(0xFFF0F9FF) else Color.Transparent)
                        .clickable { vm.switchTab(cat.key) }
                        .padding(vertical = 7.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(cat.icon, fontSize = 15.sp)
                    Text(cat.label, color = if (active) Brand else Gray, fontSize = 11.sp,
                        fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal)
                    // The local files of this category, whichever device they came from.
                    Text("${cat.count}", color = Gray, fontSize = 10.sp)
                }
            }
        }

        // AI tools on today's transcripts: AppNav's tools/* pages (待办事项 / 会议纪要 / 复盘总结)
        Row(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 14.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Text("AI 工具", color = Gray, fontSize = 12.sp)
            // Each label sends its fixed route through onNavigate; the screen itself does not
            // handle these routes.
            for ((label, route) in listOf("待办事项" to "tools/todo", "会议纪要" to "tools/minutes", "复盘总结" to "tools/review")) {
                Text(label, color = Brand, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.clickable { onNavigate(route) })
            }
        }

        // Loading wins over everything else, so an empty list is reported only after loading ends.
        if (state.loading) {
            Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
        } else if (state.dateGroups.isEmpty()) {
            Box(Modifier.fillMaxSize(), Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("📂", fontSize = 40.sp)
                    // If the active tab matches no category, the label falls back to an empty
                    // string and the text reads "暂无文件".
                    Text("暂无${state.categories.firstOrNull { it.key == state.activeTab }?.label ?: ""}文件", color = Gray, fontSize = 15.sp)
                    Text("连接设备后在\"设备管理\"页点击\"查看数据\"回到此处同步", color = Color.LightGray, fontSize = 12.sp)
                }
            }
        } else {
            LazyColumn(contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                state.dateGroups.forEach { group ->
                    item(key = group.date) { DateGroupItem(vm, group, state, mp, onNavigate) { mp = it } }
                }
            }
        }
    }
}

/** One date folder: its header folds it, and each file row offers play or open, transcript and delete. */
@Composable
private fun DateGroupItem(vm: DataCenterViewModel, group: DataCenterViewModel.DateGroup, state: DataCenterViewModel.UiState,
                          mp: MediaPlayer?, onNavigate: (String) -> Unit = {}, setMp: (MediaPlayer?) -> Unit) {
    // The recordings tab decides whether rows show a duration and whether the action is play/stop
    // or open.
    val recordings = state.activeTab == "recordings"
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(Color.White)) {
        Row(Modifier.fillMaxWidth().clickable { vm.toggleFolder(group.date) }.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text(if (group.open) "▾" else "▸", color = Gray, fontSize = 12.sp)
            Spacer(Modifier.width(6.dp))
            Text(group.dateDisplay, color = Brand, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            Text("${group.files.size} 个 · ${FileRepository.formatSize(group.totalSize)}", color = Gray, fontSize = 11.sp)
        }
        // Files are listed only while the folder is open. The open flag comes from the group in
        // state, so a toggle shows only after the view model publishes it.
        if (group.open) for (file in group.files) {
            // Playback is matched by name alone, so files with the same name in different groups
            // all show as playing.
            val playing = state.playingName == file.name
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(file.name, color = if (playing) Brand else Color.Black, fontSize = 13.sp, maxLines = 1)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Empty parts are dropped before joining. For example, a recording with ts
                        // 0, duration 125 and size 0 shows just "2:05".
                        val meta = listOf(fmtTime(file.ts), if (recordings) fmtDur(file.duration) else "",
                            if (file.size > 0) FileRepository.formatSize(file.size) else "").filter { it.isNotEmpty() }
                        Text(meta.joinToString(" · "), color = Gray, fontSize = 11.sp)
                        Spacer(Modifier.width(4.dp))
                        // The source tag is always shown, while the transcribed tag shows only
                        // when file.transcribed is true.
                        Tag(true, file.sourceLabel, Color(0xFFF0F9FF), Brand)
                        Spacer(Modifier.width(4.dp))
                        Tag(file.transcribed, "已转写", Color(0xFFECFDF5), Green)
                    }
                }
                if (recordings) RowAction(if (playing) "停止" else "播放", Green) {
                    // Stop releases the player and clears both the screen's reference and the
                    // playing name. Play delegates to playFile, which also stops any other file
                    // that is currently playing.
                    if (playing) { mp?.release(); setMp(null); vm.setPlaying(null) } else playFile(file, vm, mp, setMp)
                } else RowAction("打开", Brand) {
                    openMediaFile(file, when (state.activeTab) { "photos" -> "image/*"; "videos" -> "video/*"; else -> "*/*" })
                }
                // The name is URI-encoded so that slashes or spaces stay inside a single route
                // segment.
                if (file.transcribed) RowAction("转写", Brand) { onNavigate("transcript/${Uri.encode(file.name)}") }
                RowAction("删除", Color(0xFFEF4444)) { vm.deleteFile(file) }
            }
        }
    }
}

/**
 * The click modifier comes before padding, so the padded area is also tappable.
 */
@Composable
private fun RowAction(text: String, color: Color, onClick: () -> Unit) {
    Text(text, color = color, fontSize = 12.sp, modifier = Modifier.clickable(onClick = onClick).padding(horizontal = 6.dp, vertical = 4.dp))
}

/**
 * An invisible tag renders nothing, which lets callers place it without their own condition.
 */
@Composable
private fun Tag(visible: Boolean, text: String, color: Color, textColor: Color) {
    if (!visible) return
    Box(Modifier.clip(RoundedCornerShape(8.dp)).background(color).padding(horizontal = 5.dp, vertical = 1.dp)) {
        Text(text, color = textColor, fontSize = 9.sp)
    }
}

/**
 * Minutes are not wrapped into hours, so 3725 seconds gives "62:05", and seconds are zero-padded
 * to two digits.
 */
private fun fmtDur(sec: Int): String = "${sec / 60}:${(sec % 60).toString().padStart(2, '0')}"


/**
 * A ts of zero or less gives an empty string, which the caller filters out of the meta line.
 * Otherwise the ts is shown as 24-hour HH:mm in the device's default time zone, for example
 * "09:05".
 */
private fun fmtTime(ts: Long): String {
    if (ts <= 0) return ""
    val c = Calendar.getInstance(); c.timeInMillis = ts
    return "${c.get(Calendar.HOUR_OF_DAY).toString().padStart(2, '0')}:${c.get(Calendar.MINUTE).toString().padStart(2, '0')}"
}

/**
 * The steps run in order: stop and release the current player, clear the state, then look for
 * sounds/<name>. A missing file returns silently and leaves nothing playing.
 */
private fun playFile(file: DataCenterViewModel.FileItem, vm: DataCenterViewModel, currentMp: MediaPlayer?, setMp: (MediaPlayer?) -> Unit) {
    currentMp?.apply { try { stop() } catch (_: Exception) {}; try { release() } catch (_: Exception) {} }
    setMp(null); vm.setPlaying(null)
    try {
        val ctx = IxvonoApp.instance
        // Without a '/' the whole name is kept, so "a/b.wav" becomes "b.wav" and "b.wav" stays the
        // same. ifEmpty keeps the full name when it ends with '/'.
        val localName = file.name.substringAfterLast('/').ifEmpty { file.name }
        val f = java.io.File(ctx.filesDir, "sounds/$localName")
        if (!f.exists()) return
        MediaPlayer().apply {
            // A file that cannot be played releases this player before the error is swallowed.
            try { setDataSource(f.absolutePath); prepare(); start() } catch (e: Exception) { release(); throw e }
            // On completion the player releases itself and clears both the screen's reference and
            // the playing name, so the row returns to "播放". State is set only after start
            // succeeds, because any failure jumps to the outer catch first.
            setOnCompletionListener { it.release(); setMp(null); vm.setPlaying(null) }
        }.also { setMp(it); vm.setPlaying(file.name) }
    } catch (_: Exception) {}
}

/**
 * Looks in the glasses' photo, video and nested photo folders, the sound folder, the glasses'
 * documents and the top-level photo, video and document folders in that order, and the first
 * existing file wins. The authority must match the manifest's "<packageName>.fileprovider" entry or
 * getUriForFile throws. FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
 * application context. Failures, including no app to handle the type, are silently ignored.
 */
private fun openMediaFile(file: DataCenterViewModel.FileItem, mimeType: String) {
    try {
        val ctx = IxvonoApp.instance
        // This uses the same last-segment rule as playFile, so files from different remote folders
        // that share a name resolve to the same local file.
        val localName = file.name.substringAfterLast('/').ifEmpty { file.name }
        val locations = listOf(
            java.io.File(ctx.filesDir, "glasses/photos/$localName"),
            java.io.File(ctx.filesDir, "glasses/videos/$localName"),
            java.io.File(ctx.filesDir, "glasses/glasses/photos/$localName"),
            java.io.File(ctx.filesDir, "sounds/$localName"),
            java.io.File(ctx.filesDir, "glasses/documents/$localName"),
            java.io.File(ctx.filesDir, "photos/$localName"),
            java.io.File(ctx.filesDir, "videos/$localName"),
            java.io.File(ctx.filesDir, "documents/$localName"))
        // If no location exists, the function returns without any feedback.
        val f = locations.firstOrNull { it.exists() } ?: return
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", f)
        // The read grant lets the receiving app open the content URI, which it could not read
        // otherwise.
        val intent = Intent(Intent.ACTION_VIEW).apply { setDataAndType(uri, mimeType);
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        ctx.startActivity(intent)
    } catch (_: Exception) {}
}
