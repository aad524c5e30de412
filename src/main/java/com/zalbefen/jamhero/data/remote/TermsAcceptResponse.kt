/*
 * Response holding an ok flag with optional terms data or error text.
 */
package com.zalbefen.jamhero.data.remote

data class TermsAcceptResponse(
    val ok: Boolean,
    val terms: TermsPayload? = null,
    val error: String? = null
)
