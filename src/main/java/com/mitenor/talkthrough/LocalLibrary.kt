/*
 * Keeps the app's persistent state in private app storage: a JSON library document, a directory of
 * randomly named recording files, an installation id in shared preferences, and two beta values in
 * the no-backup directory. Every write goes through AtomicFile's startWrite, finishWrite and
 * failWrite sequence, so a failed write leaves the previous content in place. Recordings and text
 * exports become shareable content URIs through FileProvider under the package's ".files"
 * authority.
 */
package com.mitenor.talkthrough

import android.content.Context
import android.net.Uri
import android.util.AtomicFile
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileNotFoundException
import java.security.SecureRandom
import java.util.Locale
import java.util.UUID

/** On-device storage: one library file plus a directory of recordings. */
class LocalLibrary(private val context: Context) {
    /**
     * AtomicFile keeps a backup during writes, so a reader sees either the old document or the new
     * one, never a half-written mix.
     */
    private val file = AtomicFile(File(context.filesDir, "library.json"))
    /**
     * The directory is created here, at construction, so paths from nextFile and audio always have
     * an existing parent; the mkdirs result is ignored.
     */
    private val recordings = File(context.filesDir, "recordings").apply { mkdirs() }
    private val identity = context.getSharedPreferences("installation", Context.MODE_PRIVATE)
    /**
     * Files in noBackupFilesDir are left out of Android auto backup, so these values stay on this
     * device.
     */
    private val betaDevice = AtomicFile(File(context.noBackupFilesDir, "android-beta-device"))
    private val betaAccess = AtomicFile(File(context.noBackupFilesDir, "android-beta-access"))

    fun read(): Library {
        // A missing library file is treated as an empty Library rather than an error.
        if (!file.baseFile.exists()) return Library()
        // Malformed JSON is not caught here; the decoding exception reaches the caller.
        return JsonCodec.decodeFromString(Library.serializer(), file.readFully().decodeToString())
    }

    fun write(library: Library) {
        // Any failure while encoding or writing calls failWrite to drop the partial file and
        // rethrows, so library.json keeps its previous content.
        val stream = file.startWrite()
        try {
            stream.write(JsonCodec.encodeToString(Library.serializer(), library).encodeToByteArray())
            file.finishWrite(stream)
        } catch (error: Throwable) {
            file.failWrite(stream)
            throw error
        }
    }

    /**
     * Only builds a path and does not create the file; ext has no leading dot, so "m4a" gives
     * "<random-uuid>.m4a".
     */
    fun nextFile(ext: String) = File(recordings, "${UUID.randomUUID()}.$ext")

    fun audio(recording: Recording) = File(recordings, recording.filename)

    /**
     * FileProvider throws IllegalArgumentException if the file lies outside the paths configured
     * for this authority.
     */
    fun share(file: File): Uri = FileProvider.getUriForFile(
        context,
        "${context.packageName}.files",
        file,
    )

    fun installId(): String {
        // The stored id is returned unchanged, so every later call gives the same value.
        identity.getString("id", null)?.let { return it }
        val id = UUID.randomUUID().toString()
        // apply saves asynchronously but updates the in-memory preferences at once, so the next
        // call already sees this id.
        identity.edit().putString("id", id).apply()
        return id
    }

    /** Returns this device's beta secret, creating and storing a random hex one on first use. */
    fun betaDeviceSecret(): String {
        // An existing secret is reused, so it stays stable across calls.
        readText(betaDevice)?.let { return it }
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        // Masking with 0xff makes each byte unsigned first: byte -1 becomes 255 and prints as
        // "ff", so 32 bytes always give 64 hex characters.
        val secret = bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
        writeText(betaDevice, secret)
        return secret
    }

    /**
     * Returns null until saveBetaAccess has stored a token.
     */
    fun betaAccessToken(): String? = readText(betaAccess)

    fun saveBetaAccess(token: String) = writeText(betaAccess, token)

    /**
     * Only a missing file maps to null; other read errors propagate.
     */
    private fun readText(target: AtomicFile): String? =
        try {
            target.readFully().decodeToString()
        } catch (_: FileNotFoundException) {
            null
        }

    private fun writeText(target: AtomicFile, value: String) {
        val stream = target.startWrite()
        try {
            stream.write(value.encodeToByteArray())
            target.finishWrite(stream)
        } catch (error: Throwable) {
            target.failWrite(stream)
            throw error
        }
    }

    /** Writes the transcript and feedback as text for a system share sheet. */
    fun export(recording: Recording): Uri {
        // The exports file is named by recording id, so exporting the same recording again
        // overwrites the earlier text.
        val directory = File(context.cacheDir, "exports").apply { mkdirs() }
        val text = buildString {
            appendLine(recording.title)
            recording.transcript?.let { transcript ->
                appendLine(transcript.text)
                appendLine()
                // A null rate prints a dash; otherwise it uses one decimal with Locale.US, so
                // 131.26 prints "131.3" with a dot on any device.
                appendLine("Pace: ${transcript.measures.wordsPerMinute?.let { "%.1f".format(Locale.US, it) } ?: "—"} wpm")
                appendLine(
                    "Pauses: ${transcript.measures.pauseCount}; fillers: ${transcript.measures.hesitation}; " +
                        "repeats: ${transcript.measures.repetitions}",
                )
            }
            // Each analysis adds a blank line, its structure explanation, and one "original →
            // rewrite (reason)" line per rewrite.
            recording.analyses.forEach { take ->
                val feedback = take.reply.analysis
                appendLine()
                appendLine(feedback.structure.explanationZh)
                feedback.rewrites.forEach {
                    appendLine("${it.original} → ${it.rewrite} (${it.whyZh})")
                }
            }
        }
        val target = File(directory, "${recording.id}.txt")
        target.writeText(text)
        return share(target)
    }
}
