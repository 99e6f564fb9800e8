/*
 * Capture is idle, active from a start value, finished with a file, or failed.
 */
package com.mitenor.talkthrough

import java.io.File

sealed interface CaptureState {
    data object Idle : CaptureState
    data class Active(val started: Long) : CaptureState
    data class Finished(val file: File) : CaptureState
    data class Failed(val message: String) : CaptureState
}
