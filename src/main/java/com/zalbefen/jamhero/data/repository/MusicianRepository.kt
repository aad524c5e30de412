package com.zalbefen.jamhero.data.repository

import android.app.Application
import com.google.gson.Gson
import com.zalbefen.jamhero.data.remote.ActionRequest
import com.zalbefen.jamhero.data.remote.ApiClientFactory
import com.zalbefen.jamhero.data.remote.BootstrapResponse
import com.zalbefen.jamhero.data.remote.GenericResponse
import com.zalbefen.jamhero.data.remote.RegisterRequest
import com.zalbefen.jamhero.data.remote.SubscriptionPayload
import com.zalbefen.jamhero.data.remote.UpgradeRequiredException
import com.zalbefen.jamhero.jam.audio.JamTrackUploadQueue
import com.zalbefen.jamhero.logging.ClientLogManager
import okhttp3.Call
import retrofit2.HttpException

class MusicianRepository(
    private val app: Application,
    private val settingsRepository: SettingsRepository,
    private val apiClientFactory: ApiClientFactory,
    private val clientLogManager: ClientLogManager? = null,
) {

    /**
     * Volatile so that a cancel issued from another thread sees the call that is currently set.
     */
    @Volatile
    private var activeUploadCall: Call? = null

    val jamUploadQueue = JamTrackUploadQueue(app)
    private val gson = Gson()

    /**
     * Cancelling when no upload is active does nothing.
     */
    fun cancelActiveUpload() {
        activeUploadCall?.cancel()
        activeUploadCall = null
    }

    suspend fun register(
        username: String,
        email: String,
        password: String,
        firstName: String,
        lastName: String,
        nickname: String,
        primaryInstrument: String,
        preferredGenre: String,
    ): Result<Unit> {
        return try {
            val r = apiClientFactory.authApi()
                .register(
                    RegisterRequest(
                        username = username,
                        email = email,
                        password = password,
                        first_name = firstName,
                        last_name = lastName,
                        nickname = nickname,
                        primary_instrument = primaryInstrument,
                        preferred_genre = preferredGenre,
                        accepted_terms = true,
                    )
                )
            // A response marked ok but carrying no token still counts as a failure, because no
            // session can be saved without one.
            if (!r.ok || r.token.isNullOrBlank()) {
                throw IllegalStateException(r.error ?: r.message ?: "Registration failed")
            }
            // The user id falls back to 0 when the response has no user object, and the fifth
            // argument is always null here.
            settingsRepository.saveLogin(
                r.token, username, r.user?.id ?: 0, r.expiresAt, null, 14,
            )
            Result.success(Unit)
        } catch (e: Exception) {
            // Every failure, including a rejected response from the server, reaches the caller as
            // IllegalStateException, with the original exception kept as the cause.
            Result.failure(IllegalStateException(e.message ?: "Registration failed", e))
        }
    }

    private suspend fun applyBootstrapSession(boot: BootstrapResponse) {
        // Without a session block this returns early, so neither the policy nor the activity
        // timestamp is updated.
        val session = boot.session ?: return
        settingsRepository.applySessionPolicy(
            idleTimeoutDays = session.idleTimeoutDays,
            expiresAt = session.expiresAt,
            expiresAtEpoch = session.expiresAtEpoch,
        )
        // Activity is recorded only after the new policy is in place, so the idle timeout is
        // measured under the current rules.
        settingsRepository.touchActivity()
    }

    suspend fun subscriptionStatus(): SubscriptionPayload {
        val r = apiClientFactory.subscriptionApi().status()
        // A response marked ok but with a null subscription is treated as an error.
        if (!r.ok || r.subscription == null) {
            throw IllegalStateException(r.error ?: "Could not load subscription")
        }
        return r.subscription
    }

    suspend fun startProTrial(): SubscriptionPayload {
        val r = apiClientFactory.subscriptionApi().startTrial()
        if (!r.ok || r.subscription == null) {
            throw IllegalStateException(r.error ?: r.message ?: "Trial unavailable")
        }
        return r.subscription
    }

    suspend fun verifyGooglePlayPurchase(purchaseToken: String, productId: String): SubscriptionPayload {
        val r = apiClientFactory.subscriptionApi().verifyGooglePlay(
            ActionRequest(
                action = "verify_google_play",
                purchase_token = purchaseToken,
                product_id = productId,
            ),
        )
        if (!r.ok || r.subscription == null) {
            throw IllegalStateException(r.error ?: r.message ?: "Purchase verification failed")
        }
        return r.subscription
    }

    private fun guardResponse(r: GenericResponse) {
        if (!r.ok) {
            // The upgrade flag is checked before the generic failure so that callers can catch
            // UpgradeRequiredException and read the feature.
            if (r.upgradeRequired == true) {
                throw UpgradeRequiredException(
                    r.error ?: r.message ?: "JamHero Pro required",
                    r.feature,
                )
            }
            throw IllegalStateException(r.error ?: r.message ?: "Request failed")
        }
    }

    // Any parsable error body is turned into an exception, whatever its ok flag says.
    private fun rethrowApiError(e: HttpException): Nothing {
        // The error body can be read only once, so it is read here a single time and then parsed
        // from the string.
        val raw = e.response()?.errorBody()?.string()
        if (!raw.isNullOrBlank()) {
            // A body that is not valid JSON yields null, which falls through to the generic
            // message carrying the HTTP status code.
            runCatching { gson.fromJson(raw, GenericResponse::class.java) }.getOrNull()?.let { r ->
                if (r.upgradeRequired == true) {
                    throw UpgradeRequiredException(
                        r.error ?: r.message ?: "JamHero Pro required",
                        r.feature,
                    )
                }
                throw IllegalStateException(r.error ?: r.message ?: "Request failed")
            }
        }
        // This is reached when the error body is missing or blank, or when it does not parse.
        throw IllegalStateException("Request failed (HTTP ${e.code()})")
    }
}
