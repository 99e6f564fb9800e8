package com.mitenor.talkthrough

import kotlinx.coroutines.flow.FlowCollector

/** Hands a finished capture to its pending take, or reports a failed one. */
internal class CaptureStateCollector(
    private val appState: AppState,
) : FlowCollector<CaptureState> {

    override suspend fun emit(value: CaptureState) {
        when (value) {
            is CaptureState.Finished -> {
                val take = appState.take
                // Cleared before handling, so a later Finished event cannot deliver audio to the
                // same take twice.
                appState.take = null
                RecordingService.reset()
                if (take == null) {
                    // With no pending take, nothing will ever claim this file.
                    value.file.delete() // no pending take - drop the audio
                } else {
                    appState.handleCapture(take.purpose, value.file)
                }
            }

            is CaptureState.Failed -> {
                appState.error = value.message
                RecordingService.reset()
            }

            else -> Unit
        }
    }
}
