/*
 * Stores the access token from a beta redemption reply locally.
 */
package com.mitenor.talkthrough

internal fun redeemInviteSave(state: AppState, reply: CoachClient.BetaReply) {
    state.files.saveBetaAccess(reply.accessToken)
}
