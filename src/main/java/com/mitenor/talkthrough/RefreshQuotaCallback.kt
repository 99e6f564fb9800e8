/*
 * Function object that calls refreshQuota on its AppState whenever invoked.
 */
package com.mitenor.talkthrough

internal class RefreshQuotaCallback(private val appState: AppState) : () -> Unit {
    override fun invoke() {
        appState.refreshQuota()
    }
}
