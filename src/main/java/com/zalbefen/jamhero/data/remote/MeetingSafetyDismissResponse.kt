/*
 * Holds the reply to a meeting-safety dismissal; Gson maps meeting_safety onto meetingSafety.
 */
package com.zalbefen.jamhero.data.remote

import com.google.gson.annotations.SerializedName

data class MeetingSafetyDismissResponse(
    val ok: Boolean,
    @SerializedName("meeting_safety") val meetingSafety: MeetingSafetyPayload? = null,
    val error: String? = null,
)
