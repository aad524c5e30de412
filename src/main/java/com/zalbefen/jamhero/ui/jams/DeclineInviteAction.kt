/*
 * Declines a jam invite through the view model when its decline button is tapped.
 */
package com.zalbefen.jamhero.ui.jams

import com.zalbefen.jamhero.data.remote.JamInvitePayload

internal fun declineInvite(viewModel: JamsViewModel, invite: JamInvitePayload) {
    // False marks refusal; acceptInvite makes the same call with true.
    viewModel.respondInvite(invite.id, false)
}

/** Tap handler for an invite's decline button. */
internal fun inviteDeclineAction(viewModel: JamsViewModel, invite: JamInvitePayload): () -> Unit =
    { declineInvite(viewModel, invite) }
