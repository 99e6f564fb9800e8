/*
 * Serializable reply with a required CoachAnalysis, while its id, level and quota default to null
 * when absent.
 */
package com.mitenor.talkthrough

import kotlinx.serialization.Serializable

@Serializable
data class AnalysisReply(
    val analysis: CoachAnalysis,
    val analysisId: String? = null,
    val level: String? = null,
    val quota: Quota? = null,
)
