/*
 * Transcribes a recorded audio file on the device. It decodes the audio into a temporary PCM file,
 * hands the model paths, PCM path and vocabulary terms to native Whisper, then parses the returned
 * JSON into a Transcript. A RunControl built from the caller's job and progress callback goes to
 * both decoding and the native run.
 */
package com.mitenor.talkthrough

import android.content.Context
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException

/** On-device speech recognition with Whisper. */
class LocalSpeech(
    private val context: Context,
    private val models: SpeechModels,
) {
    suspend fun transcribe(
        file: File,
        terms: List<String>,
        progress: (Int) -> Unit,
    ): Transcript {
        // Captured before switching dispatchers, so RunControl holds the caller's job and progress
        // callback.
        val control = RunControl(coroutineContext.job, progress)
        return withContext(Dispatchers.IO) {
            // The temporary PCM file is deleted in finally on success, failure and cancellation.
            val audio = File.createTempFile("whisper-", ".pcm", context.cacheDir)
            try {
                val model = models.whisperFile()
                val vadModel = models.vadFile()
                decodeAudio(file, audio, control)
                val json = NativeWhisper.run(
                    model.path,
                    vadModel.path,
                    audio.path,
                    terms.map(String::toByteArray).toTypedArray(),
                    control,
                )
                // Throws CancellationException if the job was cancelled during the native run, so
                // nothing is parsed.
                ensureActive()
                val result = JsonCodec.decodeFromString(
                    WhisperResult.serializer(),
                    json.decodeToString(),
                )
                // A parse that yields no segments still fails with an IOException carrying a
                // user-facing message.
                makeTranscript(result).also { transcript ->
                    if (transcript.segments.isEmpty()) throw IOException("录音里没有识别出英文讲话。")
                }
            } finally {
                audio.delete()
            }
        }
    }
}
