/*
 * Login body sent as JSON; deviceName goes out as device_name, default Android.
 */
package com.zalbefen.jamhero.data.remote

import com.google.gson.annotations.SerializedName

data class LoginRequest(
    val username: String,
    val password: String,
    @SerializedName("device_name") val deviceName: String = "Android",
)
