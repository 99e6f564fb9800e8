/*
 * Serializable record pairing a segment's original text with its rewrite, category and whyZh.
 */
package com.mitenor.talkthrough

import kotlinx.serialization.Serializable

@Serializable
data class Rewrite(
    val segmentId: Int,
    val original: String,
    val rewrite: String,
    val category: String,
    val whyZh: String,
)
