/*
 * Dispose result that ends the billing connection, and does nothing when no BillingManager was
 * given.
 */
package com.zalbefen.jamhero.ui.profile

import androidx.compose.runtime.DisposableEffectResult
import com.zalbefen.jamhero.billing.BillingManager

class BillingDisposableEffect(private val billing: BillingManager?) : DisposableEffectResult {
    override fun dispose() {
        billing?.endConnection()
    }
}
