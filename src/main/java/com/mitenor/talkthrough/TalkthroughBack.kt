/*
 * Binds an AppState as a no-argument callable whose invoke calls its back method.
 */
package com.mitenor.talkthrough

import kotlin.jvm.internal.FunctionReferenceImpl

internal class TalkthroughBack(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    AppState::class.java,
    "back",
    "back()V",
    0,
), () -> Any? {
    override fun invoke() {
        (receiver as AppState).back()
    }
}
