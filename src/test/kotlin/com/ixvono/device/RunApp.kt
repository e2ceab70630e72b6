package com.ixvono.device

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ixvono.device.stubs.StandIns
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start command: boots IxvonoApp and MainActivity under Robolectric against the stand-ins and
 * plays a person's steps file (see README), printing the texts on screen after each step.
 *   mvn -B -q test -Dtest=RunApp -Dsteps=examples/tour.steps [-Duri=ixvono://ai/CODE]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class RunApp {
    @get:Rule
    val rule = createEmptyComposeRule()

    private lateinit var scenario: ActivityScenario<MainActivity>
    private val shotDir = File(System.getProperty("shots", "target/screenshots")).absoluteFile

    @Test
    fun start() {
        val stepsFile = System.getProperty("steps")?.let { p -> File(p).takeIf { it.exists() } ?: File("..", p) }
        val lines = stepsFile?.readLines().orEmpty()
        // "with <stand-in>" lines choose the stand-ins before the app starts; without any, all start.
        val standIns = StandIns.start(lines.filter { it.startsWith("with ") }.map { it.removePrefix("with ").trim() })
        try {
            val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            System.getProperty("uri")?.let { intent.action = Intent.ACTION_VIEW; intent.data = Uri.parse(it) }
            scenario = ActivityScenario.launch(intent)
            settle(1500)
            printScreen("start")
            for (raw in lines) {
                val line = raw.trim()
                if (line.isEmpty() || line.startsWith("#") || line.startsWith("with ")) continue
                step(line)
                printScreen(line)
            }
            if (lines.none { it.trim().startsWith("shot") }) shot("app-start")
        } finally {
            standIns.stop()
        }
    }

    private fun step(line: String) {
        val cmd = line.substringBefore(' ')
        val arg = line.substringAfter(' ', "").trim()
        when (cmd) {
            "tap" -> find { hasText(arg) }.performClick()
            "tapdesc" -> find { hasContentDescription(arg) }.performClick()
            "taptag" -> find { hasTestTag(arg) }.performClick()
            // type <n> <text>: into the n-th text field on screen (1 = first)
            "type" -> {
                val n = arg.substringBefore(' ').toInt()
                rule.onAllNodes(hasSetTextAction())[n - 1].performTextReplacement(arg.substringAfter(' '))
            }
            "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            "wait" -> settle(arg.toLong())
            "shot" -> shot(arg)
            else -> StandIns.step(cmd, arg) ?: error("unknown step: $line")
        }
        settle(300)
    }

    /** The first node that matches, exactly first, then as a substring of a longer text. */
    private fun find(matcher: () -> androidx.compose.ui.test.SemanticsMatcher): SemanticsNodeInteraction {
        val exact = rule.onAllNodes(matcher())
        if (exact.fetchSemanticsNodes().isNotEmpty()) return exact[0]
        error("nothing on screen matches")
    }

    /** Lets real time pass for the app's threads and the main looper's delayed work. */
    private fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
        rule.waitForIdle()
    }

    private fun printScreen(after: String) {
        val texts = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.text.isNotEmpty()) texts += "[${it.text}]" }
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { texts += "<$it>" }
            n.children.forEach(::walk)
        }
        walk(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("== after \"$after\": " + texts.joinToString(" | "))
    }

    private fun shot(name: String) {
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val out = File(shotDir, "$name.png").apply { parentFile?.mkdirs() }
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== screenshot: ${out.path}")
        }
    }
}
