/*
 * Serializable list of terms carrying an id, an integer order and two titles.
 */
package com.mitenor.talkthrough

import kotlinx.serialization.Serializable

@Serializable
data class Vocabulary(
    val id: String,
    val order: Int,
    val titleZh: String,
    val titleEn: String,
    val terms: List<String>,
)
