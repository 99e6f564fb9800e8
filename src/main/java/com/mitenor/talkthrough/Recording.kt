package com.mitenor.talkthrough

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * An entry stored without id or created gets a new random id and the current time on every decode,
 * so neither is stable.
 */
@Serializable
data class Recording(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val filename: String,
    val created: Long = System.currentTimeMillis(),
    val duration: Double,
    // defaults let entries that lack these keys still parse; the default
    // expressions are evaluated per construction
    val scenario: Scenario = Scenario(),
    val targetSeconds: Int? = null,
    val transcript: Transcript? = null,
    val analyses: List<StoredAnalysis> = emptyList(),
    val parentAnalysis: String? = null,
    val answerIndex: Int? = null,
    val answerRef: AnswerRef? = null
)
