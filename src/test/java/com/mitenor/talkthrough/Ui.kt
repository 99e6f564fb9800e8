package com.mitenor.talkthrough

import android.Manifest
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration

/** Drives MainActivity as a user would: idles the main looper, finds nodes by text, clicks and types. */
class Ui(val controller: ActivityController<MainActivity>) {
    val activity: MainActivity get() = controller.get()
    internal val model: AppState get() = ViewModelProvider(activity)[AppState::class.java]

    fun idle() = repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }

    /** Idles until [done] holds, letting background threads run; fails after [seconds]. */
    fun waitUntil(seconds: Int = 60, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; screen: ${texts()}" }
            idle()
            Thread.sleep(20)
        }
        idle()
    }

    /** Waits for the running job to end. */
    fun settle(seconds: Int = 60) = waitUntil(seconds) { model.work == null }

    private fun nodes(): List<SemanticsNode> {
        val roots = mutableListOf<ViewRootForTest>()
        fun walk(v: View) {
            if (v is ViewRootForTest) roots += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let(::walk)
        val out = mutableListOf<SemanticsNode>()
        fun add(n: SemanticsNode) { out += n; n.children.forEach(::add) }
        roots.forEach { add(it.semanticsOwner.rootSemanticsNode) }
        return out
    }

    private fun texts(n: SemanticsNode) =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)

    fun texts() = nodes().flatMap(::texts)

    /** What the screen shows, buttons in brackets. */
    fun screen() = nodes().flatMap { n -> texts(n).map { if (SemanticsActions.OnClick in n.config) "[$it]" else it } }

    fun has(text: String) = texts().any { text in it }

    /** Clicks the last node that shows [text] (dialogs come last). */
    fun click(text: String) {
        val n = nodes().lastOrNull { text in texts(it) && SemanticsActions.OnClick in it.config }
            ?: error("no clickable '$text'; have ${texts()}")
        n.config[SemanticsActions.OnClick].action!!()
        idle()
    }

    /** Types into the first text field after the text [label]. */
    fun type(label: String, value: String) {
        val all = nodes()
        val at = all.indexOfLast { n -> texts(n).any { label in it } }
        val n = all.drop(maxOf(at, 0)).firstOrNull { SemanticsActions.SetText in it.config }
            ?: error("no field '$label'; have ${texts()}")
        n.config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        idle()
    }

    /** Records [audio] through RecordingService, as Android would run the started service, then waits for its job. */
    fun record(audio: File) {
        Microphone.heard = audio
        click("开始录音")
        val service = Robolectric.buildService(RecordingService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        idle()
        check(has("录音中")) { "not recording; screen: ${texts()}" }
        click("完成")
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        settle(120)
    }

    companion object {
        val app get() = RuntimeEnvironment.getApplication()
        private var last: Ui? = null

        /** Stores [library] and each recording's audio, and the speech models (as files of their size), before the app starts. */
        fun seed(library: Library, audio: Map<String, File> = emptyMap(), models: Boolean = true) {
            LocalLibrary(app).write(library)
            audio.forEach { (name, file) -> file.copyTo(File(app.filesDir, "recordings/$name"), overwrite = true) }
            if (models) mapOf("ggml-large-v3-turbo-q5_0.bin" to 574_041_195L, "ggml-silero-v6.2.0.bin" to 885_098L).forEach { (name, size) ->
                RandomAccessFile(File(app.filesDir, "models").apply { mkdirs() }.resolve(name), "rw").use { it.setLength(size) }
            }
        }

        /** Opens MainActivity; with [welcome] the first-run welcome is answered with its default. */
        fun launch(welcome: Boolean = true): Ui {
            // androidx keeps the first test's Application in a static factory; each test has its own
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
            // the app of an earlier test closes, so its state stops listening to the shared recorder state
            last?.controller?.pause()?.stop()?.destroy()
            CoachStandIn.start()
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
            val ui = Ui(Robolectric.buildActivity(MainActivity::class.java).setup())
            last = ui
            ui.idle()
            if (welcome && ui.has("开始练习")) ui.click("开始练习")
            return ui
        }
    }
}
