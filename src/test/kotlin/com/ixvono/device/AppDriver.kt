package com.ixvono.device

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ContentProvider
import android.content.ContentValues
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
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ixvono.device.stubs.StandIns
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowContentResolver
import java.io.File
import java.net.URLConnection
import java.time.Duration

/**
 * Plays a person's part on MainActivity under Robolectric: the steps of the start command's steps
 * file (see README), for the start command and the tests alike.
 */
class AppDriver(private val rule: ComposeTestRule) {
    lateinit var scenario: ActivityScenario<MainActivity>
    private val shotDir = File(System.getProperty("shots", "target/screenshots")).absoluteFile
    private val services = mutableMapOf<String, ServiceController<Service>>()
    private var startId = 0

    init {
        // Classes outlive a test under Robolectric, so a new test's app starts as a new process would:
        // without the view model factory and the prefs DataStore that an earlier test's app cached.
        // (Done when the driver is made, so a test may write the app's prefs before it launches.)
        val app = ApplicationProvider.getApplicationContext<Application>()
        if (app !== lastApp) {
            lastApp = app
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
            val prefs = Class.forName("com.ixvono.device.data.prefs.AppPrefsKt").getDeclaredField("appPrefs\$delegate").apply { isAccessible = true }.get(null)
            prefs.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(prefs, null)
        }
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
            // home: the app goes to the background (its activity is stopped); open: it comes back
            "home" -> scenario.moveToState(Lifecycle.State.CREATED)
            "open" -> scenario.moveToState(Lifecycle.State.RESUMED)
            "wait" -> settle(arg.toLong())
            "shot" -> shot(arg)
            // From here on the app's own timers (delays in screens) take wall-clock time, as on a phone,
            // instead of being skipped whenever the test waits for the app to settle.
            "realtime" -> rule.mainClock.autoAdvance = false
            // pick <file>: answers the open file picker with that file, as a content URI
            "pick" -> pick(File(arg).takeIf { it.exists() } ?: File("..", arg))
            // watch <ms> [name]: for that long, prints the texts whenever they change (and shoots name-1, name-2...)
            "watch" -> watch(arg.substringBefore(' ').toLong(), arg.substringAfter(' ', ""))
            // notes: prints the notes the app has saved (the AI tools' 保存)
            "notes" -> ApplicationProvider.getApplicationContext<IxvonoApp>().database.openHelper.readableDatabase
                .query("SELECT type, content FROM notes").use { c -> while (c.moveToNext()) println("== note [${c.getString(0)}]: ${c.getString(1)}") }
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
            services()
            if (!rule.mainClock.autoAdvance) rule.mainClock.advanceTimeBy(50)
            Thread.sleep(50)
        }
        rule.waitForIdle()
    }

    /**
     * Android's part for the app's own services: one the app starts is created and gets the start
     * command; one the app stops, or that stops itself, is destroyed.
     */
    private fun services() {
        val system = shadowOf(ApplicationProvider.getApplicationContext<Application>())
        generateSequence { system.nextStartedService }.forEach { intent ->
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Service>
            services.getOrPut(type.name) { Robolectric.buildService(type, intent).create() }.withIntent(intent).startCommand(0, ++startId)
        }
        generateSequence { system.nextStoppedService }.forEach { services.remove(it.component!!.className)?.destroy() }
        services.values.removeAll { c -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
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

    /** The texts on screen, in order: [typed text], [x]/[ ] toggles, <content descriptions>; none in the background. */
    fun screen(): List<String> {
        if (scenario.state != Lifecycle.State.RESUMED) return emptyList()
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

    /** The notifications the app shows, as {title: text}. */
    fun notifications() = shadowOf(ApplicationProvider.getApplicationContext<Application>().getSystemService(NotificationManager::class.java))
        .allNotifications.map { "{${it.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}}" }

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

    /** The texts seen on screen within [ms], each change once, in order. */
    fun watch(ms: Long, name: String = ""): List<List<String>> {
        val seen = mutableListOf<List<String>>()
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            val now = screen() + notifications()
            if (now != seen.lastOrNull()) {
                seen += now
                println("== watch: " + now.joinToString(" | "))
                if (name.isNotEmpty()) shot("$name-${seen.size}")
            }
            settle(30)
        }
        return seen
    }

    /** The system's file picker: a content URI of [file], typed by its name, goes back to the app. */
    private fun pick(file: File) = scenario.onActivity { activity ->
        val request = checkNotNull(shadowOf(activity).nextStartedActivityForResult) { "no file picker is open" }
        val uri = Uri.parse("content://picked/${file.name}")
        shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        ShadowContentResolver.registerProviderInternal("picked", object : ContentProvider() {
            override fun onCreate() = true
            override fun getType(uri: Uri) = URLConnection.guessContentTypeFromName(uri.lastPathSegment)
            override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
            override fun insert(u: Uri, v: ContentValues?) = null
            override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
            override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        })
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    companion object {
        private var lastApp: Application? = null
    }

    /** Signs in through the login screen with the code the backend stand-in hands back. */
    fun login(phone: String = "13800138000") =
        steps("type 1 $phone", "tap 获取验证码", "wait 500", "toggle 1", "tap 登录/注册", "wait 1000")
}
