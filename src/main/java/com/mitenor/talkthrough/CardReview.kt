/*
 * Serializable card review whose fields all default to null, so absent keys decode without error.
 */
package com.mitenor.talkthrough

import kotlinx.serialization.Serializable

@Serializable
data class CardReview(
    val answerFirst: Boolean? = null,
    val onQuestion: Boolean? = null,
    val fitsType: String? = null,
    val explanationZh: String? = null,
    val rewriteEn: String? = null,
    val rescueEn: String? = null,
)
