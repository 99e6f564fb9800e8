package com.mitenor.talkthrough

import android.speech.tts.TextToSpeech
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.File
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class CoachTest {
    @Test
    fun redeemShowsTheRefusalAndStoresNoToken() {
        val ui = Ui.launch()
        ui.click("内测开通"); ui.click("输入邀请码"); ui.type("邀请码", "BETA-2026"); ui.click("开通")
        ui.settle()
        assertTrue(ui.has("邀请码无效：在线分析需要有效的内测邀请码。"))
        assertNull(ui.model.files.betaAccessToken())
        assertFalse(ui.model.betaActivated)
    }

    private fun connect(ui: Ui, address: String) {
        ui.type("地址", address); ui.click("检查连接"); ui.settle()
    }

    @Test
    fun theDevelopmentServerConnectsAndItsErrorsAreShown() {
        val ui = Ui.launch()
        ui.click("设置")
        connect(ui, CoachStandIn.COACH)
        assertTrue(ui.has("已连接") && ui.has("详细分析剩 20/20"))
        for ((address, message) in listOf(
            "ftp://127.0.0.1/coach" to "服务器地址无效。",
            "http://127.0.0.1:${CoachStandIn.PORT}/models/android/speech/v1" to "分析服务返回错误（404）。",
        )) {
            connect(ui, address)
            assertTrue(message, ui.has(message))
            ui.click("好")
        }
        val redirect = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        redirect.createContext("/") { it.responseHeaders.add("Location", CoachStandIn.COACH + "/health"); it.sendResponseHeaders(302, -1); it.close() }
        redirect.start()
        try {
            connect(ui, "http://127.0.0.1:${redirect.address.port}/coach")
            assertTrue(ui.has("分析服务返回错误（302）。"))
        } finally {
            redirect.stop(0)
        }
    }

    @Test
    fun aDownloadedModelIsRefusedAtItsChecksumAndAWrongResumeIsRefused() {
        val vad = File(CoachStandIn.models, "ggml-silero-v6.2.0.bin")
        RandomAccessFile(vad, "rw").use { it.setLength(885_098) }
        val models = File(Ui.app.filesDir, "models")
        Ui.seed(Library(preferences = Preferences(welcomeDone = true)), models = false)
        models.mkdirs()
        RandomAccessFile(File(models, "ggml-large-v3-turbo-q5_0.bin"), "rw").use { it.setLength(574_041_195) }
        val ui = Ui.launch()
        ui.click("下载离线语音模型"); ui.click("开始下载"); ui.settle()
        assertTrue(ui.has("离线语音模型校验失败，请重新下载。"))
        assertEquals(listOf("ggml-large-v3-turbo-q5_0.bin"), models.list()!!.toList())
        ui.click("好")

        RandomAccessFile(vad, "rw").use { it.setLength(1000) }
        File(models, "ggml-silero-v6.2.0.bin.2aa269b785ee.part").writeBytes(ByteArray(500))
        ui.click("下载离线语音模型"); ui.click("开始下载"); ui.settle()
        assertTrue(ui.has("模型下载服务器返回的续传位置有误。"))
        assertFalse(ui.model.modelsReady)
    }

    @Test
    fun tryingTheVoiceReadsWithTheDeviceVoiceWhenOnlineVoiceIsOff() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.US)
        val ui = Ui.launch()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        ui.click("设置"); ui.click("试听")
        ui.waitUntil(10) { tts.lastSpokenText != null || ui.model.error != null }
        assertEquals("This is how English will be read to you.", tts.lastSpokenText)
    }
}
