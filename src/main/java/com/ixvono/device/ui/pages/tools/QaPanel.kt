/*
 * Lays out a tool page that generates a text and then saves or copies it. The page has a generate
 * button, a scrolling result area and a row of save and copy buttons. The composable holds no
 * state of its own: the caller passes in the text, the busy flag and the error, and receives the
 * three clicks. The caller must therefore update generatedText and isGenerating for the buttons
 * and the area to change.
 */
package com.ixvono.device.ui.pages.tools

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Brand = Color(0xFF059669)

object BlTextStyles {
    val topBarTitle = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.Bold)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BlTopBar(title: @Composable () -> Unit) {
    // Hands the title slot straight to Material 3's TopAppBar, which needs the experimental opt-in
    // above.
    TopAppBar(title = title)
}

/** Generates today's text of one kind from the transcripts, then saves it as a note or copies it. */
@Composable
fun QaPanel(
    title: String,
    templateKey: String,
    generatedText: String,
    isGenerating: Boolean,
    onGenerate: () -> Unit,
    onSave: () -> Unit,
    onCopy: () -> Unit,
    error: String? = null,
    modifier: Modifier = Modifier,
) {
    // The test tag is qa_ followed by templateKey, so templateKey x gives qa_x and tests can find
    // each panel by its kind.
    Column(
        modifier.fillMaxSize().background(Color(0xFFF5F5F5)).padding(16.dp).testTag("qa_$templateKey"),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Disabled while isGenerating, so onGenerate cannot fire again until the caller clears the
        // flag.
        Button(
            onClick = onGenerate, enabled = !isGenerating, modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Brand)
        ) {
            if (isGenerating) CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
            else Text("生成$title")
        }
        // weight(1f) gives the result area all the height the buttons leave, which keeps the save
        // and copy row at the bottom. Long text scrolls inside the area.
        Surface(Modifier.fillMaxWidth().weight(1f), shape = RoundedCornerShape(12.dp), color = Color.White) {
            // While generatedText is empty, the area shows the error if one is set and otherwise a
            // gray prompt. Any text at all hides the error.
            Text(
                generatedText.ifEmpty { error ?: "根据今日录音转写生成$title" },
                color = if (generatedText.isEmpty()) Color.Gray else Color(0xFF222222), fontSize = 15.sp,
                modifier = Modifier.verticalScroll(rememberScrollState()).padding(14.dp)
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Save and copy need non-blank text, while the area above checks only for empty. A
            // text of just spaces is shown in dark but leaves both buttons disabled.
            OutlinedButton(onClick = onSave, enabled = generatedText.isNotBlank(), modifier = Modifier.weight(1f)) { Text("保存") }
            OutlinedButton(onClick = onCopy, enabled = generatedText.isNotBlank(), modifier = Modifier.weight(1f)) { Text("复制") }
        }
    }
}
