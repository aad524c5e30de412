/*
 * Response holding an ok flag plus optional subscription data, error and message text.
 */
package com.zalbefen.jamhero.data.remote

data class SubscriptionResponse(
    val ok: Boolean,
    val subscription: SubscriptionPayload? = null,
    val error: String? = null,
    val message: String? = null
)
