/*
 * Scores a whole-talk retake transcript against the script at its level; purpose must be Whole.
 */
package com.mitenor.talkthrough

internal fun processTakeResult(transcript: Transcript, script: PracticeScript, purpose: TakePurpose): PracticeAttempt {
    val level = (purpose as TakePurpose.Whole).level
    return checkScript(transcript.text, script, level)
}
