/*
 * Holds a serializable snapshot of a tier's allowances and remaining counts, and derives used
 * counts for the detailed, quick and speech categories.
 */
package com.mitenor.talkthrough

import kotlinx.serialization.Serializable
import kotlin.ranges.coerceAtLeast

/** Allowances and remaining counts for the current tier. */
@Serializable
data class Quota(
    val tier: String = "free",
    val detailedAllowance: Int = 0,
    val detailedLeft: Int = 0,
    val packsLeft: Int = 0,
    val quickAllowance: Int = 0,
    val quickLeft: Int = 0,
    val speechAllowance: Int = 0,
    val speechLeft: Int = 0,
    val periodEnd: Long? = null,
    val counted: Boolean = false,
    val scriptAllowance: Int = 0,
    val scriptLeft: Int = 0,
) {
    /**
     * Used is allowance minus left, floored at zero, so a left count above the allowance, such as
     * 5 allowed with 7 left, gives 0 rather than -2.
     */
    val detailedUsed: Int get() = (detailedAllowance - detailedLeft).coerceAtLeast(0)
    val quickUsed: Int get() = (quickAllowance - quickLeft).coerceAtLeast(0)
    val speechUsed: Int get() = (speechAllowance - speechLeft).coerceAtLeast(0)
}
