/*
 * Binds an AppState as a no-argument callable; each invoke calls its requestModelDownload.
 */
package com.mitenor.talkthrough

import kotlin.jvm.internal.FunctionReferenceImpl

internal class HomeScreenRequestModelDownload(receiver: Any) :
    FunctionReferenceImpl(0, receiver, AppState::class.java, "requestModelDownload", "requestModelDownload()V", 0),
    () -> Any? {
    /**
     * A receiver that is not an AppState fails the cast.
     */
    override fun invoke() {
        (this.receiver as AppState).requestModelDownload()
    }
}
