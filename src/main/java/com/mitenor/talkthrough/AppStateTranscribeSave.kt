/*
 * Transcribes a recording's audio and saves the transcript with it. A recording still titled with
 * a template name gets the first 72 transcript characters as its title, unless that text is blank.
 */
package com.mitenor.talkthrough

internal suspend fun transcribeSave(state: AppState, recording: Recording) {
    val file = state.files.audio(recording)
    val transcript = state.transcribeFile(file)
    val custom = templates.values.contains(recording.title)
    val derived = transcript.text.take(72)
    val title = if (custom) derived else recording.title
    state.saveRecording(recording.copy(title = if (title.isBlank()) recording.title else title, transcript = transcript))
}
