/*
 * The conversation page. Apart from the type menu's open flag, it keeps no state of its own: it
 * draws ConversationViewModel's uiState and passes every tap to the view model. From top to
 * bottom, it stacks a title bar with link dots, an AI-type menu and a clear button, then status
 * banners, an optional error row, the message list, a row of tools and the input row. File picking
 * and the microphone permission go through activity-result launchers, whose callbacks call back
 * into the view model. The small composables at the end draw the single bubbles, the summary line
 * and the bar pieces.
 */
package com.ixvono.device.ui.pages.conversation

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixvono.device.service.AiService
import com.ixvono.device.ui.pages.conversation.ConversationViewModel.RealtimeState
import com.ixvono.device.ui.pages.conversation.ConversationViewModel.RecordState

/**
 * Brand colours the title bar, active tool icons, user bubbles, spinners and the enabled send
 * icon.
 */
private val Brand = Color(0xFF059669)
private val Bg = Color(0xFFF5F5F5)
/**
 * Internal so other files of the page can use it; here it greys out the send icon while the input
 * is blank.
 */
internal val ColorHint = Color(0xFFAAAAAA)

@Composable
fun ConversationScreen(vm: ConversationViewModel = viewModel()) {
    // The State object itself is passed to SummaryBubbleItem and InputPlaceholderSlot, while state
    // is the value read in this function.
    val uiState = vm.uiState.collectAsState()
    val state by uiState
    val ctx = LocalContext.current
    // GetContent hands back null when the user backs out of the picker, and then nothing is sent
    // to the view model.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) vm.onFilePicked(ctx, uri)
    }
    // Recording needs the microphone permission; once granted, the tap goes on to the recorder.
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) vm.toggleRecording()
    }
    // Shared with the LazyColumn below, so the effect can scroll that list.
    val listState = rememberLazyListState()
    // Follows the newest message, also while the VM streams into the last AI bubble.
    LaunchedEffect(state.messages.size, state.messages.lastOrNull()?.text) {
        // The summary header takes index 0, so index messages.size is the last message. With 3
        // messages, items 1 to 3 are the messages and the list scrolls to 3. The loading spinner
        // after them is not scrolled to.
        listState.animateScrollToItem(state.messages.size)
    }
    // Held with remember, so the menu closes again whenever the screen leaves composition.
    var typeMenu by remember { mutableStateOf(false) }

    // The list is the only child with weight, so the bars above and below keep their natural
    // height.
    Column(Modifier.fillMaxSize().background(Bg)) {
        // ── 标题栏 ──
        Row(
            Modifier.fillMaxWidth().background(Brand).padding(horizontal = 14.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("对话", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.size(10.dp))
            // One dot per device, bright when it is linked and faded when it is not.
            LinkDot("挂件", state.bleConnected)
            LinkDot("眼镜", state.glassConnected)
            Spacer(Modifier.weight(1f))
            Box {
                IconButton(onClick = { typeMenu = true }) {
                    Icon(Icons.Default.SmartToy, "AI 类型", tint = Color.White)
                }
                // Dismissing by tapping outside only closes the menu and leaves the AI type as it
                // was.
                DropdownMenu(expanded = typeMenu, onDismissRequest = { typeMenu = false }) {
                    // Each Type entry becomes an item labelled with its enum name. A tap closes
                    // the menu and then calls setAiType.
                    AiService.Type.entries.forEach { t ->
                        DropdownMenuItem(text = { Text(t.name) }, onClick = { typeMenu = false; vm.setAiType(t) })
                    }
                }
            }
            // Clearing needs no confirmation; the view model gets the call right away.
            IconButton(onClick = { vm.clearConversation() }) {
                Icon(Icons.Default.Delete, "清空对话", tint = Color.White)
            }
        }

        // The banner shows while realtime or glass mode is on, or while the realtime state is
        // anything but IDLE. So if the state stays ERROR after realtime ends, "实时语音出错" keeps
        // showing.
        if (state.realtimeActive || state.isGlassModeActive || state.realtimeState != RealtimeState.IDLE) {
            // This when has no else, so adding a RealtimeState stops it compiling until the new
            // state gets a label here.
            val label = when (state.realtimeState) {
                RealtimeState.IDLE -> "实时语音已开启"
                RealtimeState.CONNECTING -> "连接中…"
                RealtimeState.LISTENING -> "聆听中…"
                RealtimeState.THINKING -> "思考中…"
                RealtimeState.SPEAKING -> "回答中…"
                RealtimeState.ERROR -> "实时语音出错"
            }
            // Glass mode puts a prefix in front of the label; for example, LISTENING in glass mode
            // reads "眼镜 · 聆听中…".
            Banner((if (state.isGlassModeActive) "眼镜 · " else "") + label, Color(0xFFE8F5E9), Brand)
        }
        // The meeting banner is separate from the realtime one, so both can show at once.
        if (state.meetingActive) Banner("会议模式中", Color(0xFFFFF3E0), Color(0xFFE65100))
        // The error row is drawn whenever error is not null; its close button asks the view model
        // to clear it.
        state.error?.let { err ->
            Row(
                Modifier.fillMaxWidth().background(Color(0xFFFFEBEE)).padding(start = 14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) lets long errors wrap and keeps the close button at the right end.
                Text(err, color = Color(0xFFE53935), fontSize = 13.sp, modifier = Modifier.weight(1f))
                TextButton(onClick = { vm.dismissError() }) { Text("关闭") }
            }
        }

        // weight(1f) gives the list all the height left between the fixed bars.
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The summary header must stay the first item, because the scroll target above counts
            // on it being at index 0.
            item { SummaryBubbleItem(uiState) }
            // Ids are creation times, so the index keeps two messages of the same millisecond apart.
            itemsIndexed(state.messages, key = { i, m -> "${m.id}#$i" }) { _, msg -> MessageItemContent(msg, vm) }
            // The spinner follows the last message as one more item for as long as isLoading is
            // true.
            if (state.isLoading) item {
                CircularProgressIndicator(Modifier.padding(start = 16.dp).size(20.dp), color = Brand, strokeWidth = 2.dp)
            }
        }

        // ── 功能栏 ──
        Row(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 4.dp)) {
            // The realtime and meeting buttons change their label with the state and turn
            // Brand-coloured while active.
            ToolButton(Icons.Default.GraphicEq, if (state.realtimeActive) "结束语音" else "实时语音", state.realtimeActive) { vm.toggleRealtime() }
            ToolButton(Icons.Default.Groups, if (state.meetingActive) "结束会议" else "会议模式", state.meetingActive) { vm.toggleMeetingMode() }
            // The photo and attach buttons are never marked active; they only start actions.
            ToolButton(Icons.Default.CameraAlt, "眼镜拍照", false) { vm.captureGlassPhoto() }
            ToolButton(Icons.Default.AttachFile, "图片/文件", false) { picker.launch("*/*") }
            // While TTS plays, the read-aloud button becomes a stop button in the same place.
            if (state.ttsPlaying) ToolButton(Icons.Default.Stop, "停止朗读", true) { vm.stopTts() }
            else ToolButton(Icons.Default.VolumeUp, "朗读回复", false) { vm.speakLastReply() }
        }

        // ── 输入栏 ──
        Row(
            Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // While transcribing, the mic button is replaced by a spinner, so a new recording
            // can't start until transcription ends. Stopping a recording skips the permission
            // check. Starting one without RECORD_AUDIO first asks for it, and the grant callback
            // then starts recording.
            when (state.recordState) {
                RecordState.TRANSCRIBING ->
                    CircularProgressIndicator(Modifier.padding(12.dp).size(24.dp), color = Brand, strokeWidth = 2.dp)
                else -> IconButton(onClick = {
                    val granted = ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
                        PackageManager.PERMISSION_GRANTED
                    if (granted || state.recordState == RecordState.RECORDING) vm.toggleRecording()
                    else micPermission.launch(Manifest.permission.RECORD_AUDIO)
                }) {
                    // The icon reflects the recording state: a red stop icon while recording,
                    // otherwise the Brand mic.
                    if (state.recordState == RecordState.RECORDING) Icon(Icons.Default.Stop, "停止录音", tint = Color(0xFFE53935))
                    else Icon(Icons.Default.Mic, "录音", tint = Brand)
                }
            }
            // With weight(1f), the field takes the width left between the mic button and the send
            // button.
            Surface(Modifier.weight(1f), shape = RoundedCornerShape(20.dp), color = Bg) {
                // decorationBox gets the inner field as inner; InputPlaceholderSlot has to draw it
                // exactly once, or the text field is not shown. Past four lines, the text scrolls
                // inside the field.
                BasicTextField(
                    value = state.inputText,
                    onValueChange = { vm.onInputChanged(it) },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
                    textStyle = TextStyle(fontSize = 14.sp),
                    maxLines = 4,
                    decorationBox = { inner -> InputPlaceholderSlot(uiState, inner) }
                )
            }
            // Send is enabled only for input that is not blank, so input made only of spaces can't
            // be sent, and the icon switches to ColorHint at the same time.
            IconButton(onClick = { vm.sendMessage() }, enabled = state.inputText.isNotBlank()) {
                Icon(Icons.Default.Send, "发送", tint = if (state.inputText.isNotBlank()) Brand else ColorHint)
            }
        }
    }
}

/**
 * A 6dp dot and a label. When not linked, the dot fades to 35% alpha and the text to 60%.
 */
@Composable
private fun LinkDot(label: String, connected: Boolean) {
    Box(Modifier.padding(end = 4.dp).size(6.dp).background(if (connected) Color.White else Color.White.copy(alpha = 0.35f), CircleShape))
    Text(label, color = Color.White.copy(alpha = if (connected) 1f else 0.6f), fontSize = 11.sp, modifier = Modifier.padding(end = 8.dp))
}

/**
 * A full-width coloured strip with one line of status text.
 */
@Composable
private fun Banner(text: String, bg: Color, fg: Color) {
    Text(text, color = fg, fontSize = 13.sp, modifier = Modifier.fillMaxWidth().background(bg).padding(horizontal = 14.dp, vertical = 6.dp))
}

/**
 * The whole column is the tap target. The icon has no content description, so the label below it
 * names the action.
 */
@Composable
private fun ToolButton(icon: ImageVector, label: String, active: Boolean, onClick: () -> Unit) {
    Column(
        Modifier.clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(icon, null, Modifier.size(22.dp), tint = if (active) Brand else Color.Gray)
        Text(label, fontSize = 10.sp, color = if (active) Brand else Color.Gray)
    }
}

/** Header of the list: how many recordings were transcribed today. */
@Composable
internal fun SummaryBubble(count: Int) {
    // Any count above zero shows the count; for example, 3 gives "今日已有 3 条录音转写，可直接提问". Zero or
    // less shows the no-transcripts line.
    Text(
        if (count > 0) "今日已有 $count 条录音转写，可直接提问" else "今日暂无录音转写",
        color = Color.Gray, fontSize = 12.sp, textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(top = 10.dp)
    )
}

@Composable
internal fun UserBubble(msg: ConversationViewModel.MessageUi) {
    // Arrangement.End pushes the user's bubble to the right, and its width is capped at 280dp so
    // long text wraps.
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp), horizontalArrangement = Arrangement.End) {
        Surface(shape = RoundedCornerShape(14.dp), color = Brand) {
            Text(msg.text, color = Color.White, fontSize = 15.sp, modifier = Modifier.widthIn(max = 280.dp).padding(12.dp, 8.dp))
        }
    }
}

/** An AI reply; the VM streams into this message, and the speaker reads it aloud. */
@Composable
internal fun AiBubble(msg: ConversationViewModel.MessageUi, vm: ConversationViewModel) {
    // Bottom alignment keeps the speaker button level with the bubble's last line.
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp), verticalAlignment = Alignment.Bottom) {
        Surface(shape = RoundedCornerShape(14.dp), color = Color.White) {
            Text(msg.text, color = Color(0xFF222222), fontSize = 15.sp, modifier = Modifier.widthIn(max = 280.dp).padding(12.dp, 8.dp))
        }
        // It reads whatever text the bubble holds at the time of the tap, which is only partial
        // while a reply is still streaming.
        IconButton(onClick = { vm.speakText(msg.text) }, modifier = Modifier.size(32.dp)) {
            Icon(Icons.Default.VolumeUp, "朗读", Modifier.size(18.dp), tint = Color.Gray)
        }
    }
}

/**
 * A centred grey line with no bubble background, used for notices inside the conversation.
 */
@Composable
internal fun SystemBubble(text: String) {
    Text(text, color = Color.Gray, fontSize = 12.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
}
