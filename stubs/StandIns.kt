/*
 * Starts the plain stand-ins (stubs/) on 127.0.0.1 for the start command and the tests, and points
 * the app's host settings (HostSettings) at them.
 */
package com.ixvono.device.stubs

import androidx.test.core.app.ApplicationProvider
import com.ixvono.device.IxvonoApp
import com.ixvono.device.data.db.TranscriptEntity
import com.ixvono.device.repository.FileRepository
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.runBlocking

class StandIns private constructor(
    val backend: BackendStandIn,
    val ai: AiStandIn,
    val pendant: PendantStandIn?,
    val glasses: GlassesStandIn?,
) {
    /** The device stand-ins' own view of their links, as (name: 已连接 / 未连接). */
    fun links() = listOfNotNull(pendant, glasses).map { "(${it.name}: ${if (it.connected) "已连接" else "未连接"})" }

    fun stop() {
        backend.stop()
        ai.stop()
    }

    companion object {
        /** [devices] names the device stand-ins a steps file asks for ("with pendant", "with glasses"). */
        fun start(devices: List<String> = emptyList()): StandIns {
            // Every outside host points at this machine; hosts without a stand-in get a closed port.
            System.setProperty("ixvono.pendant.host", "127.0.0.1")
            System.setProperty("ixvono.pendant.port", "9")
            System.setProperty("ixvono.glass.host", "127.0.0.1:9")
            val backend = BackendStandIn.start()
            System.setProperty("ixvono.backend", backend.url)
            val app = ApplicationProvider.getApplicationContext<android.content.Context>()
            PhoneAudio.listen()
            return StandIns(
                backend,
                AiStandIn.start(),
                if ("pendant" in devices) PendantStandIn.attach(app) else null,
                if ("glasses" in devices) GlassesStandIn.attach(app) else null,
            ).also { current = it }
        }

        @Volatile private var current: StandIns? = null

        /** A steps-file command that a stand-in plays; null when unknown. */
        fun step(cmd: String, arg: String): Unit? = when (cmd) {
            // mic <wav> [words]: the phone's microphone hears that WAV (espeak-ng first voices the words into it)
            "mic" -> PhoneAudio.feedWav(File(arg.substringBefore(' ')), arg.substringAfter(' ', ""))
            // speaker <wav>: saves what the app has played since the last such step
            "speaker" -> PhoneAudio.takeSpeaker().let { (pcm, rate) ->
                File(arg).apply { absoluteFile.parentFile.mkdirs() }.writeBytes(PhoneAudio.wav(pcm, rate))
                println("== speaker: ${"%.1f".format(pcm.size / 2.0 / rate)} s of audio in $arg")
            }
            // transcript <text>: a recording transcribed now, as a pendant sync would store it
            "transcript" -> ApplicationProvider.getApplicationContext<IxvonoApp>().transcriptRepo.let { repo ->
                runBlocking { repo.insertOrIgnore(TranscriptEntity("rec_${System.nanoTime()}.wav", System.currentTimeMillis() / 1000, text = arg)) }
                repo.invalidateContextCache()
            }
            // press <wav> [words]: the glasses' wake button, then their microphone hears that WAV (voiced
            // as with mic) and 5 s of a quiet room (soft noise, below the speech level of the AI's VAD)
            "press" -> PhoneAudio.readWav(File(arg.substringBefore(' ')), arg.substringAfter(' ', "")).let { (pcm, rate) ->
                val speech = PhoneAudio.resample(pcm, rate, 16_000)
                val room = java.util.Random(1)
                val samples = ShortArray(speech.size / 2 + 80_000) { room.nextInt(-550, 550).toShort() }
                ByteBuffer.wrap(speech).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples, 0, speech.size / 2)
                checkNotNull(current?.glasses) { "no glasses: add a line 'with glasses'" }.pressWakeButton(samples)
            }
            "file" -> localFile(arg)
            else -> null
        }

        /**
         * file <category> <name> [text]: a local file of that category (recordings, photos, videos,
         * documents) in the app's files, as a device sync leaves it; a recording's text becomes its
         * transcript row.
         */
        fun localFile(arg: String) {
            val (cat, name) = arg.split(' ')
            val app = IxvonoApp.instance
            val dir = File(app.filesDir, FileRepository.Category.valueOf(cat.uppercase()).dirs.first()).apply { mkdirs() }
            File(dir, name).writeBytes(ByteArray(32_044))
            val text = arg.split(' ', limit = 3).getOrNull(2) ?: return
            runBlocking { app.database.transcriptDao().insertOrIgnore(TranscriptEntity(name, System.currentTimeMillis() / 1000, 1, text)) }
        }
    }
}
