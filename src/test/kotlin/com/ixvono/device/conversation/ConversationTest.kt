package com.ixvono.device.conversation

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.ixvono.device.AppDriver
import com.ixvono.device.IxvonoApp
import com.ixvono.device.stubs.StandIns
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConversationTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val standIns = StandIns.start()
    private val app = AppDriver(rule)

    @After
    fun stop() = standIns.stop()

    /**
     * Waits up to 15 s by default. If the text never shows, the failure message includes the
     * screen texts.
     */
    private fun assertShows(text: String, ms: Long = 15_000) = assertTrue("not on screen: $text; ${app.screen()}", app.waitFor(text, ms))

    @Test
    fun textsGetStreamedRepliesThenTypeClearAndErrorDismiss() {
        app.launch().login()
        assertShows("今日暂无录音转写")
        app.steps("type 1 明天几点出发", "tapdesc 发送")
        assertShows("这是第 1 句，你说：明天几点出发")
        app.steps("type 1 记得带伞", "tapdesc 发送")
        assertShows("这是第 1 句，你说：记得带伞")
        // Choosing the AI type starts a new conversation; clearing empties it again.
        app.steps("tapdesc AI 类型", "tap QWEN")
        assertFalse("明天几点出发" in app.screen())
        app.steps("type 1 再问一次", "tapdesc 发送")
        assertShows("你说：再问一次")
        app.step("tapdesc 清空对话")
        assertFalse("再问一次" in app.screen())
        app.step("tap 眼镜拍照")
        // Without connected glasses, the photo action shows a notice that 关闭 dismisses.
        assertShows("眼镜未连接")
        app.step("tap 关闭")
        assertFalse("眼镜未连接" in app.screen())
    }

    @Test
    fun fallsBackToChatStreamWhenNoRealtimeSessionStarts() {
        // With no realtime session, the reply comes from the chat stream. It counts the messages
        // and echoes the last one with its length, 3 characters for 你好呀.
        standIns.ai.sessionStarts = false
        app.launch().login()
        app.steps("type 1 你好呀", "tapdesc 发送")
        assertShows("收到 1 条消息。最后一条 3 字：\n· 你好呀")
    }

    @Test
    fun overdueAnswerShowsItsMessage() {
        standIns.ai.overdue = true
        app.launch().login()
        app.steps("type 1 你好", "tapdesc 发送")
        assertShows("账号欠费，请充值后再试。")
    }

    @Test
    fun pickedImageAndFileGetAnswers() {
        app.launch().login()
        // Three hundred zero bytes in a .png file are typed image/png from the file name by the
        // picker's provider, and the reply repeats type and size.
        val png = File.createTempFile("photo", ".png").apply { writeBytes(ByteArray(300)) }
        app.steps("tap 图片/文件", "pick ${png.path}")
        assertShows("收到 1 条消息，一张 image/png 图片（300 字节）")
        val txt = File.createTempFile("notes", ".txt").apply { writeText("清单") }
        app.steps("tap 图片/文件", "pick ${txt.path}")
        assertShows("[文件: ${txt.name}]")
        // A text file is sent as a 文件 message plus a 9-character analysis request, which the reply
        // echoes as the last message.
        assertShows("最后一条 9 字：\n· 请分析以下文件内容")
    }

    @Test
    fun todoFromTodaysTranscriptsIsSavedAndCopied() {
        app.launch()
        // Transcripts are added after launch but before login, so the chat reports 2 once logged
        // in.
        StandIns.step("transcript", "上午和王经理开会，周五前交方案")
        StandIns.step("transcript", "下午给客户回电话确认报价")
        app.login()
        assertShows("今日已有 2 条录音转写，可直接提问")
        app.steps("tap 我", "tap 数据中心", "tap 待办事项", "tap 生成待办事项")
        assertShows("下午给客户回电话确认报价")
        val todo = app.screen().first { "上午和王经理开会，周五前交方案" in it }
        // The reply echoes a single message holding the extraction prompt and both transcripts.
        assertTrue(todo, todo.startsWith("收到 1 条消息。") && "请从中提取所有待办事项" in todo)
        app.steps("tap 保存", "tap 复制")
        val db = (RuntimeEnvironment.getApplication() as IxvonoApp).database.openHelper.readableDatabase
        db.query("SELECT type, content FROM notes").use { c ->
            assertTrue(c.moveToFirst())
            assertEquals("todo", c.getString(0))
            assertEquals(todo, c.getString(1))
            assertFalse(c.moveToNext())
        }
        val clip = RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(todo, clip.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun realtimeFailureAfterTheTextEndsTheLoading() {
        standIns.ai.thinkMs = 2500
        app.launch().login()
        app.steps("type 1 你好", "tapdesc 发送", "wait 1000")
        standIns.ai.stop()
        assertShows("对话失败")
        app.settle(500)
        assertTrue("the spinner is gone", rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun failedTodoShowsTheFailure() {
        app.launch().login()
        app.steps("tap 我", "tap 数据中心", "tap 待办事项")
        standIns.ai.stop()
        app.step("tap 生成待办事项")
        assertShows("生成失败")
    }
}
