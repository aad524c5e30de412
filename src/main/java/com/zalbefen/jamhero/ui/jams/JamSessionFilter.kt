/*
 * All keeps every session, and Active drops completed and cancelled ones. Any other filter keeps
 * only sessions whose status exactly matches its API value.
 */
package com.zalbefen.jamhero.ui.jams

import com.zalbefen.jamhero.data.remote.JamSessionPayload

fun List<JamSessionPayload>.filterByJamStatus(statusFilter: JamSessionStatusFilter): List<JamSessionPayload> =
    when (statusFilter) {
        JamSessionStatusFilter.All -> this
        JamSessionStatusFilter.Active -> filterNot {
            it.status in listOf("completed", "cancelled")
        }
        else -> filter { it.status == statusFilter.apiValue }
    }
