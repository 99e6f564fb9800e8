/*
 * Holds the measured results of one speech recording (durations, word and pause counts, filler
 * tallies) as a serializable value; hesitation adds up the chosen filler counts and counts any
 * missing key as zero.
 */
package com.mitenor.talkthrough

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing from decoded input: pauseThresholdSeconds then becomes
 * 1.0, and both others-speaking fields become null.
 */
@Serializable
data class Measures(
    val durationSeconds: Double,
    val speechSeconds: Double?,
    val wordCount: Int,
    val wordsPerMinute: Double?,
    val pauseCount: Int,
    val totalPauseSeconds: Double,
    val longestPauseSeconds: Double?,
    val pauses: List<Pause>,
    val fillers: Map<String, Int>,
    val repetitions: Int,
    val hesitationsPerMinute: Double?,
    val pauseThresholdSeconds: Double = 1.0,
    val othersSpeakingCount: Int? = null,
    val othersSpeakingSeconds: Double? = null,
) {
    // Total count of the hesitation fillers "um", "uh" and "hmm".
    val hesitation: Int get() = listOf("um", "uh", "hmm").sumOf { fillers[it] ?: 0 }
}
