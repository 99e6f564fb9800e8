/*
 * Lets Robolectric tests push real WAV audio through the app's media code. Wav parses a RIFF/WAVE
 * file's fmt and data chunks, and it writes silence or flite speech into a temporary folder.
 * Microphone copies the queued file in its companion field heard over the recorder's output file
 * when stop() runs, so setOutputFile must come first. WavRetriever and WavExtractor read that file
 * back through Wav.read: one reports its duration, the other hands out its samples. heard is
 * shared state, so a test sets it before each take.
 */
package com.mitenor.talkthrough

import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaRecorder
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** A WAV file: its format and its sample bytes; null when the file is not one. */
class Wav(val rate: Int, val channels: Int, val data: ByteArray) {
    /**
     * Assumes 2-byte samples: 32000 data bytes of mono at 16000 Hz give 1.0 s.
     */
    val seconds get() = data.size / 2.0 / channels / rate

    companion object {
        fun read(file: File): Wav? {
            val bytes = runCatching { file.readBytes() }.getOrNull() ?: return null
            // Needs at least the 12-byte header with both magic words; any other file, or one that
            // cannot be read, gives null.
            if (bytes.size < 12 || String(bytes, 0, 4) != "RIFF" || String(bytes, 8, 4) != "WAVE") return null
            val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            var at = 12; var rate = 0; var channels = 0
            // Walks the chunks after the header. Each chunk is a 4-byte id, then a little-endian
            // 4-byte size at at + 4, then its body at at + 8. In a fmt body the channel count sits
            // at at + 10 and the rate at at + 12.
            while (at + 8 <= bytes.size) {
                val size = b.getInt(at + 4)
                // A data chunk whose size runs past the file is cut at the file's end. If no fmt
                // chunk came before it, rate and channels stay 0.
                when (String(bytes, at, 4)) {
                    "fmt " -> { channels = b.getShort(at + 10).toInt(); rate = b.getInt(at + 12) }
                    "data" -> return Wav(rate, channels, bytes.copyOfRange(at + 8, minOf(bytes.size, at + 8 + size)))
                }
                at += 8 + size
            }
            // Reaching the end without a data chunk gives null.
            return null
        }

        /** Where the tests keep their audio, outside the app's folders. */
        val folder: File = kotlin.io.path.createTempDirectory("audio").toFile()

        /** Speech by Debian's flite. */
        fun say(text: String, name: String = "say.wav"): File =
            File(folder, name).also { ProcessBuilder("flite", "-t", text, "-o", it.path).start().waitFor() }

        /** 16 kHz mono silence. */
        fun silence(seconds: Double, name: String = "quiet.wav"): File = File(folder, name).also {
            // Bytes of 16-bit mono at 16 kHz: 0.3 s gives 9600 bytes.
            val data = (seconds * 32000).toInt()
            // A 44-byte header: PCM format 1, one channel, 16000 Hz, byte rate 32000, block align
            // 2 and 16 bits. The RIFF size is 36 plus the data size.
            val head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16)
                .putShort(1).putShort(1).putInt(16000).putInt(32000).putShort(2).putShort(16)
                .put("data".toByteArray()).putInt(data)
            // The samples are all zero bytes.
            it.writeBytes(head.array() + ByteArray(data))
        }
    }
}

/** The microphone: when the recorder stops, it writes the queued WAV to its output file. */
@Implements(MediaRecorder::class)
class Microphone : ShadowMediaRecorder() {
    /**
     * stop() dereferences this with !!, so the app's setOutputFile call has to come before stop().
     */
    private var path: String? = null

    @Implementation
    override fun setOutputFile(path: String) { this.path = path; super.setOutputFile(path) }

    /**
     * When heard is null nothing is copied.
     */
    @Implementation
    override fun stop() { heard?.copyTo(File(path!!), overwrite = true); super.stop() }

    /**
     * Shared by every recorder; Ui.record sets it before each take.
     */
    companion object { var heard: File? = null }
}

/** Reads a WAV's duration from its header. */
@Implements(MediaMetadataRetriever::class)
class WavRetriever : ShadowMediaMetadataRetriever() {
    private var wav: Wav? = null

    /**
     * A path that is not a readable WAV leaves wav null, and every key then gives null.
     */
    @Implementation
    override fun setDataSource(path: String) { wav = Wav.read(File(path)) }

    /**
     * Only METADATA_KEY_DURATION is answered, as whole milliseconds in a string: 32000 data bytes
     * of 16 kHz mono give "1000".
     */
    @Implementation
    override fun extractMetadata(keyCode: Int): String? =
        wav?.takeIf { keyCode == MediaMetadataRetriever.METADATA_KEY_DURATION }?.let { (it.seconds * 1000).toLong().toString() }
}

/** Serves a WAV's samples as one audio/raw track, 64 KiB a sample; any other file has no track. */
@Implements(MediaExtractor::class)
class WavExtractor {
    private var wav: Wav? = null
    /**
     * Byte offset of the current sample in data; it starts at 0 and only advance() moves it.
     */
    private var at = 0

    @Implementation
    fun setDataSource(path: String) { wav = Wav.read(File(path)) }

    @Implementation
    fun getTrackCount(): Int = if (wav == null) 0 else 1

    /**
     * index is ignored, and a call made when no WAV was read throws at wav!!.
     */
    @Implementation
    fun getTrackFormat(index: Int): MediaFormat = wav!!.let {
        MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, it.rate, it.channels)
    }

    /**
     * Does nothing: the single track is served either way.
     */
    @Implementation
    fun selectTrack(index: Int) {}

    /**
     * Copies up to 64 KiB from at into buffer starting at offset. It leaves the position at offset
     * and the limit at the end of the copied bytes, and returns -1 once at passes the data.
     * Calling it twice without advance() returns the same bytes. For 100000 data bytes it returns
     * 65536, then 34464, then -1.
     */
    @Implementation
    fun readSampleData(buffer: ByteBuffer, offset: Int): Int {
        val data = wav!!.data
        if (at >= data.size) return -1
        val size = minOf(65536, data.size - at)
        buffer.clear(); buffer.position(offset); buffer.put(data, at, size)
        buffer.position(offset); buffer.limit(offset + size)
        return size
    }

    /**
     * Steps by the same 64 KiB that readSampleData copies. For 100000 bytes the first step returns
     * true and the second returns false.
     */
    @Implementation
    fun advance(): Boolean { at += 65536; return at < wav!!.data.size }

    @Implementation
    fun release() {}
}
