/*
 * Holds one gig decoded from JSON by Gson, with each annotated property filled from the snake_case
 * key named in its SerializedName.
 */
package com.zalbefen.jamhero.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Only id and title are required; every other property is nullable and defaults to null, so
 * callers must handle absent fields.
 */
data class GigPayload(
    val id: Int,
    val title: String,
    val description: String? = null,
    val genre: String? = null,
    @SerializedName("instrument_needed")
    val instrumentNeeded: String? = null,
    @SerializedName("pay_amount")
    val payAmount: Double? = null,
    @SerializedName("pay_currency")
    val payCurrency: String? = null,
    @SerializedName("gig_datetime")
    val gigDatetime: String? = null,
    @SerializedName("location_name")
    val locationName: String? = null,
    @SerializedName("min_hero_points")
    val minHeroPoints: Double? = null,
    val status: String? = null,
    @SerializedName("poster_nickname")
    val posterNickname: String? = null,
    @SerializedName("my_application_status")
    val myApplicationStatus: String? = null,
    @SerializedName("pending_applications")
    val pendingApplications: Int? = null
)
