package com.zalbefen.jamhero.data.repository

import com.zalbefen.jamhero.data.remote.ApiClientFactory
import com.zalbefen.jamhero.data.remote.BootstrapResponse
import com.zalbefen.jamhero.data.remote.LoginRequest
import com.zalbefen.jamhero.logging.ClientLogManager
import retrofit2.HttpException

// This file shows one part of the MusicianRepository class: its session handling, login,
// logout, bootstrap and meeting-safety calls. The other parts of the class hold the rest.
// Members used here but declared in other parts:
//   private suspend fun applyBootstrapSession(boot: BootstrapResponse)
//   private fun rethrowApiError(e: HttpException): Nothing
//   private fun resolveProfilePayload(profile: ProfilePayload): ProfilePayload
class MusicianRepository(
    private val settingsRepository: SettingsRepository,
    private val apiClientFactory: ApiClientFactory,
    private val clientLogManager: ClientLogManager? = null
) {
    /**
     * Only HttpException is routed through rethrowApiError; other exceptions propagate unchanged.
     */
    private suspend fun <T> apiCall(block: suspend () -> T): T = try {
        block()
    } catch (e: HttpException) {
        rethrowApiError(e)
    }

    suspend fun login(username: String, password: String): Result<Unit> {
        return try {
            val res = apiClientFactory.authApi().login(LoginRequest(username, password))
            val token = res.token
            // A response with ok set but no usable token is treated as a failed login, using the
            // server error text when present.
            if (!res.ok || token.isNullOrBlank()) {
                throw IllegalStateException(res.error ?: "Login failed")
            }
            settingsRepository.saveLogin(
                token = token,
                username = username,
                userId = res.user?.id ?: 0,
                expiresAt = res.expiresAt,
                serverUrl = null,
                pollIntervalSec = 14
            )
            clientLogManager?.flushAsync()
            // Bootstrap failure is ignored so a successful login still returns success; its
            // session data is simply not applied yet.
            runCatching { bootstrap() }
            Result.success(Unit)
        } catch (e: Exception) {
            // Every failure, including the ones thrown above, is wrapped so callers get a readable
            // message with the cause kept.
            Result.failure(IllegalStateException(mapLoginError(e), e))
        }
    }

    private fun mapLoginError(error: Throwable): String {
        if (error is HttpException) {
            return when (error.code()) {
                401 -> "Invalid username or password"
                404 -> "Server not found. Rebuild the app after updating SERVER_URL in local.properties."
                else -> "Login failed (HTTP ${error.code()})"
            }
        }
        return error.message ?: "Login failed"
    }

    suspend fun logout() {
        // The server logout may fail (offline, expired token); local credentials are cleared
        // regardless.
        runCatching { apiClientFactory.authApi().logout() }
        settingsRepository.logout()
    }

    suspend fun validateSessionOrLogout(): Boolean {
        if (!settingsRepository.isLoggedInSync()) return false
        if (!settingsRepository.isSessionValidSync()) {
            logout()
            SessionManager.notifySessionExpired()
            return false
        }
        return try {
            val boot = bootstrap()
            if (!boot.ok) {
                logout()
                SessionManager.notifySessionExpired()
                return false
            }
            true
        } catch (e: Throwable) {
            // A 401 here reports not-logged-in without calling logout; any other failure keeps the
            // current stored login state, so offline starts stay signed in.
            if (e is HttpException && e.code() == 401) {
                false
            } else {
                settingsRepository.isLoggedInSync()
            }
        }
    }

    suspend fun bootstrap(): BootstrapResponse {
        val boot = apiClientFactory.musicianApi().bootstrap()
        applyBootstrapSession(boot)
        // The session is applied from the raw response before the profile is resolved, and callers
        // get the resolved copy.
        return boot.copy(profile = resolveProfilePayload(boot.profile))
    }

    suspend fun dismissMeetingSafety() {
        val r = apiClientFactory.musicianApi().dismissMeetingSafety()
        if (!r.ok) {
            throw IllegalStateException(r.error ?: "Could not save safety acknowledgment")
        }
    }

}
