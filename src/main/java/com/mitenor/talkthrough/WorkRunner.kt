/*
 * Runs one suspend operation and turns ordinary exceptions into a user-facing error message. It
 * always clears the work, busy and progress state afterward.
 */
package com.mitenor.talkthrough

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

/** Runs [operation], surfacing failures on the AppState boundary. */
internal class WorkRunner(
    private val operation: suspend () -> Unit,
    private val appState: AppState,
    private val onSuccess: (() -> Unit)?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        var failed = false
        try {
            operation()
        } catch (error: CancellationException) {
            throw error // cancellation is not reported as an error
        } catch (error: Exception) {
            failed = true
            appState.error = error.localizedMessage ?: "操作未完成。"
        } finally {
            // This runs on success, failure and cancellation alike, so the busy state never
            // lingers.
            appState.work = null
            appState.busy = null
            appState.progress = null
        }
        // The callback runs only after the state is cleared, and never after a failure.
        if (!failed) onSuccess?.invoke()
    }
}
