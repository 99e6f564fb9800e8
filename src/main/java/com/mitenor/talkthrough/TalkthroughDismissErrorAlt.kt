/*
 * Holds the same binding as TalkthroughDismissError: invoking it casts the receiver to AppState
 * and calls dismissError.
 */
package com.mitenor.talkthrough

import kotlin.jvm.internal.FunctionReferenceImpl

internal class TalkthroughDismissErrorAlt(receiver: Any) :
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
