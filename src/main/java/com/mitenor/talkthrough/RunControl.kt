/*
 * Lets work poll whether its job is still active, and clamps reported progress to 0–100 (150
 * becomes 100).
 */
package com.mitenor.talkthrough

import kotlinx.coroutines.Job

class RunControl(
    private val job: Job,
    private val progress: (Int) -> Unit,
) {
    fun isStopped(): Boolean = !job.isActive
    fun setPercent(value: Int) = progress(value.coerceIn(0, 100))
}
