/*
 * Kotlinx-serializable result bundling transcript rows, nested numeric speech lists and one
 * duration value.
 */
package com.mitenor.talkthrough

import kotlinx.serialization.Serializable

@Serializable data class WhisperResult(
    val rows: List<WhisperRow>,
    val speech: List<List<Double>>,
    val duration: Double
)
