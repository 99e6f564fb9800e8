/*
 * Makes two model files available on local storage, either by copying them from the app's bundled
 * assets or by downloading them in parts over HTTP with resume. downloadMissing holds a mutex
 * shared by all instances and checks free space first. It then writes each part into one .part
 * file at its byte offset, reports percent progress, checks the SHA-256 and renames the file into
 * the models directory. whisperFile and vadFile fall back only to bundled assets, and a file
 * counts as installed when its length equals the sum of its part sizes.
 */
package com.mitenor.talkthrough

import android.content.Context
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class SpeechModels(private val context: Context) {
    private val directory = File(context.filesDir, "models")

    /**
     * True when every model is either installed or has a bundled asset that opens, so a download
     * is needed only if some model has neither.
     */
    fun available(): Boolean = models.all { model ->
        installed(model) || runCatching { context.assets.open("models/${model.name}").close() }.isSuccess
    }

    fun whisperFile(): File = localFile(whisper)

    fun vadFile(): File = localFile(vad)

    suspend fun downloadMissing(progress: (Int) -> Unit) = withContext(Dispatchers.IO) {
        downloads.withLock {
            directory.mkdirs()
            val missing = models.filterNot(::installed)
            val totalBytes = missing.sumOf(Model::size)
            val requiredBytes = missing.sumOf { model ->
                val existingBytes = partial(model).length().let { if (it <= model.size) it else 0L }
                model.size - existingBytes
            }
            // The space needed counts only the bytes still missing, so a resumed download needs
            // less room than a fresh one.
            if (requiredBytes > directory.usableSpace) {
                throw IOException("手机存储空间不足，无法下载离线语音模型。")
            }
            var completedBytes = 0L

            missing.forEach { model ->
                val pending = partial(model)
                // An oversized partial file cannot be resumed, so it is deleted before
                // downloading.
                if (pending.length() > model.size) pending.delete()
                var offset = 0L
                model.parts.forEach { part ->
                    if (pending.length() < offset + part.size) {
                        fetchPart(model, part, pending, offset) { bytes ->
                            progress(
                                ((completedBytes + bytes) * 100L / totalBytes)
                                    .toInt().coerceIn(0, 99)
                            )
                        }
                    }
                    offset += part.size
                }
                // Progress counts whole models, including parts skipped above.
                completedBytes += model.size
                // The hash is checked before the rename, so a corrupt file never reaches the
                // target name.
                verify(model, pending)
                install(model, pending)
            }
            progress(100)
        }
    }

    private data class Part(val suffix: String, val size: Long)

    private data class Model(
        val name: String,
        val sha256: String,
        val parts: List<Part>
    ) {
        val size: Long = parts.sumOf(Part::size)
    }

    private fun installed(model: Model): Boolean = target(model).length() == model.size

    private fun target(model: Model): File = File(directory, model.name)

    /**
     * The name includes the first 12 hex digits of the hash, so a model with a different hash
     * never resumes from this file.
     */
    private fun partial(model: Model): File =
        File(directory, "${model.name}.${model.sha256.take(12)}.part")

    /** 未安装时从安装包 assets 复制模型，校验大小后安装到 models 目录。 */
    private fun localFile(model: Model): File {
        if (installed(model)) return target(model)

        directory.mkdirs()
        val source = try {
            context.assets.open("models/${model.name}")
        } catch (error: IOException) {
            throw IOException("请先下载离线语音模型。")
        }
        // The temporary file is created in the models directory itself, so install can rename it
        // without moving it to another directory.
        val staged = File.createTempFile("bundled-", ".tmp", directory)
        try {
            source.use { input ->
                staged.outputStream().buffered().use { output -> input.copyTo(output) }
            }
            if (staged.length() != model.size) {
                throw IOException("安装包中的离线语音模型不完整。")
            }
            return install(model, staged)
        } finally {
            // After a successful rename this delete finds no file. On failure it removes the
            // partial copy.
            staged.delete()
        }
    }

    private suspend fun fetchPart(
        model: Model,
        part: Part,
        pending: File,
        offset: Long,
        progress: (Long) -> Unit
    ) {
        // These are the bytes of this part already on disk, counted from its offset.
        val existing = (pending.length() - offset).coerceAtLeast(0L)
        val connection = URI(
            "${BuildConfig.ANDROID_MODEL_URL.trimEnd('/')}/${model.name}${part.suffix}"
        ).toURL().openConnection() as HttpURLConnection
        try {
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 20_000
            connection.setRequestProperty("Accept-Encoding", "identity")
            if (existing > 0L) connection.setRequestProperty("Range", "bytes=$existing-")

            // A resume is accepted only for a 206 reply to a Range request. A 200 reply means the
            // part is rewritten from its start.
            val resumed = connection.responseCode == HttpURLConnection.HTTP_PARTIAL && existing > 0L
            if (resumed) {
                // For example, with 12,900,000 bytes already on disk, part 2 expects "bytes
                // 12900000-286941194/286941195".
                val expectedRange = "bytes $existing-${part.size - 1L}/${part.size}"
                if (connection.getHeaderField("Content-Range") != expectedRange) {
                    throw IOException("模型下载服务器返回的续传位置有误。")
                }
            } else {
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    throw IOException("模型暂时无法下载（${connection.responseCode}），请稍后重试。")
                }
            }

            connection.inputStream.use { input ->
                RandomAccessFile(pending, "rw").use { output ->
                    var start = offset + if (resumed) existing else 0L
                    val end = offset + part.size
                    // Truncating to the start point drops any bytes after it, such as stale bytes
                    // when the server sends the whole part again.
                    output.setLength(start)
                    output.seek(start)
                    progress(start)

                    val buffer = ByteArray(262144)
                    while (true) {
                        currentCoroutineContext().ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        val next = start + read
                        if (next > end) {
                            // 超出本段大小时丢弃本段已写内容
                            output.setLength(offset)
                            throw IOException("下载的模型文件大小不正确。")
                        }
                        output.write(buffer, 0, read)
                        // Progress is reported only when a 2 MiB boundary is crossed. For example,
                        // going from 1,900,000 to 2,162,144 crosses the first boundary.
                        if (next / PROGRESS_STEP != start / PROGRESS_STEP) progress(next)
                        start = next
                    }
                    // A short stream keeps the bytes already written, so the next call resumes
                    // from them.
                    if (start != end) {
                        throw IOException("模型下载中断。再次下载可从上次的位置继续。")
                    }
                    // Flushes the part to disk before the next part or the hash check reads the
                    // file.
                    output.fd.sync()
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    private suspend fun verify(model: Model, pending: File) {
        val digest = MessageDigest.getInstance("SHA-256")
        pending.inputStream().use { input ->
            val buffer = ByteArray(262144)
            while (true) {
                currentCoroutineContext().ensureActive()
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Lowercase hex to match the stored hash strings.
        val actual = digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
        val valid = pending.length() == model.size && actual == model.sha256
        if (!valid) {
            // A failed check deletes the partial file, so the next download starts from zero.
            pending.delete()
            throw IOException("离线语音模型校验失败，请重新下载。")
        }
    }

    private fun install(model: Model, staged: File): File {
        val target = target(model)
        if (!staged.renameTo(target)) {
            throw IOException("无法保存离线语音模型。")
        }
        return target
    }

    private companion object {
        /** 下载进度每跨过 2 MiB 上报一次。 */
        const val PROGRESS_STEP = 2 * 1024 * 1024

        /** 只防止同一个进程中的多个实例交错写同名临时文件。 */
        val downloads = Mutex()

        val whisper = Model(
            name = "ggml-large-v3-turbo-q5_0.bin",
            sha256 = "394221709cd5ad1f40c46e6031ca61bce88931e6e088c188294c6d5a55ffa7e2",
            parts = listOf(Part(".part1.bin", 287_100_000), Part(".part2.bin", 286_941_195))
        )

        val vad = Model(
            name = "ggml-silero-v6.2.0.bin",
            sha256 = "2aa269b785eeb53a82983a20501ddf7c1d9c48e33ab63a41391ac6c9f7fb6987",
            parts = listOf(Part("", 885_098))
        )

        /**
         * The vad model comes first in this list, so it is downloaded before whisper.
         */
        val models = listOf(vad, whisper)
    }
}
