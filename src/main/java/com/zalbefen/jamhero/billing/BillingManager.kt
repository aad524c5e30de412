/*
 * Wraps a Play Billing client for one subscription product at a time. startConnection must run
 * first: a successful setup sets ready and fetches product details, and launchPurchase needs those
 * details before it can open the purchase sheet. Completed purchases arrive through the update
 * listener, are acknowledged if needed, and are then passed to onPurchaseToken together with their
 * product id.
 */
package com.zalbefen.jamhero.billing

import android.app.Activity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Handles Google Play subscriptions. Calls [onPurchaseToken] with the purchase token and
 * product id after a completed purchase.
 */
class BillingManager(
    private val activity: Activity,
    private val defaultProductId: String = "jamhero_pro_monthly",
    private val onPurchaseToken: (purchaseToken: String, productId: String) -> Unit
) {
    private val _ready = MutableStateFlow(false)
    val ready: StateFlow<Boolean> = _ready.asStateFlow()

    private var productDetails: ProductDetails? = null
    private var productId: String = defaultProductId

    /**
     * A blank id falls back to the default. Details are re-queried at once, but the query is
     * async, so launchPurchase may use the previous product's details until the new answer
     * arrives.
     */
    fun setProductId(id: String) {
        productId = id.ifBlank { defaultProductId }
        queryProduct()
    }

    /**
     * Ignores non-OK results such as cancellations, and null lists; each purchase in a successful
     * batch goes through handlePurchase.
     */
    private val purchasesUpdatedListener = PurchasesUpdatedListener { result, purchases ->
        if (result.responseCode != BillingClient.BillingResponseCode.OK || purchases == null) return@PurchasesUpdatedListener
        for (purchase in purchases) {
            handlePurchase(purchase)
        }
    }

    private val billingClient = BillingClient.newBuilder(activity)
        .setListener(purchasesUpdatedListener)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()

    fun startConnection() {
        billingClient.startConnection(object : BillingClientStateListener {
            // Only an OK setup sets ready and loads details; any other code leaves ready unchanged
            // and nothing here retries.
            override fun onBillingSetupFinished(result: BillingResult) {
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    _ready.value = true
                    queryProduct()
                }
            }
            // A disconnect clears ready; nothing here reconnects, so startConnection has to be
            // called again.
            override fun onBillingServiceDisconnected() {
                _ready.value = false
            }
        })
    }

    fun endConnection() = billingClient.endConnection()

    private fun queryProduct() {
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
                )
            )
            .build()
        // productDetails stays null until this callback returns OK. A non-OK result keeps the old
        // value, and an empty list sets it to null.
        billingClient.queryProductDetailsAsync(params) { result, detailsList ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                productDetails = detailsList.firstOrNull()
            }
        }
    }

    /**
     * Returns false without opening anything when details are missing or the product has no offer,
     * and it uses only the first offer. True means the sheet launched, not that payment finished;
     * the outcome comes through purchasesUpdatedListener.
     */
    fun launchPurchase(): Boolean {
        val details = productDetails ?: return false
        val offerDetails = details.subscriptionOfferDetails?.firstOrNull() ?: return false
        val offerToken = offerDetails.offerToken ?: return false
        val productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(details)
            .setOfferToken(offerToken)
            .build()
        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(productDetailsParams))
            .build()
        val result = billingClient.launchBillingFlow(activity, billingFlowParams)
        return result.responseCode == BillingClient.BillingResponseCode.OK
    }

    private fun handlePurchase(purchase: Purchase) {
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) return
        val token = purchase.purchaseToken
        val productIds = purchase.products
        // Falls back to the current productId when the purchase lists no products.
        val productId = productIds.firstOrNull() ?: this.productId
        if (!purchase.isAcknowledged) {
            val ackParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(token)
                .build()
            // The callback ignores the acknowledgement result, and onPurchaseToken runs right away
            // without waiting for it.
            billingClient.acknowledgePurchase(ackParams) { /* no-op */ }
        }
        onPurchaseToken(token, productId)
    }
}
