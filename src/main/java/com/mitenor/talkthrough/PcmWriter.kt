/*
 * Downmixes decoded PCM of several encodings to mono at 16-bit scale and linearly resamples it to
 * 16 kHz, 16-bit little-endian output. The frame count, next output position and previous value
 * carry over between write calls, so buffers must arrive in stream order.
 */
package com.mitenor.talkthrough

import android.media.AudioFormat
import android.media.MediaFormat
import java.io.IOException
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.roundToInt

internal class PcmWriter(format: MediaFormat, private val output: OutputStream) {
    private val channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
    /**
     * Input frames per output sample: 48000 Hz gives 3.0, and 8000 Hz gives 0.5, which is two
     * outputs per frame.
     */
    private val step = format.getInteger(MediaFormat.KEY_SAMPLE_RATE) / 16000.0
    private val encoding = if (format.containsKey(MediaFormat.KEY_PCM_ENCODING)) format.getInteger(MediaFormat.KEY_PCM_ENCODING) else AudioFormat.ENCODING_PCM_16BIT
    private val sampleSize = when (encoding) {
        AudioFormat.ENCODING_PCM_8BIT -> 1
        AudioFormat.ENCODING_PCM_FLOAT, AudioFormat.ENCODING_PCM_32BIT -> 4
        AudioFormat.ENCODING_PCM_24BIT_PACKED -> 3
        AudioFormat.ENCODING_PCM_16BIT -> 2
        else -> throw IOException("不支持此 PCM 音频格式。")
    }
    private var frame = 0L
    private var next = 0.0
    private var previous = 0.0

    init {
        require(channels in 1..32 && step > 0)
    }

    fun write(buffer: ByteBuffer) {
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        // A trailing partial frame stays in the buffer unread.
        while (buffer.remaining() >= channels * sampleSize) {
            var sum = 0.0
            repeat(channels) {
                sum += when (encoding) {
                    AudioFormat.ENCODING_PCM_8BIT -> ((buffer.get().toInt() and 0xff) - 128) * 256.0
                    AudioFormat.ENCODING_PCM_FLOAT -> buffer.float.takeIf(Float::isFinite)?.times(32768.0) ?: 0.0
                    AudioFormat.ENCODING_PCM_32BIT -> buffer.int / 65536.0
                    // The top byte is left unmasked so it carries the sign, and dividing by 256
                    // brings the value to 16-bit scale.
                    AudioFormat.ENCODING_PCM_24BIT_PACKED -> ((buffer.get().toInt() and 0xff) or ((buffer.get().toInt() and 0xff) shl 8) or (buffer.get().toInt() shl 16)) / 256.0
                    else -> buffer.short.toDouble()
                }
            }
            val current = sum / channels
            // Seeds previous on the first frame so the earliest output starts from the real
            // signal, not zero.
            if (frame == 0L) previous = current
            // Linearly interpolate the mono signal into 16 kHz, 16-bit little-endian samples.
            while (next <= frame) {
                // Fraction of the way from frame-1 to frame. With step 0.5 at frame 1, next 0.5
                // gives 0.5 and next 1.0 gives 1.0.
                val amount = (next - (frame - 1)).coerceIn(0.0, 1.0)
                val sample = (previous + (current - previous) * amount).roundToInt().coerceIn(-32768, 32767)
                output.write(sample and 0xff); output.write(sample shr 8 and 0xff); next += step
            }
            previous = current
            frame += 1
        }
    }
}
