/*
 * Exception that carries its message to Exception, plus an optional feature string.
 */
package com.zalbefen.jamhero.data.remote

class UpgradeRequiredException(
    message: String,
    val feature: String? = null
) : Exception(message)
