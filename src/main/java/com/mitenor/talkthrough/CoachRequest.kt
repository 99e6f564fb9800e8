/*
 * Bundles scenario, segments, measures, terms and client details into one serializable request.
 */
package com.mitenor.talkthrough

import kotlinx.serialization.Serializable

/**
 * When decoding, a missing answer becomes null and a missing version becomes 1.
 */
@Serializable
data class CoachRequest(
    val scenario: Scenario,
    val segments: List<Segment>,
    val measures: Measures,
    val terms: List<String>,
    val client: ClientInfo,
    val answer: AnswerRef? = null,
    val version: Int = 1
)
