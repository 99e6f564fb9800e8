/*
 * Plays spoken English for text, trying a cached or bundled m4a clip first, then an mp3 fetched
 * through the coach client, and finally the device's text-to-speech engine. Clips play through
 * audio, which keeps at most one MediaPlayer in player. Stop releases that player and silences
 * speech, and both playback paths call it before starting. Call close when done to shut the engine
 * down.
 */
package com.mitenor.talkthrough

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class Listening(
    private val context: Context,
    private val coach: CoachClient
) {
    /**
     * ready becomes true only when the engine's asynchronous init callback reports success; until
     * then, read's device path throws.
     */
    private val tts = TextToSpeech(context) { status ->
        ready = status == TextToSpeech.SUCCESS
    }
    private var ready = false
    private var player: MediaPlayer? = null

    fun stop() {
        player?.release()
        player = null
        if (ready) tts.stop()
    }

    fun audio(
        file: File,
        start: Double = 0.0,
        end: Double? = null,
        finish: () -> Unit = {}
    ) {
        stop()
        val media = MediaPlayer()
        try {
            media.setDataSource(file.path)
            media.prepare()
            if (start > 0) media.seekTo((start * 1000).toInt())
            media.setOnCompletionListener {
                // The identity check stops a completion from an older, replaced player from ending
                // the current one.
                if (player === it) {
                    stop()
                    finish()
                }
            }
            player = media
            media.start()
            // Stops early only when end exceeds start; for example, start 1.5 and end 4.0 post a
            // stop after 2500 ms.
            end?.takeIf { it > start }?.let {
                Handler(Looper.getMainLooper()).postDelayed({
                    if (player === media) {
                        stop()
                        finish()
                    }
                }, ((it - start) * 1000).toLong())
            }
        } catch (error: Exception) {
            // Releases the partly set up player before rethrowing.
            media.release()
            player = null
            throw error
        }
    }

    suspend fun read(
        text: String,
        prefs: Preferences,
        asker: Boolean = false
    ) {
        val value = text.trim()
        if (value.isEmpty()) return
        val voice = if (asker) {
            // The asker speaks in the voice opposite to the user's choice.
            if (prefs.voice == "female") "male" else "female"
        } else {
            prefs.voice
        }
        // The cache key is the SHA-256 of voice and text as lowercase hex, cut to 20 characters,
        // so each voice has its own clips.
        val key = MessageDigest.getInstance("SHA-256")
            .digest("$voice|$value".encodeToByteArray())
            .joinToString("") { "%02x".format(it.toInt() and 255) }
            .take(20)
        val directory = File(context.cacheDir, "speech")
        val cached = withContext(Dispatchers.IO) {
            directory.mkdirs()
            val file = File(directory, "$key.m4a")
            // Copies a bundled asset into the cache when one exists; a failed copy is ignored, and
            // an empty file counts as no cache.
            if (!file.isFile) runCatching {
                file.writeBytes(context.assets.open("speech/$key.m4a").use { it.readBytes() })
            }
            file.takeIf { it.length() > 0 }
        }
        if (cached != null) {
            audio(cached)
            player?.let {
                it.playbackParams = it.playbackParams.setSpeed(prefs.rate)
            }
            return
        }
        val target = File(directory, "$key.mp3")
        // Fetches online speech only with consent, online voice turned on, an available coach and
        // text of at most 600 characters.
        if (!target.isFile &&
            prefs.consent &&
            prefs.onlineVoice &&
            coach.available(prefs) &&
            value.length <= 600
        ) {
            try {
                val data = coach.speech(value, voice, prefs)
                withContext(Dispatchers.IO) { target.writeBytes(data) }
            } catch (_: IOException) {
                // 在线语音失败时退回设备语音。
            }
        }
        if (target.length() > 0) {
            audio(target)
            player?.let {
                it.playbackParams = it.playbackParams.setSpeed(prefs.rate)
            }
            return
        }
        stop()
        if (!ready || tts.setLanguage(Locale.US) < 0) {
            throw IOException("此设备未安装英语朗读语音。")
        }
        tts.setSpeechRate(prefs.rate)
        // Splits the text below the engine's input limit; the first part flushes earlier speech
        // and later parts queue behind it.
        value.chunked(TextToSpeech.getMaxSpeechInputLength() - 100).forEachIndexed { index, part ->
            val mode = if (index == 0) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD
            tts.speak(part, mode, null, UUID.randomUUID().toString())
        }
    }

    fun close() {
        stop()
        tts.shutdown()
    }
}
