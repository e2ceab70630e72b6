/*
 * Sends chat requests to AsrService.QWEN_API_URL with a bearer key and reads the answer in one of
 * two ways. chat and sendImageMessage build a messages array and go through complete, which posts
 * with stream false and takes the first choice's message text. chatStream posts with stream true,
 * puts today's transcripts first as a system message and reads the server-sent lines as they
 * arrive. Every blocking OkHttp call runs on Dispatchers.IO, and a non-2xx status throws
 * IOException.
 */
package com.ixvono.device.service

import android.util.Log
import com.ixvono.device.IxvonoApp
import com.ixvono.device.repository.TranscriptRepository
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Text and image chat over the DashScope OpenAI-compatible chat completions endpoint that
 * [AsrService] uses. The key is the caller's, else the stored Qwen key, else a placeholder.
 */
class AiService(private val transcriptRepo: TranscriptRepository) {

    /**
     * model is the name put in the request's model field. QWEN is the only entry, so the
     * conversation page's type menu offers a single choice.
     */
    enum class Type(val model: String) { QWEN("qwen3.5-omni-flash") }

    /**
     * ignoreUnknownKeys lets the response classes skip fields they don't declare; isLenient also
     * accepts loosely formatted JSON.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * OkHttp's read timeout limits the wait between reads, not the whole reply, so a long stream
     * keeps going as long as chunks keep arriving.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    companion object {
        const val TAG = "AiService"
        // complete returns this when the first choice is missing or its text is null or blank.
        // chatStream never returns it; a stream with no deltas gives "".
        const val NO_REPLY = "无回复"
    }

    /** One non-streamed completion; a reply without text comes back as [NO_REPLY]. */
    suspend fun chat(messages: List<ChatMessage>, type: Type): String =
        complete(type, json.encodeToJsonElement(messages), resolveKey(null))

    /** Asks about one image, sent inline as a data URL. */
    suspend fun sendImageMessage(base64Image: String, mimeType: String): String {
        // The content is an array of parts, with the image first and then a fixed prompt. For
        // example, mimeType "image/png" gives a url of "data:image/png;base64," followed by the
        // data.
        val messages = buildJsonArray {
            addJsonObject {
                put("role", "user")
                putJsonArray("content") {
                    addJsonObject {
                        put("type", "image_url")
                        putJsonObject("image_url") { put("url", "data:$mimeType;base64,$base64Image") }
                    }
                    addJsonObject {
                        put("type", "text")
                        put("text", "请描述这张图片的内容。")
                    }
                }
            }
        }
        // The image path always uses QWEN and the stored key, with no way to pass one in.
        return complete(Type.QWEN, messages, resolveKey(null))
    }

    /**
     * Streams a reply to [history], with today's transcripts as the system prompt when there are
     * any. Each text delta goes to [onDelta] as it arrives; the whole reply is returned.
     */
    suspend fun chatStream(
        history: List<ChatMessage>,
        type: Type,
        onDelta: (String) -> Unit,
        apiKey: String?,
    ): String {
        // Any failure while reading today's transcripts is treated as no context, so the chat
        // still goes out, just without the system prompt.
        val context = try { transcriptRepo.buildTodayContextString() } catch (_: Exception) { "" }
        // history itself is left unchanged; the system message goes in front of a new list.
        val messages = if (context.isBlank()) history else listOf(ChatMessage("system", context)) + history
        // An explicit apiKey wins over the stored key and the placeholder.
        val key = resolveKey(apiKey)
        return withContext(Dispatchers.IO) {
            val body = buildJsonObject {
                put("model", type.model)
                put("messages", json.encodeToJsonElement(messages))
                put("stream", true)
            }
            val reply = StringBuilder()
            // execute() blocks this IO thread; use closes the response even if parsing a chunk
            // throws.
            client.newCall(request(body.toString(), key)).execute().use { response ->
                checkOk(response)
                val source = response.body!!.source()
                // One "data:" line is one chunk; blank lines between events are skipped.
                while (true) {
                    val line = source.readUtf8Line() ?: break
                    // Lines that are not data, such as blank separators, event lines or ":"
                    // comments, are skipped.
                    if (!line.startsWith("data:")) continue
                    val data = line.removePrefix("data:").trim()
                    // "[DONE]" ends the loop. A stream that closes without it ends when
                    // readUtf8Line returns null, and the reply built so far is still returned.
                    if (data == "[DONE]") break
                    // Example: data {"choices":[{"delta":{"content":"你好"}}]} appends "你好". A chunk
                    // with an empty choices list is skipped, but a data line that is not valid
                    // JSON throws and aborts the whole call.
                    val choice = json.decodeFromString<ChatCompletionChunk>(data).choices.firstOrNull() ?: continue
                    val delta = choice.delta?.content
                    if (!delta.isNullOrEmpty()) {
                        reply.append(delta)
                        // onDelta runs on the IO dispatcher, so a callback that touches UI objects
                        // must be thread-safe or post to the main thread.
                        onDelta(delta)
                    }
                    // finishReason is only logged; reading goes on until [DONE] or the end of the
                    // stream.
                    choice.finishReason?.let { Log.i(TAG, "stream finished: $it, ${reply.length} chars") }
                }
            }
            reply.toString()
        }
    }

    /**
     * The response is decoded as AsrService.AsrResponse, the same shape AsrService reads; only the
     * first choice is used.
     */
    private suspend fun complete(type: Type, messages: JsonElement, key: String): String = withContext(Dispatchers.IO) {
        val body = buildJsonObject {
            put("model", type.model)
            put("messages", messages)
            put("stream", false)
        }
        client.newCall(request(body.toString(), key)).execute().use { response ->
            checkOk(response)
            json.decodeFromString<AsrService.AsrResponse>(response.body!!.string())
                .choices.firstOrNull()?.message?.content?.takeIf { it.isNotBlank() } ?: NO_REPLY
        }
    }

    /**
     * Every request is a JSON POST to the same URL, with the key sent as "Bearer <key>".
     */
    private fun request(payload: String, apiKey: String) = Request.Builder()
        .url(AsrService.QWEN_API_URL)
        .post(payload.toRequestBody("application/json; charset=utf-8".toMediaType()))
        .header("Authorization", "Bearer $apiKey")
        .header("Content-Type", "application/json")
        .build()

    /**
     * The exception message holds the status and at most 200 characters of the body. string()
     * consumes the body, so nothing can read it afterwards.
     */
    private fun checkOk(response: Response) {
        if (!response.isSuccessful) {
            throw IOException("HTTP ${response.code}: ${response.body?.string()?.take(200)}")
        }
    }

    /**
     * Order: the apiKey argument if not null, then the stored Qwen key, where any exception counts
     * as none, then the placeholder.
     */
    private suspend fun resolveKey(apiKey: String?): String = apiKey
        ?: try { IxvonoApp.instance.deviceRepo.getQwenApiKey() } catch (_: Exception) { null }
        ?: "YOUR_DASHSCOPE_API_KEY"
}
