/*
 * Robolectric tests of the two practice flows. The first is a practice script from the coach, with
 * beta access stored and consent given, answered by CoachStandIn. The second is the user's own
 * line scripts, which are created, followed and checked line by line, played, edited and deleted.
 * Audio goes through the Device.kt shadows.
 */
package com.mitenor.talkthrough

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Microphone::class, WavRetriever::class, WavExtractor::class])
class PracticeTest {
    @Test
    fun aPracticeScriptFromTheCoachIsRunWholeAndScored() {
        val talk = transcribed("周会", "Um we we grew revenue by twenty percent. Our team finished the migration early.")
        // Stored directly, because CoachStandIn refuses every redeem request.
        LocalLibrary(Ui.app).saveBetaAccess("stored-like-redeemInviteSave")
        // The talk's audio is one second of silence, stored under the filename its recording
        // names.
        Ui.seed(Library(listOf(talk), preferences = Preferences(welcomeDone = true, consent = true)), mapOf(talk.filename to Wav.silence(1.0)))
        val ui = Ui.launch()
        ui.click("周会"); ui.click("分析"); ui.settle()
        ui.click("生成练习稿"); ui.settle()
        val script = ui.model.find(talk.id)!!.analyses.single().script!!
        // CoachStandIn's clean drops the "Um" and the repeated "we" and capitalises each sentence.
        assertEquals(listOf("We grew revenue by twenty percent.", "Our team finished the migration early."), script.sentences.map { it.text })
        ui.click("打开练习稿"); ui.click("挖空关键短语")
        // The key phrase CoachStandIn picks, "twenty percent", is blanked letter for letter: 6 and
        // 7 underscores.
        assertTrue(ui.has("We grew revenue by ______ _______."))
        ui.click("整段重练")
        ui.record(Wav.say("We grew revenue by twenty percent. Our team finished the migration early."))
        val run = ui.model.find(talk.id)!!.analyses.single().runs.single()
        assertEquals(1, run.level)
        assertEquals(2, run.total)
        assertTrue("$run", run.score > 50)
        assertTrue(ui.has("得分 ${run.score} · 覆盖 ${run.coverage}% · 关键短语 ${run.found}/2"))
    }

    @Test
    fun ownScriptsAreSavedFollowedLineByLineEditedAndDeleted() {
        // Gives every played source a length of 2000 ms, so that ShadowMediaPlayer has media info
        // to prepare it with.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2000, 0) }
        Ui.seed(Library())
        val ui = Ui.launch()
        ui.click("我的讲稿")
        // A blank script is not saved.
        ui.click("新讲稿"); ui.type("讲稿", "   "); ui.click("保存")
        assertTrue(ui.model.library.lineScripts.isEmpty())
        ui.click("新讲稿"); ui.type("标题", "开场"); ui.type("讲稿", "Thank you for coming.\nLet me start with the results."); ui.click("保存")
        ui.click("开场")
        assertTrue(ui.has("Thank you for coming.") && ui.has("1 / 2"))
        ui.click("下一句")
        assertTrue(ui.has("Let me start with the results."))
        ui.click("跟读这一句")
        ui.record(Wav.say("Let me start with the results."))
        // Line checks are keyed by the script id and the line index; index 1 is the second line,
        // the one shown after 下一句.
        val key = "lines-${ui.model.library.lineScripts.single().id}:1"
        val check = ui.model.chosenLine.getValue(key)
        assertTrue(check.said.isNotBlank() && ui.has("覆盖 ${check.coverage}%"))
        ui.click("听原声")
        assertTrue(ui.model.playing)

        ui.click("返回"); ui.click("编辑"); ui.type("标题", "新的开场"); ui.click("保存")
        assertEquals(listOf("新的开场"), ui.model.library.lineScripts.map { it.title })
        // The confirming 删除 is found because Ui.click takes the last match, and dialog nodes come
        // last.
        ui.click("删除讲稿")
        assertTrue(ui.has("删除这一份讲稿？"))
        ui.click("删除")
        assertTrue(ui.model.library.lineScripts.isEmpty())
        assertFalse(ui.has("新的开场"))
    }
}
