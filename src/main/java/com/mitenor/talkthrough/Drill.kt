/*
 * Serializable drill pairing a prompt with reference text; the alternates, keys and avoid lists
 * default to empty.
 */
package com.mitenor.talkthrough

import kotlinx.serialization.Serializable

@Serializable
data class Drill(
    val id: String,
    val prompt: String,
    val reference: String,
    val alternates: List<String> = emptyList(),
    val keys: List<String> = emptyList(),
    val avoid: List<String> = emptyList(),
)
