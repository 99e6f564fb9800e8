package com.mitenor.talkthrough

import java.util.UUID
import kotlinx.serialization.Serializable

/** One stored analysis: the request and its reply, kept together with any
 *  practice script, practice runs and line redos. */
@Serializable
data class StoredAnalysis(
    val id: String = UUID.randomUUID().toString(),
    val created: Long = System.currentTimeMillis(),
    val request: CoachRequest,
    val reply: AnalysisReply,
    val script: PracticeScript? = null,
    val runs: List<PracticeAttempt> = emptyList(),
    val redos: Map<Int, LineCheck> = emptyMap()
)
