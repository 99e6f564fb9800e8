package com.mitenor.talkthrough

/** Asks the coach for a drafted script and stores it on the analysis. */
internal class ScriptFetch(
    private val appState: AppState,
    private val analysis: StoredAnalysis,
    private val recording: Recording,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val reply = appState.coach.script(analysis.request, appState.prefs)
        appState.storeAnalysis(recording, analysis.copy(script = reply.script))
        // A reply without quota keeps the previous value; the script is stored first either way.
        reply.quota?.let { appState.quota = it }
    }
}
