package com.mitenor.talkthrough

/** One take: its heading, an optional prompt, an optional target, and what the take is for. */
data class TakeSpec(
    val heading: String,
    val prompt: String?,
    val target: Int?,
    val purpose: TakePurpose
)
