/*
 * Binds an AppState as a one-argument callable that takes a Boolean and passes it to finishTake as
 * save.
 */
package com.mitenor.talkthrough

import kotlin.jvm.internal.FunctionReferenceImpl

internal class TalkthroughFinishTake(receiver: Any) :
    FunctionReferenceImpl(
        1,
        receiver,
        AppState::class.java,
        "finishTake",
        "finishTake(Z)V",
        0,
    ),
    (Boolean) -> Any? {
    override fun invoke(save: Boolean) {
        (receiver as AppState).finishTake(save)
    }
}
