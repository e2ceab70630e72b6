package com.ixvono.device.service

import com.ixvono.device.IxvonoApp
import com.ixvono.device.data.db.TranscriptEntity
import com.ixvono.device.stubs.AiStandIn
import java.io.IOException
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AiServiceTest {
    private lateinit var standIn: AiStandIn
    private val app get() = RuntimeEnvironment.getApplication() as IxvonoApp

    @Before fun setUp() { standIn = AiStandIn.start() }
    @After fun tearDown() = standIn.stop()

    @Test fun chatStreamJoinsSplitEventsUpToDone() = runBlocking {
        // Recorded now, so it counts as one of today's transcripts.
        app.transcriptRepo.insertOrIgnore(TranscriptEntity("a.wav", recordedAt = System.currentTimeMillis() / 1000, text = "上午开会"))
        val deltas = mutableListOf<String>()
        val history = listOf(ChatMessage("user", "你好"), ChatMessage("assistant", "嗯"), ChatMessage("user", "总结一下"))
        // Each streamed piece goes to the callback as it arrives, and the returned string is the
        // whole reply.
        val reply = AiService(app.transcriptRepo).chatStream(history, AiService.Type.QWEN, { deltas += it }, null)
        // The stand-in counts what it got: today's transcripts came first, as a system message.
        assertEquals("收到 4 条消息。最后一条 4 字：\n· 总结一下", reply)
        // More than three deltas shows the reply arrived in several stream events rather than one.
        assertTrue(deltas.size > 3)
        assertEquals(reply, deltas.joinToString(""))
    }

    @Test fun chatAndImageGetWholeReplies() = runBlocking {
        val ai = AiService(app.transcriptRepo)
        assertEquals("收到 1 条消息。最后一条 5 字：\n· 列出待办吧", ai.chat(listOf(ChatMessage("user", "列出待办吧")), AiService.Type.QWEN))
        val reply = ai.sendImageMessage(Base64.getEncoder().encodeToString(ByteArray(300)), "image/png")
        assertTrue(reply, reply.startsWith("收到 1 条消息，一张 image/png 图片（300 字节）"))
    }

    @Test fun httpErrorThrows() {
        System.setProperty("ixvono.dashscope", standIn.url + "/missing")
        val e = assertThrows(IOException::class.java) {
            runBlocking { AiService(app.transcriptRepo).chatStream(listOf(ChatMessage("user", "hi")), AiService.Type.QWEN, {}, "k") }
        }
        // The HTTP status leads the exception message.
        assertTrue(e.message!!.startsWith("HTTP 404"))
    }
}
