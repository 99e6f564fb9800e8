package com.mitenor.talkthrough

val templates = linkedMapOf(
    "" to "对着幻灯片讲",
    "meeting_update" to "会议进展",
    "self_intro" to "自我介绍",
    "research" to "研究介绍",
    "defense_opening" to "答辩开场"
)

/**
 * Null and empty both look up the empty key; unknown keys get the fallback label.
 */
fun templateName(value: String?): String = templates[value.orEmpty()] ?: "录音"
