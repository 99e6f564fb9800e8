package com.mitenor.talkthrough

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to requestModelDownload; a receiver that is not an AppState fails with
 * ClassCastException on invoke.
 */
private class HomeScreenRequestModelDownload(receiver: Any) :
    FunctionReferenceImpl(0, receiver, AppState::class.java, "requestModelDownload", "requestModelDownload()V", 0),
    () -> Unit {
    override fun invoke() {
        (this.receiver as AppState).requestModelDownload()
    }
}
