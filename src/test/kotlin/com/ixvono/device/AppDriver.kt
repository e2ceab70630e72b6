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
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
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

    fun launch(uri: String? = null): AppDriver {
        // Statics outlive a test's Application (lifecycle's AndroidViewModelFactory keeps the first one, the
        // preferences DataStore the first one's files, so a login): each launch, before the app reads them, starts from none.
        fun clear(owner: Class<*>, on: Any?, field: String) = owner.getDeclaredField(field).apply { isAccessible = true }.set(on, null)
        clear(ViewModelProvider.AndroidViewModelFactory::class.java, null, "_instance")
        val prefs = Class.forName("com.ixvono.device.data.prefs.AppPrefsKt").getDeclaredField("appPrefs\$delegate").apply { isAccessible = true }.get(null)
        clear(prefs.javaClass, prefs, "INSTANCE")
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
            else -> StandIns.step(cmd, arg) ?: error("unknown step: $line")
        }
        settle(300)
    }

    fun steps(vararg lines: String) = lines.forEach(::step)

    private fun first(matcher: SemanticsMatcher) = rule.onAllNodes(matcher).let { nodes ->
        check(nodes.fetchSemanticsNodes().isNotEmpty()) { "nothing on screen matches: ${matcher.description}" }
        nodes[0]
    }

    /** Lets real time pass for the app's threads and the main looper's delayed work. */
    fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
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
        walk(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        return texts
    }

    fun shot(name: String) {
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val out = File(shotDir, "$name.png").apply { parentFile?.mkdirs() }
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== screenshot: ${out.path}")
        }
    }

    /** Signs in through the login screen with the code the backend stand-in hands back. */
    fun login(phone: String = "13800138000") =
        steps("type 1 $phone", "tap 获取验证码", "wait 500", "toggle 1", "tap 登录/注册", "wait 1000")
}
