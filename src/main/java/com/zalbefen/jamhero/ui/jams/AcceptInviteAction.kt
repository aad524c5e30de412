/*
 * Accepts a jam invite through the view model when its join button is tapped.
 */
package com.zalbefen.jamhero.ui.jams

import com.zalbefen.jamhero.data.remote.JamInvitePayload

internal fun acceptInvite(viewModel: JamsViewModel, invite: JamInvitePayload) {
    // True marks acceptance; only the invite id is passed on.
    viewModel.respondInvite(invite.id, true)
}

/** Tap handler for an invite's join button. */
internal fun inviteAcceptAction(viewModel: JamsViewModel, invite: JamInvitePayload): () -> Unit =
    { acceptInvite(viewModel, invite) }
