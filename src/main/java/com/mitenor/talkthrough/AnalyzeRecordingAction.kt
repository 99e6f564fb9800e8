/*
 * Packages analysis of one fixed recording as a parameterless suspend action.
 */
package com.mitenor.talkthrough

/** Runs analysis on [recording]. */
internal class AnalyzeRecordingAction(
    private val appState: AppState,
    private val recording: Recording,
) : suspend () -> Unit {
    override suspend fun invoke() {
        appState.analyzeNow(recording)
    }
}
