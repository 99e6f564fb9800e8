/*
 * Imports a picked content URI into a fresh app file and rejects audio of half a second or less.
 * Without a follow-up purpose, the copy is saved as a titled recording and its result page is
 * opened. Otherwise it goes to take processing and is deleted afterward.
 */
package com.mitenor.talkthrough

import android.net.Uri
import android.provider.OpenableColumns
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Copies a picked recording into app storage, then analyzes it or saves it. */
internal class ImportAudioTask(
    private val after: TakePurpose?,
    private val appState: AppState,
    private val uri: Uri,
) : suspend () -> Unit {

    override suspend fun invoke() {
        val (file, title, duration) = withContext(Dispatchers.IO) {
            val name = appState.context.contentResolver
                .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
                .orEmpty()
            // The extension is kept only if it is 1 to 8 lowercase letters or digits, so
            // "Take.M4A" gives "m4a", while no dot or "mp3?x" falls back to "audio".
            val fileExt = name.substringAfterLast('.', "").lowercase()
                .takeIf { it.matches(Regex("[a-z0-9]{1,8}")) }
            val local = appState.files.nextFile(fileExt ?: "audio")
            try {
                appState.context.contentResolver.openInputStream(uri)?.use { input ->
                    local.outputStream().use { output -> input.copyTo(output) }
                } ?: throw IOException("无法打开这段录音。")
                val seconds = duration(local)
                if (seconds <= 0.5) throw IOException("录音太短，或文件没有可读的音频。")
                // The title drops the extension, and a blank base such as ".m4a" or an unreadable
                // name gets the default title.
                Triple(local, name.substringBeforeLast('.').ifBlank { "导入的录音" }, seconds)
            } catch (error: Exception) {
                // Any failure after the file exists removes the partial copy before rethrowing.
                local.delete()
                throw error
            }
        }
        if (after == null) {
            // No follow-up purpose: keep the import as a plain recording.
            val saved = Recording(title = title, filename = file.name, duration = duration)
            try { appState.saveRecording(saved) } catch (error: Exception) { file.delete(); throw error }
            appState.push(Page.Result(saved.id))
        } else {
            // The copy is deleted whether processing succeeds or throws, so processTake must be
            // done with it on return.
            try { appState.processTake(after, file, duration) } catch (error: Throwable) { file.delete(); throw error }
            file.delete()
        }
    }
}
