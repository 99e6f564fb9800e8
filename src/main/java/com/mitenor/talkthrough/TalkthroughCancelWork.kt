/*
 * Binds an AppState as a no-argument callable; invoking it calls cancelWork on that receiver.
 */
package com.mitenor.talkthrough

import kotlin.jvm.internal.FunctionReferenceImpl

internal class TalkthroughCancelWork(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    AppState::class.java,
    "cancelWork",
    "cancelWork()V",
    0,
), () -> Any? {
    override fun invoke() {
        (receiver as AppState).cancelWork()
    }
}
