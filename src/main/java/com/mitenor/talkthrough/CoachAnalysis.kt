/*
 * Serializable record of analysis output in which only structure has no default value.
 */
package com.mitenor.talkthrough

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be left out of decoded input, but structure must be present.
 */
@Serializable
data class CoachAnalysis(
    val structure: Structure,
    val rewrites: List<Rewrite> = emptyList(),
    val questions: List<String> = emptyList(),
    val deliveryNoteZh: String? = null,
    val title: String? = null,
    val suggestedTerms: List<String> = emptyList(),
    /**
     * Optional "results card"; null when absent.
     */
    val cardReview: CardReview? = null,
)
