/*
 * Serializable check result holding said text, an integer coverage, three string lists, and a
 * message that defaults to null.
 */
package com.mitenor.talkthrough

import kotlinx.serialization.Serializable

@Serializable
data class LineCheck(
    val said: String,
    val coverage: Int,
    val missed: List<String>,
    val replacements: List<String>,
    val extra: List<String>,
    val message: String? = null
)
