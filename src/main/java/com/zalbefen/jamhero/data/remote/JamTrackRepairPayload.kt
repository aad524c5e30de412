package com.zalbefen.jamhero.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Every count has a default, so a missing count key reads as 0.
 */
data class JamTrackRepairPayload(
    val promoted: Int = 0,
    @SerializedName("orphans_adopted") val orphansAdopted: Int = 0,
    @SerializedName("stuck_cleared") val stuckCleared: Int = 0,
    @SerializedName("missing_files") val missingFiles: Int = 0
)
