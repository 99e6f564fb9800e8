package com.mitenor.talkthrough

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to AppState.back; the receiver is cast on each invoke, not when constructed.
 */
private class TalkthroughBack(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    AppState::class.java,
    "back",
    "back()V",
    0,
), () -> Unit {
    override fun invoke() {
        (receiver as AppState).back()
    }
}
