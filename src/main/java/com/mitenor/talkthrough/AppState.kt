/*
 * Android ViewModel that holds the app's screen state as Compose state and owns the local library,
 * offline speech, coach client and audio playback. Every change to stored data builds a new
 * Library and goes through persist, which writes the file before updating the in-memory copy. A
 * practice take starts when one of newTalk, answer, whole, line or redo sets take. startTake
 * starts RecordingService, whose capture state is collected from init, and handleCapture turns a
 * captured file into a job that runs processTake. Long work runs one job at a time in work.
 * requestConsent and withSpeechModels hold an action behind a dialog until the user answers it.
 */
package com.mitenor.talkthrough

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.io.IOException
import java.time.ZoneId
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.serializer

/**
 * linkedMapOf keeps insertion order, so templates.values iterates in this order; keys are scenario
 * template ids and values are the default recording titles.
 */
val templates = linkedMapOf(
    "" to "对着幻灯片讲",
    "meeting_update" to "会议进展",
    "self_intro" to "自我介绍",
    "research" to "研究介绍",
    "defense_opening" to "答辩开场"
)

/**
 * A null template becomes the empty key and gets that entry's title; any key not in the map falls
 * back to the generic recording title.
 */
fun templateName(value: String?): String = templates[value.orEmpty()] ?: "录音"

internal class AppState(
    application: Application,
) : AndroidViewModel(application) {
    val context: Application get() = getApplication()
    val files = LocalLibrary(context)
    private val speechModels = SpeechModels(context)
    private val speech = LocalSpeech(context, speechModels)
    /**
     * A failed token read counts as not activated; the lambda passed to CoachClient reads this
     * property on each call, so a token set later by redeemInvite is seen without rebuilding the
     * client.
     */
    private var betaAccess by mutableStateOf(runCatching { files.betaAccessToken() }.getOrNull())
    val coach = CoachClient(files.installId()) { betaAccess }
    private val listening = Listening(context, coach)
    private val assets = context.assets
    /**
     * The read result is kept as a Result because three fields depend on it: the starting library,
     * the initial error message and whether writes are allowed.
     */
    private val journal = runCatching { files.read() }
    var library by mutableStateOf(if (journal.isSuccess) journal.getOrThrow() else Library())
        private set
    /**
     * Page stack whose last entry is the current page; back never drops the last remaining page,
     * so the stack is never empty.
     */
    private var navigation by mutableStateOf(listOf<Page>(Page.Home))
    /**
     * Single slot for the current long-running job; job refuses to start another while this one is
     * active.
     */
    var work: Job? = null
    /**
     * Text-to-speech job from listen, cancelled by stopAudio.
     */
    private var reading: Job? = null
    var modelsReady by mutableStateOf(speechModels.available())
        private set
    var modelDownloadDialog by mutableStateOf(false)
        private set

    var error by mutableStateOf(if (journal.isFailure) "无法读取本机练习记录。" else null)
        internal set
    var busy by mutableStateOf<String?>(null)
        internal set
    var progress by mutableStateOf<Int?>(null)
        internal set
    var consentDialog by mutableStateOf(false)
        private set
    var take by mutableStateOf<TakeSpec?>(null)
        internal set
    var quota by mutableStateOf<Quota?>(null)
        internal set
    var connectionResult by mutableStateOf<String?>(null)
        private set
    var chosenLine by mutableStateOf<Map<String, LineCheck>>(emptyMap())
        private set
    /**
     * Maps a line key to a cache copy of its latest attempt; an older file is deleted when
     * replaced, and all of them are deleted in onCleared.
     */
    private val attemptAudio = mutableMapOf<String, File>()
    var playing by mutableStateOf(false)
        private set

    /**
     * Each slot holds at most one pending action; a second request before the dialog is answered
     * replaces the first.
     */
    private var consentAction: (() -> Unit)? = null
    private var modelAction: (() -> Unit)? = null
    /**
     * Stays false when the journal read failed, and then persist refuses every write.
     */
    private var durable = journal.isSuccess

    val drills: List<DrillGroup> by lazy { readAsset<DrillBank>("practice/drills.json").groups }

    val cards: List<QuestionCard> by lazy { readAsset<CardBank>("practice/cards.json").cards }

    /**
     * assets.list can return null, which orEmpty turns into no vocabularies; only .json files are
     * decoded, then sorted by their order value.
     */
    val vocabularies: List<Vocabulary> by lazy {
        assets.list("vocabulary").orEmpty()
            .filter { it.endsWith(".json") }
            .map { file -> readAsset<Vocabulary>("vocabulary/$file") }
            .sortedWith(VocabularyOrderComparator())
    }

    init {
        viewModelScope.launch {
            RecordingService.capture.collect(CaptureStateCollector(this@AppState))
        }
    }

    val page get() = navigation.last()
    val canGoBack get() = navigation.size > 1
    val prefs get() = library.preferences
    val betaActivated get() = betaAccess != null

    /**
     * The reified type lets the serializer for T come from JsonCodec's serializers module; the
     * asset is read fully as text before decoding.
     */
    private inline fun <reified T> readAsset(path: String): T {
        val text = assets.open(path).bufferedReader().use { it.readText() }
        return JsonCodec.decodeFromString(JsonCodec.serializersModule.serializer<T>(), text)
    }

    // Writes stop when the stored library could not be read, so the original file is not overwritten.
    private fun persist(next: Library) {
        if (!durable) throw IOException("本机记录未能读取，写入已停止以保留原始记录。")
        // The file is written before library is replaced, so a failed write throws and leaves the
        // in-memory library unchanged.
        files.write(next)
        library = next
    }

    fun updatePrefs(transform: (Preferences) -> Preferences) = safely {
        persist(library.copy(preferences = transform(prefs)))
    }

    /**
     * An existing id is replaced in place and keeps its position; a new recording goes to the
     * front, so the list stays newest first.
     */
    internal fun saveRecording(recording: Recording) {
        val exists = library.recordings.any { it.id == recording.id }
        persist(
            library.copy(
                recordings = if (exists) {
                    library.recordings.map { if (it.id == recording.id) recording else it }
                } else {
                    listOf(recording) + library.recordings
                },
            ),
        )
    }

    /**
     * Replaces the analysis with the same id; if none matches, the list is left as it was and
     * nothing is appended.
     */
    internal fun storeAnalysis(recording: Recording, next: StoredAnalysis) = saveRecording(
        recording.copy(analyses = recording.analyses.map { if (it.id == next.id) next else it }),
    )

    fun find(id: String) = library.recordings.find { it.id == id }

    fun analysis(recording: String, id: String): StoredAnalysis? =
        find(recording)?.analyses?.find { it.id == id }

    /** The user's own terms (常用词), as typed: split at commas and line breaks. */
    fun ownTerms() = prefs.vocabulary.split(',', '，', '\n')

    /**
     * Combines the user's own terms with the terms of every preset vocabulary enabled in
     * preferences, then passes the whole list through terms.
     */
    fun termsForSpeech(): List<String> = terms(
        ownTerms() +
            vocabularies
                .filter { prefs.enabledPresets.contains(it.id) }
                .flatMap { it.terms },
    )

    fun enabledCoach() = coach.available(prefs)

    /**
     * Stops any playback or reading before the page changes, as back also does.
     */
    fun push(page: Page) {
        stopAudio()
        navigation = navigation + page
    }

    fun back() {
        stopAudio()
        if (canGoBack) navigation = navigation.dropLast(1)
    }

    fun dismissError() {
        error = null
    }

    /**
     * Turns any Exception into the error message shown to the user instead of letting it
     * propagate.
     */
    private inline fun safely(block: () -> Unit) {
        try {
            block()
        } catch (thrown: Exception) {
            error = thrown.localizedMessage ?: "操作未完成。"
        }
    }

    /**
     * viewModelScope dispatches on the main thread immediately, so an eager launch could start the
     * body before work is assigned; the lazy start then start makes work hold the job first.
     */
    private fun job(message: String, afterSuccess: (() -> Unit)? = null, block: suspend () -> Unit) {
        if (work?.isActive == true) return
        error = null
        busy = message
        work = viewModelScope.launch(start = CoroutineStart.LAZY) { WorkRunner(block, this@AppState, afterSuccess)(this) }
        work?.start()
    }

    fun cancelWork() {
        work?.cancel()
    }

    /**
     * With consent already stored the action runs at once; otherwise it waits for resolveConsent.
     */
    fun requestConsent(action: () -> Unit) {
        if (prefs.consent) {
            action()
            return
        }
        consentAction = action
        consentDialog = true
    }

    /**
     * The pending action is cleared before anything else, so a later answer cannot run it twice.
     */
    fun resolveConsent(accepted: Boolean) {
        val action = consentAction
        consentAction = null
        consentDialog = false
        if (!accepted) return
        updatePrefs { it.copy(consent = true) }
        // updatePrefs swallows a failed write into error, so consent is checked again and the
        // action runs only if it was really stored.
        if (prefs.consent) action?.invoke()
    }

    private fun withSpeechModels(action: () -> Unit) {
        // If the models are present the action runs immediately; otherwise it waits for
        // resolveModelDownload.
        if (modelsReady) return action()
        modelAction = action
        modelDownloadDialog = true
    }

    /**
     * The empty action means this only shows the download dialog when models are missing.
     */
    fun requestModelDownload() = withSpeechModels { }

    fun resolveModelDownload(accepted: Boolean) {
        val action = modelAction
        modelAction = null
        modelDownloadDialog = false
        if (!accepted) return
        // The pending action is passed as afterSuccess, so it runs only after the download
        // finishes; progress receives each downloaded value as it arrives.
        job("正在下载离线语音模型", afterSuccess = action) {
            speechModels.downloadMissing { downloaded -> progress = downloaded }
            modelsReady = true
        }
    }

    fun importAudio(uri: Uri, after: TakePurpose? = null) {
        job("正在导入音频") { ImportAudioTask(after, this, uri)() }
    }

    /**
     * Sets up a talk take without checking for speech models or consent, unlike the other take
     * builders.
     */
    fun newTalk(scenario: Scenario, target: Int?) {
        val direction = when (scenario.template) {
            "defense_opening" -> "先说你的研究问题和贡献。"
            "meeting_update" -> "先说进展，再说风险和下一步。"
            "self_intro" -> "用英文简要介绍自己和相关经历。"
            "research" -> "说明问题、做法和主要发现。"
            else -> "像在会议室里一样，对着自己的幻灯片讲一遍。"
        }
        val purpose = TakePurpose.Talk(scenario, target)
        take = TakeSpec("录音", direction, target, purpose)
    }

    /**
     * Models are checked before consent; the target is 90 seconds for behavioral or multi_part
     * cards and 60 otherwise, including when there is no card.
     */
    fun answer(question: String, parent: StoredAnalysis? = null, index: Int? = null, card: QuestionCard? = null) =
        withSpeechModels {
            requestConsent {
                val target = if (card?.type == "behavioral" || card?.type == "multi_part") 90 else 60
                take = TakeSpec("不看稿回答", question, target, TakePurpose.Answer(question, card, parent, index))
            }
        }

    fun whole(page: Page.Practice, level: Int) {
        withSpeechModels {
            // The target comes from the original recording and is null if that recording is gone.
            val target = find(page.recording)?.targetSeconds
            take = TakeSpec("整段重练", null, target, TakePurpose.Whole(page, level))
        }
    }

    fun line(
        key: String,
        reference: String,
        drill: Drill? = null,
        scored: Boolean = true,
    ) = withSpeechModels {
        // Without a drill the reference sentence itself is shown as the direction.
        val title = if (drill == null) "逐句跟读" else "看中文说英文"
        val direction = drill?.prompt ?: reference
        take = TakeSpec(title, direction, null, TakePurpose.Line(key, reference, drill, scored))
    }

    fun redo(page: Page.Analysis, rewrite: Rewrite) = withSpeechModels {
        take = TakeSpec("重说这一句", rewrite.rewrite, null, TakePurpose.Redo(page, rewrite))
    }

    fun startTake() {
        stopAudio()
        safely { RecordingService.start(context) }
    }

    /**
     * take is cleared unless an active capture is being saved; with nothing active it is cleared
     * even when save is true.
     */
    fun finishTake(save: Boolean) {
        val active = RecordingService.capture.value is CaptureState.Active
        if (active) safely { RecordingService.finish(context, save) }
        if (!save || !active) take = null
    }

    internal fun handleCapture(purpose: TakePurpose, captured: File) {
        // A capture that arrives while another job runs is discarded and its file deleted.
        if (work?.isActive == true) {
            captured.delete()
            return
        }
        job(
            when (purpose) {
                is TakePurpose.Talk -> "正在保存录音"
                else -> "正在本机转写"
            },
        ) {
            // The captured file is deleted in finally whatever the outcome; anything kept was
            // copied earlier by keepRecording or the line branch.
            try {
                val duration = withContext(Dispatchers.IO) { CaptureDuration(captured)(this) }
                // Captures shorter than half a second end the job with this exception and are not
                // saved.
                if (duration < 0.5) throw IOException("录音太短，没有保存。")
                processTake(purpose, captured, duration)
            } finally {
                captured.delete()
            }
        }
    }

    private suspend fun keepRecording(
        captured: File,
        title: String,
        duration: Double,
        scenario: Scenario,
        target: Int? = null,
        parent: String? = null,
        answerIndex: Int? = null,
        answerRef: AnswerRef? = null,
    ): Recording {
        // A blank extension is replaced with "audio" when the library names the new file.
        val saved = files.nextFile(captured.extension.ifBlank { "audio" })
        try {
            withContext(Dispatchers.IO) { RecordingCopy(captured, saved)(this) }
            val recording = Recording(
                title = title,
                filename = saved.name,
                duration = duration,
                scenario = scenario,
                targetSeconds = target,
                parentAnalysis = parent,
                answerIndex = answerIndex,
                answerRef = answerRef,
            )
            saveRecording(recording)
            return recording
        } catch (thrown: Exception) {
            saved.delete()
            throw thrown
        }
    }

    internal suspend fun processTake(purpose: TakePurpose, captured: File, duration: Double) {
        when (purpose) {
            is TakePurpose.Talk -> {
                val recording = keepRecording(
                    captured,
                    templateName(purpose.scenario.template),
                    duration,
                    purpose.scenario,
                    purpose.target,
                )
                // Talk takes are saved and shown without transcribing.
                push(Page.Result(recording.id))
            }

            is TakePurpose.Answer -> {
                val cardContext = purpose.card?.let { CardContext(it.id, it.type, it.scene) }
                // An AnswerRef is built only when the parent has a reply analysis id and an index
                // is given.
                val reference = purpose.parent?.reply?.analysisId?.let { analysisId ->
                    purpose.index?.let { AnswerRef(analysisId, it) }
                }
                val recording = keepRecording(
                    captured,
                    purpose.question,
                    duration,
                    Scenario.answer(purpose.question, cardContext),
                    parent = purpose.parent?.id,
                    answerIndex = purpose.index,
                    answerRef = reference,
                )
                // The recording is saved and shown before transcription, so the audio is kept even
                // if transcription fails.
                push(Page.Result(recording.id))
                val transcript = transcribeFile(files.audio(recording))
                val transcribed = recording.copy(transcript = transcript)
                saveRecording(transcribed)
                // Automatic analysis happens only when the coach is enabled and consent is already
                // stored; no consent dialog is raised here.
                if (enabledCoach() && prefs.consent) {
                    busy = "正在分析这段回答"
                    progress = null
                    analyzeNow(transcribed, reference)
                }
            }

            is TakePurpose.Whole -> {
                // The take is dropped without error if the recording, the analysis or its script
                // no longer exists.
                val recording = find(purpose.page.recording) ?: return
                val prior = analysis(recording.id, purpose.page.id) ?: return
                val script = prior.script ?: return
                val transcript = transcribeFile(captured)
                val attempt = withContext(Dispatchers.Default) {
                    processTakeResult(transcript, script, purpose)
                }
                // The new attempt is placed first in runs.
                storeAnalysis(recording, prior.copy(runs = listOf(attempt) + prior.runs))
            }

            is TakePurpose.Line -> {
                val transcript = transcribeFile(captured)
                // A drill is checked against the drill; otherwise the transcript is checked
                // against the reference sentence.
                val check = purpose.drill?.let { checkDrill(transcript.text, it, purpose.scored) }
                    ?: checkLine(transcript.text, purpose.reference)
                // Only one attempt file per key is kept; the capture itself is deleted after this
                // job, so a copy in cacheDir is what playAttempt replays.
                attemptAudio.remove(purpose.key)?.delete()
                val temporary = File.createTempFile("line-", ".${captured.extension}", context.cacheDir)
                try {
                    withContext(Dispatchers.IO) { processTakeCopy(captured, temporary) }
                    attemptAudio[purpose.key] = temporary
                } catch (thrown: Exception) {
                    temporary.delete()
                    throw thrown
                }
                // A new map is assigned so Compose sees the change; a repeat for the same key
                // replaces the earlier check.
                chosenLine = chosenLine + (purpose.key to check)
            }

            is TakePurpose.Redo -> {
                val recording = find(purpose.page.recording) ?: return
                val prior = analysis(recording.id, purpose.page.id) ?: return
                val transcript = transcribeFile(captured)
                val check = checkLine(transcript.text, purpose.rewrite.rewrite)
                storeAnalysis(
                    recording,
                    prior.copy(redos = prior.redos + (purpose.rewrite.segmentId to check)),
                )
            }
        }
    }

    internal suspend fun transcribeFile(source: File): Transcript {
        // progress is reset to 0 before each transcription and then updated by the speech
        // callback.
        progress = 0
        return speech.transcribe(source, termsForSpeech()) { value -> progress = value }
    }

    fun transcribe(recording: Recording) = withSpeechModels {
        job("正在本机转写") { transcribeSave(this, recording) }
    }

    fun stage(recording: Recording, stage: String) = safely {
        saveRecording(recording.copy(scenario = recording.scenario.copy(stage = stage)))
    }

    fun rename(recording: Recording, name: String) = safely {
        // Blank names are ignored; other names are stored trimmed.
        if (name.isNotBlank()) saveRecording(recording.copy(title = name.trim()))
    }

    fun delete(recording: Recording) = safely {
        // Example: if the recording has analyses a1 and a2, every recording whose parentAnalysis
        // is a1 or a2 is deleted along with it; only this one level of children is matched.
        val relatedIds: Set<String> = recording.analyses.map { it.id }.toSet()
        val deleted = library.recordings.filter { item ->
            item.id == recording.id || item.parentAnalysis in relatedIds
        }.toSet()
        persist(library.copy(recordings = library.recordings - deleted))
        // Audio files are deleted only after persist succeeds, so a failed write leaves both
        // entries and audio in place.
        deleted.forEach { files.audio(it).delete() }
        if (canGoBack) back()
    }

    fun analyze(recording: Recording) = requestConsent {
        job("正在分析这段讲话") { AnalyzeRecordingAction(this, recording)() }
    }

    internal suspend fun analyzeNow(recording: Recording, answerRef: AnswerRef? = recording.answerRef) {
        // Returns without a request when the recording has no transcript yet.
        val transcript = recording.transcript ?: return
        // Only the first 30 pauses are sent; a blank locale country is sent as null.
        val request = CoachRequest(
            scenario = recording.scenario,
            segments = transcript.segments,
            measures = transcript.measures.copy(pauses = transcript.measures.pauses.take(30)),
            terms = termsForSpeech(),
            client = ClientInfo(
                region = Locale.getDefault().country.ifBlank { null },
                timeZone = ZoneId.systemDefault().id,
                appVersion = BuildConfig.VERSION_NAME,
            ),
            answer = answerRef,
        )
        val reply = coach.analyze(request, prefs)
        val stored = StoredAnalysis(request = request, reply = reply)
        // The saved copy is the recording passed in, with the new analysis placed first.
        saveRecording(recording.copy(analyses = listOf(stored) + recording.analyses))
        quota = reply.quota
        push(Page.Analysis(recording.id, stored.id))
    }

    fun makeScript(recording: Recording, analysis: StoredAnalysis) = requestConsent {
        job("正在生成练习稿") { ScriptFetch(this, analysis, recording)() }
    }

    fun save(rewrite: Rewrite) = safely {
        // A rewrite whose text is already saved is not added again.
        if (library.saved.any { it.rewrite == rewrite.rewrite }) return@safely
        persist(
            library.copy(saved = listOf(SavedSentence(rewrite.original, rewrite.rewrite, rewrite.whyZh)) + library.saved),
        )
    }

    fun unsave(saved: SavedSentence) = safely {
        persist(library.copy(saved = library.saved - saved))
    }

    fun saveScript(existing: String?, title: String, text: String) = safely {
        // An existing id is reused, otherwise a new UUID is made; a blank title becomes the first
        // 36 characters of the trimmed text.
        val script = LineScript(
            existing ?: UUID.randomUUID().toString(),
            title.trim().ifBlank { text.trim().take(36) },
            text.trim(),
        )
        // Empty text saves nothing; an edited script moves to the front of the list.
        if (script.text.isBlank()) return@safely
        persist(library.copy(lineScripts = listOf(script) + library.lineScripts.filterNot { it.id == existing }))
    }

    fun deleteScript(id: String) = safely {
        persist(library.copy(lineScripts = library.lineScripts.filterNot { it.id == id }))
    }

    fun listen(text: String, asker: Boolean = false) {
        stopAudio()
        reading = viewModelScope.launch {
            try {
                listening.read(text, prefs, asker)
            } catch (thrown: CancellationException) {
                throw thrown
            } catch (thrown: Exception) {
                error = thrown.localizedMessage ?: "无法朗读。"
            }
        }
    }

    fun play(recording: Recording, start: Double = 0.0, end: Double? = null) = playFile(files.audio(recording), start, end)

    fun playAttempt(key: String) {
        attemptAudio[key]?.let { playFile(it) }
    }

    fun hasAttempt(key: String) = attemptAudio[key]?.isFile == true

    private fun playFile(source: File, start: Double = 0.0, end: Double? = null) {
        safely {
            stopAudio()
            // playing is set only after playback starts without throwing; the completion callback
            // sets it back to false.
            listening.audio(source, start, end) { playing = false }
            playing = true
        }
    }

    fun stopAudio() {
        reading?.cancel()
        listening.stop()
        playing = false
    }

    /**
     * Audio is shared as a file from the library; otherwise the recording's text export is shared.
     */
    fun export(recording: Recording, audio: Boolean) = safely {
        val value = if (audio) files.share(files.audio(recording)) else files.export(recording)
        val intent = Intent(Intent.ACTION_SEND)
            .setType(if (audio) "audio/*" else "text/plain")
            .putExtra(Intent.EXTRA_STREAM, value)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(
            Intent.createChooser(intent, if (audio) "分享录音" else "分享文字稿")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    fun checkConnection() {
        connectionResult = null
        job("正在连接服务器") {
            val connected = coach.developmentQuota(prefs)
            connectionResult = "已连接"
            // The quota from this check is shown only when beta access is not active.
            if (!betaActivated) quota = connected
        }
    }

    fun redeemInvite(code: String, onRedeemed: () -> Unit) {
        job("正在开通在线分析") {
            // The device secret is read and the token saved on the IO dispatcher; betaAccess
            // changes only after the token is saved.
            val secret = withContext(Dispatchers.IO) { redeemInviteSecret(this@AppState) }
            val reply = coach.redeem(code.trim(), secret)
            withContext(Dispatchers.IO) { redeemInviteSave(this@AppState, reply) }
            betaAccess = reply.accessToken
            quota = reply.quota
            onRedeemed()
        }
    }

    fun refreshQuota() {
        // Does nothing when the coach is not enabled for the current preferences.
        if (enabledCoach()) job("正在查询使用次数") { quota = coach.quota(prefs) }
    }

    override fun onCleared() {
        coach.close()
        listening.close()
        // Temporary attempt recordings are deleted when the ViewModel is cleared.
        attemptAudio.values.forEach(File::delete)
        super.onCleared()
    }
}
