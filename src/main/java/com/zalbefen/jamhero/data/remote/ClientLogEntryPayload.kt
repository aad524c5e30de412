/*
 * Describes one client log record; only message has no default, while level, category and platform
 * default to error, general and android.
 */
package com.zalbefen.jamhero.data.remote

import com.google.gson.annotations.SerializedName

data class ClientLogEntryPayload(
    val level: String = "error",
    val category: String = "general",
    val message: String,
    val detail: String? = null,
    val context: Map<String, Any?>? = null,
    val platform: String = "android",
    @SerializedName("app_version")
    val appVersion: String? = null,
    @SerializedName("device_info")
    val deviceInfo: String? = null
)
