package com.zalbefen.jamhero.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Reply to the update check: whether this build is behind the latest release, and that release.
 */
data class AppReleaseResponse(
    val ok: Boolean,
    val update: AppUpdateStatusPayload? = null,
    val release: AppReleasePayload? = null,
    val error: String? = null,
)

/** required is set when the running build is below the server's minimum version. */
data class AppUpdateStatusPayload(
    val available: Boolean = false,
    val required: Boolean = false,
)

data class AppReleasePayload(
    @SerializedName("version_code") val versionCode: Int = 0,
    @SerializedName("version_name") val versionName: String? = null,
    @SerializedName("release_notes") val releaseNotes: String? = null,
    @SerializedName("download_url") val downloadUrl: String? = null,
    @SerializedName("apk_available") val apkAvailable: Boolean = false,
)
