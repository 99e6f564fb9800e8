/*
 * Serializable reply pairing a practice script with an optional quota.
 */
package com.mitenor.talkthrough

import kotlinx.serialization.Serializable

/**
 * A missing quota decodes as null.
 */
@Serializable
data class ScriptReply(
    val script: PracticeScript,
    val quota: Quota? = null,
)
