/*
 * Robolectric tests of getting audio into the app: recording a take through the Microphone shadow,
 * and importing through the picker or a share intent. Imports come from Documents, which serves
 * the files of Wav.folder by their last path segment. Each test checks both the saved Recording
 * and the files left under filesDir/recordings.
 */
package com.mitenor.talkthrough

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** A document provider: each file of the tests' audio folder, with its display name. */
class Documents : ContentProvider() {
    override fun onCreate() = true
    /**
     * Every query returns one row holding only the display name, taken from the URI's last
     * segment, whatever projection is asked for.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    /**
     * Opens the file of that name in Wav.folder read-only; a missing file makes
     * ParcelFileDescriptor.open throw FileNotFoundException.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(Wav.folder, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
    /**
     * Every URI reports audio/wav, the text file included, so only the file's content can get it
     * refused.
     */
    override fun getType(uri: Uri) = "audio/wav"
    /**
     * Writes change nothing: insert returns null, and delete and update return 0.
     */
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Microphone::class, WavRetriever::class, WavExtractor::class])
class RecordTest {
    private val app = Ui.app

    @Test
    fun aTakeIsSavedAndOpensItsResultPage() {
        val ui = Ui.launch()
        // Typing 3 into the timer field gives the 180 s target checked below.
        ui.click("录一遍"); ui.click("会议进展"); ui.type("计时", "3"); ui.click("继续")
        assertTrue(ui.has("先说进展，再说风险和下一步。"))
        ui.record(Wav.say("We finished the first release this week."))
        val recording = ui.model.library.recordings.single()
        assertEquals("会议进展", recording.title)
        assertEquals(180, recording.targetSeconds)
        assertTrue(recording.duration > 1)
        assertEquals(Page.Result(recording.id), ui.model.page)
        assertTrue(ui.model.files.audio(recording).length() > 0)

        ui.click("返回"); ui.click("录一遍"); ui.click("继续")
        // 0.3 s of silence is too short to keep: no second recording is saved and no extra file is
        // left.
        ui.record(Wav.silence(0.3))
        assertTrue(ui.has("录音太短，没有保存。"))
        assertEquals(1, ui.model.library.recordings.size)
        assertEquals(1, File(app.filesDir, "recordings").list()!!.size)
    }

    @Test
    fun importedAudioIsTitledFromItsNameAndAFileWithoutAudioIsRefused() {
        Robolectric.setupContentProvider(Documents::class.java, "test.documents")
        // Saved as Standup.wav in Wav.folder, where Documents finds it; the title below drops the
        // extension.
        Wav.say("Thank you all for coming.", "Standup.wav")
        // Text under an audio file name.
        File(Wav.folder, "notes.m4a").writeText("not audio")
        val ui = Ui.launch()
        ui.click("导入音频")
        // The picker the app started; receiveResult answers it as if the user had chosen
        // Standup.wav.
        val picker = shadowOf(ui.activity).nextStartedActivityForResult
        shadowOf(ui.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://test.documents/Standup.wav")))
        ui.settle()
        val recording = ui.model.library.recordings.single()
        assertEquals("Standup", recording.title)
        assertEquals(Page.Result(recording.id), ui.model.page)

        // shared to the app: refused, and no copy is left behind
        ui.controller.newIntent(
            Intent(Intent.ACTION_SEND).setType("audio/*").putExtra(Intent.EXTRA_STREAM, Uri.parse("content://test.documents/notes.m4a")),
        )
        ui.settle()
        assertTrue(ui.has("录音太短，或文件没有可读的音频。"))
        assertEquals(1, ui.model.library.recordings.size)
        // Only the first import's file remains, so the refused file was not kept.
        assertEquals(listOf(recording.filename), File(app.filesDir, "recordings").list()!!.toList())
    }
}
