/*
 * Plain stand-ins for the phone's microphone and speaker on Robolectric's AudioRecord and
 * AudioTrack shadows, not audio hardware. The microphone plays the 16-bit PCM it is fed to each
 * AudioRecord the app opens, at the record's rate and paced in real time, then silence; the
 * speaker keeps the PCM the app writes to its AudioTracks.
 */
package com.ixvono.device.stubs

import android.Manifest
import android.app.Application
import android.media.AudioRecord
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.WeakHashMap
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

object PhoneAudio {
    private val heard = ByteArrayOutputStream()
    @Volatile private var heardRate = 24000

    /** The speaker starts keeping what the app plays, from nothing (StandIns.start calls it). */
    fun listen() {
        synchronized(heard) { heard.reset() }
        ShadowAudioTrack.addAudioDataListener { _, bytes, format -> synchronized(heard) { heard.write(bytes); heardRate = format.sampleRate } }
    }

    /** The PCM the app has played since the last call, and its rate. */
    fun takeSpeaker(): Pair<ByteArray, Int> = synchronized(heard) { (heard.toByteArray() to heardRate).also { heard.reset() } }

    /** From now on each AudioRecord hears [pcm] (mono, [rate] Hz); the app may use the microphone. */
    fun feed(pcm: ByteArray, rate: Int) {
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val sources = WeakHashMap<AudioRecord, Mic>()
        ShadowAudioRecord.setSourceProvider { rec -> synchronized(sources) { sources.getOrPut(rec) { Mic(resample(pcm, rate, rec.sampleRate), rec.sampleRate * 2) } } }
    }

    /** Feeds a 16-bit PCM WAV (first channel); with [words], espeak-ng first voices them into [wav]. */
    fun feedWav(wav: File, words: String = "") = readWav(wav, words).let { (pcm, rate) -> feed(pcm, rate) }

    /** A 16-bit PCM WAV's first channel and its rate; with [words], espeak-ng first voices them into [wav]. */
    fun readWav(wav: File, words: String = ""): Pair<ByteArray, Int> {
        if (words.isNotBlank()) {
            wav.absoluteFile.parentFile.mkdirs()
            check(ProcessBuilder("espeak-ng", "-v", "cmn", "-w", wav.path, words).start().waitFor() == 0) { "espeak-ng failed" }
        }
        val b = wav.readBytes()
        val channels = le(b, 22, 2)
        val data = b.copyOfRange(44, b.size)
        return ByteArray(data.size / channels / 2 * 2) { i -> data[i / 2 * 2 * channels + i % 2] } to le(b, 24, 4)
    }

    /** Writes PCM as a 16-bit mono WAV. */
    fun wav(pcm: ByteArray, rate: Int): ByteArray {
        val h = ByteArray(44)
        fun put(off: Int, v: Int, n: Int) { for (k in 0 until n) h[off + k] = (v shr (8 * k)).toByte() }
        "RIFF".toByteArray().copyInto(h, 0); put(4, 36 + pcm.size, 4); "WAVEfmt ".toByteArray().copyInto(h, 8)
        put(16, 16, 4); put(20, 1, 2); put(22, 1, 2); put(24, rate, 4); put(28, rate * 2, 4); put(32, 2, 2); put(34, 16, 2)
        "data".toByteArray().copyInto(h, 36); put(40, pcm.size, 4)
        return h + pcm
    }

    fun resample(pcm: ByteArray, from: Int, to: Int): ByteArray {
        val n = (pcm.size / 2L * to / from).toInt()
        return ByteArray(n * 2) { i -> pcm[((i / 2).toLong() * from / to).toInt() * 2 + i % 2] }
    }

    private fun le(b: ByteArray, off: Int, len: Int) = (0 until len).sumOf { (b[off + it].toInt() and 0xff) shl (8 * it) }

    /** One recording's microphone: a read returns once its audio would have been spoken. */
    private class Mic(private val pcm: ByteArray, private val bytesPerSec: Int) : ShadowAudioRecord.AudioRecordSource {
        private val start = System.nanoTime()
        private var pos = 0L

        override fun readInByteArray(buf: ByteArray, off: Int, len: Int, blocking: Boolean): Int {
            val wait = start + (pos + len) * 1_000_000_000L / bytesPerSec - System.nanoTime()
            if (wait > 0) Thread.sleep(wait / 1_000_000)
            for (i in 0 until len) buf[off + i] = if (pos + i < pcm.size) pcm[(pos + i).toInt()] else 0
            pos += len
            return len
        }
    }
}
