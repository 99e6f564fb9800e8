/*
 * Records microphone audio in a foreground service and publishes the outcome through a
 * process-wide StateFlow. Callers send intents through start() and later finish(), and
 * onStartCommand routes each action to startCapture, finishCapture or stopSelf. The recorder and
 * output file are kept in instance fields between those calls. The capture state lives in the
 * companion, so UI code can observe it across service instances. Both finishCapture and fail
 * release the recorder, clear both fields, set a final state and stop the service.
 */
package com.mitenor.talkthrough

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.MediaRecorder
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class RecordingService : Service() {
    private var recorder: MediaRecorder? = null
    private var output: File? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // A second START while recording is ignored, so the running take is not replaced.
            START -> if (recorder == null) startCapture()
            SAVE -> finishCapture(saveTake = true)
            DISCARD -> finishCapture(saveTake = false)
            else -> stopSelf()
        }
        // Not sticky: if the process is killed, the service is not recreated to resume capture.
        return START_NOT_STICKY
    }

    private fun startCapture() {
        try {
            val manager = getSystemService(NotificationManager::class.java)!!
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL, "Talkthrough 录音", NotificationManager.IMPORTANCE_LOW),
            )
            val open = PendingIntent.getActivity(
                this,
                0,
                Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val notification = Notification.Builder(this, CHANNEL)
                .setContentTitle("Talkthrough 正在录音")
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentIntent(open)
                .setOngoing(true)
                .build()
            // The service is promoted to foreground before any recorder setup, because
            // startForegroundService expects startForeground to follow soon after. 101 is the
            // notification id.
            startForeground(101, notification)

            val directory = File(cacheDir, "takes").apply { mkdirs() }
            val file = File(directory, "${UUID.randomUUID()}.m4a")
            output = file
            val next = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(this)
            else @Suppress("DEPRECATION") MediaRecorder()
            recorder = next
            // MediaRecorder needs the source, then the format, then the encoder and output before
            // prepare. These settings give mono 16 kHz AAC at 64 kbps.
            next.setAudioSource(MediaRecorder.AudioSource.MIC)
            next.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            next.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            next.setAudioChannels(1)
            next.setAudioSamplingRate(16_000)
            next.setAudioEncodingBitRate(64_000)
            next.setOutputFile(file.path)
            // 30 * 60_000 ms is 30 minutes. Reaching it fires the info listener below, which saves
            // the take just as a SAVE action would.
            next.setMaxDuration(30 * 60_000)
            next.setOnInfoListener { _, what, _ ->
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED)
                    finishCapture(saveTake = true)
            }
            next.setOnErrorListener { _, _, _ ->
                fail("录音中断，请重试。")
            }
            next.prepare()
            next.start()
            state.value = CaptureState.Active(SystemClock.elapsedRealtime())
        } catch (_: Exception) {
            // Any failure during setup or start lands here, and fail deletes the partial file.
            fail("无法开始录音。请检查麦克风权限。")
        }
    }

    private fun finishCapture(saveTake: Boolean) {
        val file = output
        // With no active recorder, for example when SAVE arrives twice, nothing changes.
        val active = recorder ?: return
        // A failed stop means the recorder got no valid data, so the file is not kept.
        val stopped = runCatching { active.stop() }.isSuccess
        active.release()
        recorder = null
        output = null
        if (saveTake && file != null && stopped) {
            state.value = CaptureState.Finished(file)
        } else {
            file?.delete()
            // A requested save whose stop failed becomes Failed, while a discard returns to Idle.
            state.value = if (saveTake) CaptureState.Failed("录音太短，没有保存。") else CaptureState.Idle
        }
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun fail(message: String) {
        // The recorder is released without calling stop, and the partial file is always deleted
        // rather than kept.
        recorder?.release()
        recorder = null
        output?.delete()
        output = null
        state.value = CaptureState.Failed(message)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        recorder?.release()
        // After finishCapture or fail, output is null, so this only deletes a take still in
        // progress at destruction.
        output?.delete()
        // recorder is not cleared above, so a non-null value here means destruction interrupted a
        // recording.
        if (recorder != null) state.value = CaptureState.Idle
        super.onDestroy()
    }

    internal companion object {
        private const val START = "start"
        private const val SAVE = "save"
        private const val DISCARD = "discard"
        private const val CHANNEL = "talkthrough-recording"
        /**
         * Kept in the companion so the state outlasts each service instance.
         */
        private val state = MutableStateFlow<CaptureState>(CaptureState.Idle)
        internal val capture: StateFlow<CaptureState> = state.asStateFlow()
        /**
         * Clears a Finished or Failed result but never overwrites an Active recording.
         */
        internal fun reset() { if (state.value !is CaptureState.Active) state.value = CaptureState.Idle }

        internal fun start(context: Context) =
            context.startForegroundService(Intent(context, RecordingService::class.java).setAction(START))

        /**
         * Sends SAVE or DISCARD. finishCapture then stops the service, or returns early if nothing
         * is recording.
         */
        internal fun finish(context: Context, save: Boolean) =
            context.startService(Intent(context, RecordingService::class.java).setAction(if (save) SAVE else DISCARD))
    }
}
