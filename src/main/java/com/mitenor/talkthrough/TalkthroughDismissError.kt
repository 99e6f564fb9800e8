/*
 * Binds an AppState as a no-argument callable that calls dismissError on each invoke; a receiver
 * of any other type fails the cast.
 */
package com.mitenor.talkthrough

import kotlin.jvm.internal.FunctionReferenceImpl

internal class TalkthroughDismissError(receiver: Any) :
    FunctionReferenceImpl(
        0,
        receiver,
        AppState::class.java,
        "dismissError",
        "dismissError()V",
        0,
    ),
    () -> Any? {
    override fun invoke() {
        (receiver as AppState).dismissError()
    }
}
