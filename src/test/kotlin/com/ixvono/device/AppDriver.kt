package com.ixvono.device

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ixvono.device.stubs.StandIns
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * Plays a person's part on MainActivity under Robolectric: the steps of the start command's steps
 * file (see README), for the start command and the tests alike.
 */
class AppDriver(private val rule: ComposeTestRule) {
    lateinit var scenario: ActivityScenario<MainActivity>
    private val shotDir = File(System.getProperty("shots", "target/screenshots")).absoluteFile

    init {
        // Each test gets a new Application, but two library singletons keep the one of the class's
        // first test: the ViewModel factory and the app's DataStore. Dropped here, so each test's
        // phone starts afresh (make the driver before the test writes to the app's prefs).
        fun clear(owner: Any?, field: java.lang.reflect.Field) = field.apply { isAccessible = true }.set(owner, null)
        clear(null, ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance"))
        val prefs = Class.forName("com.ixvono.device.data.prefs.AppPrefsKt").getDeclaredField("appPrefs\$delegate")
            .apply { isAccessible = true }.get(null)
        clear(prefs, prefs.javaClass.getDeclaredField("INSTANCE"))
    }

    fun launch(uri: String? = null): AppDriver {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        uri?.let { intent.action = Intent.ACTION_VIEW; intent.data = Uri.parse(it) }
        scenario = ActivityScenario.launch(intent)
        settle(1500)
        return this
    }

    /** Plays one line of a steps file. */
    fun step(line: String) {
        val cmd = line.substringBefore(' ')
        val arg = line.substringAfter(' ', "").trim()
        when (cmd) {
            "tap" -> first(hasText(arg)).performClick()
            "tapdesc" -> first(hasContentDescription(arg)).performClick()
            "taptag" -> first(hasTestTag(arg)).performClick()
            // type <n> <text>: into the n-th text field on screen (1 = first)
            "type" -> rule.onAllNodes(hasSetTextAction())[arg.substringBefore(' ').toInt() - 1]
                .performTextReplacement(arg.substringAfter(' '))
            // toggle <n>: the n-th checkbox or switch on screen
            "toggle" -> rule.onAllNodes(isToggleable())[arg.toInt() - 1].performClick()
            "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            "wait" -> settle(arg.toLong())
            "shot" -> shot(arg)
            // From here on the app's own timers (delays in screens) take wall-clock time, as on a phone,
            // instead of being skipped whenever the test waits for the app to settle.
            "realtime" -> rule.mainClock.autoAdvance = false
            else -> StandIns.step(cmd, arg) ?: error("unknown step: $line")
        }
        settle(300)
    }

    fun steps(vararg lines: String) = lines.forEach(::step)

    private fun first(matcher: SemanticsMatcher) = rule.onAllNodes(matcher).let { nodes ->
        check(nodes.fetchSemanticsNodes().isNotEmpty()) { "nothing on screen matches: ${matcher.description}" }
        // Scrolled into view first, as a person would, where it sits in a scrolling list.
        nodes[0].also { n -> runCatching { n.performScrollTo() } }
    }

    /** Lets real time pass for the app's threads and the main looper's delayed work. */
    fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (!rule.mainClock.autoAdvance) rule.mainClock.advanceTimeBy(50)
            Thread.sleep(50)
        }
        rule.waitForIdle()
    }

    /** Waits up to [ms] until [text] is on screen; true when it is. */
    fun waitFor(text: String, ms: Long = 10_000): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            if (screen().any { text in it }) return true
            settle(200)
        }
        return false
    }

    /** The texts on screen, in order: [typed text], [x]/[ ] toggles, <content descriptions>. */
    fun screen(): List<String> {
        val texts = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.text.isNotEmpty()) texts += "[${it.text}]" }
            n.config.getOrNull(SemanticsProperties.ToggleableState)?.let { texts += if (it == ToggleableState.On) "[x]" else "[ ]" }
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { texts += "<$it>" }
            n.children.forEach(::walk)
        }
        // Every root: the activity's and those of open dialogs.
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        return texts
    }

    fun shot(name: String) {
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            view.draw(canvas)
            // Dialogs are windows of their own: drawn centred on top of the activity.
            val wmg = Class.forName("android.view.WindowManagerGlobal").let { it.getMethod("getInstance").invoke(null) }
            @Suppress("UNCHECKED_CAST")
            val roots = wmg.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(wmg) as List<android.view.View>
            roots.filter { it !== view && it.width > 0 }.forEach { d ->
                canvas.drawColor(0x66000000)
                canvas.save(); canvas.translate((view.width - d.width) / 2f, (view.height - d.height) / 2f); d.draw(canvas); canvas.restore()
            }
            val out = File(shotDir, "$name.png").apply { parentFile?.mkdirs() }
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== screenshot: ${out.path}")
        }
    }

    /** Signs in through the login screen with the code the backend stand-in hands back. */
    fun login(phone: String = "13800138000") =
        steps("type 1 $phone", "tap 获取验证码", "wait 500", "toggle 1", "tap 登录/注册", "wait 1000")
}
