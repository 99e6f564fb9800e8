/*
 * Decodes the first audio track of a file into raw PCM through MediaExtractor and MediaCodec,
 * writing through PcmWriter, and reads a file's duration from its metadata. decodeAudio checks
 * RunControl between buffers, so a stop ends the loop and is then reported as cancellation. The
 * extractor and any codec are released on every exit path.
 */
package com.mitenor.talkthrough

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.os.SystemClock
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException

internal fun decodeAudio(file: File, pcm: File, control: RunControl) {
    val extractor = MediaExtractor()
    var codec: MediaCodec? = null
    try {
        extractor.setDataSource(file.path)
        // The first track whose mime type starts with audio/ is used; a file without one fails.
        val track = (0 until extractor.trackCount).firstOrNull {
            extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
        } ?: throw IOException("文件中没有可读的音轨。")
        extractor.selectTrack(track)
        val format = extractor.getTrackFormat(track)
        val mime = format.getString(MediaFormat.KEY_MIME) ?: throw IOException("音频格式无法识别。")
        pcm.outputStream().buffered().use { output ->
            if (mime == MediaFormat.MIMETYPE_AUDIO_RAW) {
                val writer = PcmWriter(format, output)
                val buffer = ByteBuffer.allocateDirect(1024 * 1024)
                while (!control.isStopped()) {
                    buffer.clear()
                    val size = extractor.readSampleData(buffer, 0)
                    if (size < 0) break
                    buffer.limit(size)
                    writer.write(buffer)
                    extractor.advance()
                }
                // This leaves only the use block, so the stop and empty-output checks below still
                // run.
                return@use
            }
            val createdCodec = MediaCodec.createDecoderByType(mime)
            codec = createdCodec
            createdCodec.configure(format, null, null, 0)
            createdCodec.start()
            val info = MediaCodec.BufferInfo()
            var writer: PcmWriter? = null
            var inputDone = false
            var outputDone = false
            var lastProgress = SystemClock.elapsedRealtime()
            // Each pass feeds at most one input buffer and drains at most one output buffer; both
            // dequeue timeouts are 10,000 microseconds, so each waits at most 10 ms.
            while (!outputDone && !control.isStopped()) {
                if (!inputDone) {
                    val inputIndex = createdCodec.dequeueInputBuffer(10_000)
                    if (inputIndex >= 0) {
                        val inputBuffer = checkNotNull(createdCodec.getInputBuffer(inputIndex))
                        val size = extractor.readSampleData(inputBuffer, 0)
                        if (size < 0) {
                            // When the extractor has no more samples, an empty buffer with the
                            // end-of-stream flag tells the codec to flush.
                            createdCodec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            createdCodec.queueInputBuffer(inputIndex, 0, size, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                val outputIndex = createdCodec.dequeueOutputBuffer(info, 10_000)
                when {
                    outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        // The writer is rebuilt on a format change so later buffers are written
                        // with the codec's actual output format.
                        writer = PcmWriter(createdCodec.outputFormat, output)
                    }
                    outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER -> {
                        // Decoding fails if no output buffer has arrived for more than 15 seconds
                        // of elapsed time.
                        if (SystemClock.elapsedRealtime() - lastProgress > 15_000) {
                            throw IOException("无法解码此音频。")
                        }
                    }
                    outputIndex >= 0 -> {
                        try {
                            // Empty and codec-config buffers are skipped; the writer is created
                            // from the current output format if no format-change event came first.
                            if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                                val outputBuffer = checkNotNull(createdCodec.getOutputBuffer(outputIndex))
                                outputBuffer.position(info.offset)
                                outputBuffer.limit(info.offset + info.size)
                                writer = writer ?: PcmWriter(createdCodec.outputFormat, output)
                                writer.write(outputBuffer)
                            }
                        } finally {
                            // The buffer is returned to the codec even if writing throws.
                            createdCodec.releaseOutputBuffer(outputIndex, false)
                        }
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) outputDone = true
                        lastProgress = SystemClock.elapsedRealtime()
                    }
                }
            }
        }
        // A stop is reported as cancellation even if some PCM was written.
        if (control.isStopped()) throw CancellationException()
        if (pcm.length() <= 0) throw IOException("没有可转写的音频。")
    } finally {
        codec?.release()
        extractor.release()
    }
}

/**
 * The metadata duration is in milliseconds, so "2500" gives 2.5; a missing or non-numeric value
 * gives 0.0.
 */
fun duration(file: File): Double {
    val metadata = MediaMetadataRetriever()
    return try {
        metadata.setDataSource(file.path)
        (metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L) / 1000.0
    } finally {
        metadata.release()
    }
}
