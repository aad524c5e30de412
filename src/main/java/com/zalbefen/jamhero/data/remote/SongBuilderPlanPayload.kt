/*
 * Describes the JSON shape of a song-building plan for Gson. It holds scalar settings and a chord
 * progression as strings, plus nested lists of section, member-role, take and recipe-map payloads
 * that Gson fills by each field's declared type.
 */
package com.zalbefen.jamhero.data.remote

import com.google.gson.annotations.SerializedName

data class SongBuilderPlanPayload(
    val version: Int? = null,
    val source: String? = null,
    @SerializedName("title_suggestion") val titleSuggestion: String? = null,
    val mood: String? = null,
    @SerializedName("style_note") val styleNote: String? = null,
    @SerializedName("tempo_bpm") val tempoBpm: Int? = null,
    @SerializedName("musical_key") val musicalKey: String? = null,
    @SerializedName("time_signature") val timeSignature: String? = null,
    @SerializedName("bars_per_section_default") val barsPerSectionDefault: Int? = null,
    val progression: List<String>? = null,
    val sections: List<SongBuilderSectionPayload>? = null,
    @SerializedName("member_roles") val memberRoles: List<SongBuilderMemberRolePayload>? = null,
    @SerializedName("conductor_cues") val conductorCues: List<String>? = null,
    @SerializedName("section_takes") val sectionTakes: Map<String, List<SongBuilderSectionTakePayload>>? = null,
    @SerializedName("recipe_pattern") val recipePattern: String? = null,
    @SerializedName("recipe_map") val recipeMap: List<SongBuilderRecipeMapPayload>? = null,
    @SerializedName("idea_prompt") val ideaPrompt: String? = null,
    @SerializedName("applied_at") val appliedAt: String? = null,
)
