package com.zalbefen.jamhero.data.remote

/**
 * The signed-in account as login, register and bootstrap return it.
 */
data class ApiUser(
    val id: Int,
    val username: String? = null,
    val nickname: String? = null,
)
