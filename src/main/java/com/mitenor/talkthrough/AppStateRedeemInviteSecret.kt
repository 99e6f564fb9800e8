/*
 * Reads the device secret used for beta redemption from local files.
 */
package com.mitenor.talkthrough

internal fun redeemInviteSecret(state: AppState): String {
    return state.files.betaDeviceSecret()
}
