package com.mitenor.talkthrough

import kotlinx.serialization.Serializable

/** One structural note: a verdict, its explanation in Chinese, and an optional English example. */
@Serializable
data class Structure(
    val verdict: String,
    val explanationZh: String,
    val exampleEn: String? = null
)
