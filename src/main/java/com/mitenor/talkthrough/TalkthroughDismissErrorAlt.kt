package com.mitenor.talkthrough

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Same target as TalkthroughDismissError; both call dismissError on the bound AppState receiver.
 */
private class TalkthroughDismissErrorAlt(receiver: Any) :
    FunctionReferenceImpl(
        0,
        receiver,
        AppState::class.java,
        "dismissError",
        "dismissError()V",
        0,
    ),
    () -> Unit {
    override fun invoke() {
        (receiver as AppState).dismissError()
    }
}
