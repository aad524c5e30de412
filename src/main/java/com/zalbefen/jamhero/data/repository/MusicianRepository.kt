/*
 * Wraps the musician app's mobile server API: sign-up, login and session checks, subscriptions,
 * location and discovery, chat, profile edits, jams, gigs, the live jam room, and profile and
 * jam-track uploads. Most methods call an API object from apiClientFactory and check the
 * response's ok flag. They then either return the payload or throw IllegalStateException, or
 * UpgradeRequiredException for Pro-gated refusals; apiCall also turns an HttpException's JSON
 * error body into those same exceptions. Avatar and media URLs in profile, discovery, friend and
 * media responses are rewritten against the server URL held by settingsRepository before they
 * leave this class. File uploads skip the API objects and build OkHttp multipart requests from the
 * stored token and server URL, and the jam-track upload records its in-flight call in
 * activeUploadCall so cancelActiveUpload can abort it.
 */
package com.zalbefen.jamhero.data.repository

import android.app.Application
import com.google.gson.Gson
import com.zalbefen.jamhero.data.remote.ActionRequest
import com.zalbefen.jamhero.data.remote.ApiClientFactory
import com.zalbefen.jamhero.data.remote.BootstrapResponse
import com.zalbefen.jamhero.data.remote.ChatHistoryResponse
import com.zalbefen.jamhero.data.remote.ChatSendResponse
import com.zalbefen.jamhero.data.remote.DiscoverPreviewResponse
import com.zalbefen.jamhero.data.remote.FriendDetailResponse
import com.zalbefen.jamhero.data.remote.GenericResponse
import com.zalbefen.jamhero.data.remote.GigPayload
import com.zalbefen.jamhero.data.remote.InvitableFriendPayload
import com.zalbefen.jamhero.data.remote.JamArchiveResponse
import com.zalbefen.jamhero.data.remote.JamListResponse
import com.zalbefen.jamhero.data.remote.JamRoomStateResponse
import com.zalbefen.jamhero.data.remote.JamSessionInvitePayload
import com.zalbefen.jamhero.data.remote.JamTrackPayload
import com.zalbefen.jamhero.data.remote.LocationStatusPayload
import com.zalbefen.jamhero.data.remote.LoginRequest
import com.zalbefen.jamhero.data.remote.MediaPayload
import com.zalbefen.jamhero.data.remote.MusicianPayload
import com.zalbefen.jamhero.data.remote.NearbyResponse
import com.zalbefen.jamhero.data.remote.ProfileMediaResponse
import com.zalbefen.jamhero.data.remote.ProfilePayload
import com.zalbefen.jamhero.data.remote.RegisterRequest
import com.zalbefen.jamhero.data.remote.SongBuilderResponse
import com.zalbefen.jamhero.data.remote.SubscriptionPayload
import com.zalbefen.jamhero.data.remote.SwipeQueueResponse
import com.zalbefen.jamhero.data.remote.SwipeResponse
import com.zalbefen.jamhero.data.remote.TermsPayload
import com.zalbefen.jamhero.data.remote.UpgradeRequiredException
import com.zalbefen.jamhero.jam.audio.JamTrackUploadQueue
import com.zalbefen.jamhero.jam.audio.PendingJamTrackUpload
import com.zalbefen.jamhero.logging.ClientLogManager
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response
import retrofit2.HttpException

/**
 * settingsRepository is the single source for the token, server URL, user id and session state
 * read by the hand-built upload requests and the session checks. clientLogManager is optional, so
 * every logging and flush call goes through a safe call and is skipped when none is given.
 */
class MusicianRepository(
    private val app: Application,
    private val settingsRepository: SettingsRepository,
    private val apiClientFactory: ApiClientFactory,
    private val clientLogManager: ClientLogManager? = null,
) {

    /**
     * Holds the OkHttp call of the jam-track upload now executing, so cancelActiveUpload can abort
     * it from another thread. It is marked volatile because uploadJamTrackOnce writes it on an IO
     * thread while the cancel can come from elsewhere. There is a single slot, so a second upload
     * started at the same time replaces the first one's entry.
     */
    @Volatile
    private var activeUploadCall: Call? = null

    /**
     * Built from the Application. recoverJamTrackOrphans and listPendingJamUploads read it, and it
     * is public so callers can also reach it directly.
     */
    val jamUploadQueue = JamTrackUploadQueue(app)
    /**
     * Parses the raw JSON that bypasses the API objects' converters: HttpException error bodies,
     * jam-track upload replies and media endpoint replies.
     */
    private val gson = Gson()

    /**
     * Cancelling makes the blocked execute() in uploadJamTrackOnce throw. The retry loop in
     * uploadJamTrack catches that like any other failure. Clearing the slot afterwards is harmless
     * when no upload is running, because the safe call does nothing on null.
     */
    fun cancelActiveUpload() {
        activeUploadCall?.cancel()
        activeUploadCall = null
    }

    /**
     * Registration always sends acceptTerms = true. It succeeds only when ok is set and a
     * non-blank token comes back. Every exception, including an HttpException, is folded into
     * Result.failure with its own message or the fallback text. Unlike login, it neither flushes
     * client logs nor calls bootstrap after saving the session.
     */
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
                        firstName = firstName,
                        lastName = lastName,
                        nickname = nickname,
                        primaryInstrument = primaryInstrument,
                        preferredGenre = preferredGenre,
                        acceptTerms = true,
                    )
                )
            // After this check the compiler treats r.token as non-null, which lets saveLogin below
            // take it directly.
            if (!r.ok || r.token.isNullOrBlank()) {
                throw IllegalStateException(r.error ?: r.message ?: "Registration failed")
            }
            // The positional arguments are token, username, user id (0 when the reply has no
            // user), expiresAt, no epoch expiry, and a 14-day idle timeout, matching the named
            // call in login.
            settingsRepository.saveLogin(
                r.token, username, r.user?.id ?: 0, r.expiresAt, null, 14,
            )
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(IllegalStateException(e.message ?: "Registration failed", e))
        }
    }

    /**
     * A bootstrap reply without a session block leaves the stored policy untouched. Otherwise the
     * server's idle timeout and expiry are stored first and touchActivity is called after them.
     * This runs on every bootstrap, even one whose ok flag is false, because bootstrap calls it
     * before looking at anything else.
     */
    private suspend fun applyBootstrapSession(boot: BootstrapResponse) {
        val session = boot.session ?: return
        settingsRepository.applySessionPolicy(
            idleTimeoutDays = session.idleTimeoutDays,
            expiresAt = session.expiresAt,
            expiresAtEpoch = session.expiresAtEpoch,
        )
        settingsRepository.touchActivity()
    }

    /**
     * HTTP errors are not routed through apiCall here, so they reach the caller as HttpException.
     * A reply with ok false, or with no subscription block, becomes IllegalStateException.
     */
    suspend fun subscriptionStatus(): SubscriptionPayload {
        val r = apiClientFactory.subscriptionApi().status()
        if (!r.ok || r.subscription == null) {
            throw IllegalStateException(r.error ?: "Could not load subscription")
        }
        return r.subscription
    }

    /**
     * This follows the same pattern as subscriptionStatus, but message serves as a second fallback
     * after error.
     */
    suspend fun startProTrial(): SubscriptionPayload {
        val r = apiClientFactory.subscriptionApi().startTrial()
        if (!r.ok || r.subscription == null) {
            throw IllegalStateException(r.error ?: r.message ?: "Trial unavailable")
        }
        return r.subscription
    }

    /**
     * Sends the store purchase token and product id for the server to verify, and returns the
     * subscription state the server reports afterwards.
     */
    suspend fun verifyGooglePlayPurchase(purchaseToken: String, productId: String): SubscriptionPayload {
        val r = apiClientFactory.subscriptionApi().verifyGooglePlay(
            ActionRequest(
                action = "verify_google_play",
                purchaseToken = purchaseToken,
                productId = productId,
            ),
        )
        if (!r.ok || r.subscription == null) {
            throw IllegalStateException(r.error ?: r.message ?: "Purchase verification failed")
        }
        return r.subscription
    }

    /**
     * The upgrade check sits inside the not-ok branch, so a reply with ok true returns silently
     * even if it carries an upgrade flag. A Pro refusal keeps the server's feature name for the
     * exception; any other failure becomes IllegalStateException.
     */
    private fun guardResponse(r: GenericResponse) {
        if (!r.ok) {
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
        // The error body can be read only once, so it is kept in raw. For example, a 403 whose
        // body parses with upgradeRequired true becomes UpgradeRequiredException. A body that is
        // not JSON makes fromJson throw, runCatching turns that into null, and the code drops to
        // the generic message, for example "Request failed (HTTP 500)".
        val raw = e.response()?.errorBody()?.string()
        if (!raw.isNullOrBlank()) {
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
        throw IllegalStateException("Request failed (HTTP ${e.code()})")
    }

    /**
     * Only HttpException is translated. IO errors, timeouts, and the IllegalStateExceptions raised
     * by check or error inside the block pass through unchanged. Because rethrowApiError returns
     * Nothing, the catch branch still satisfies the result type T.
     */
    private suspend fun <T> apiCall(block: suspend () -> T): T = try {
        block()
    } catch (e: HttpException) {
        rethrowApiError(e)
    }

    /**
     * The login is stored before bootstrap runs, so bootstrap's request can use the new token. The
     * log flush is started only after the token is saved. Any failure, including a reply with ok
     * false or a blank token, returns Result.failure with a message chosen by mapLoginError.
     */
    suspend fun login(username: String, password: String): Result<Unit> {
        return try {
            val res = apiClientFactory.authApi().login(LoginRequest(username, password))
            val token = res.token
            if (!res.ok || token.isNullOrBlank()) {
                throw IllegalStateException(res.error ?: "Login failed")
            }
            settingsRepository.saveLogin(
                token = token,
                username = username,
                userId = res.user?.id ?: 0,
                expiresAt = res.expiresAt,
                expiresAtEpoch = null,
                idleTimeoutDays = 14
            )
            clientLogManager?.flushAsync()
            // runCatching means a failed bootstrap neither undoes the stored login nor turns this
            // login into a failure.
            runCatching { bootstrap() }
            Result.success(Unit)
        } catch (e: Exception) {
            // The mapped, user-facing text becomes the message, and the original exception is kept
            // as the cause.
            Result.failure(IllegalStateException(mapLoginError(e), e))
        }
    }

    /**
     * HTTP status codes get fixed texts; for example, a 500 gives "Login failed (HTTP 500)".
     * Non-HTTP errors keep their own message, so the IllegalStateException thrown for ok false
     * surfaces the server's error text.
     */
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

    /**
     * A failed server logout, such as one made while offline, is swallowed so the local session is
     * still cleared.
     */
    suspend fun logout() {
        runCatching { apiClientFactory.authApi().logout() }
        settingsRepository.logout()
    }

    /**
     * The cheapest checks come first. With no stored login it returns false without any network
     * call. A session that has expired locally is logged out and reported through SessionManager
     * before any request is made. Only then does bootstrap ask the server, and a reply with ok
     * false is treated the same way as an expiry.
     */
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
            // A 401 means the server ended the session, so it logs out like an expiry; any other
            // failure keeps the current stored login state, so offline starts stay signed in.
            if (e is HttpException && e.code() == 401) {
                logout()
                SessionManager.notifySessionExpired()
                false
            } else {
                settingsRepository.isLoggedInSync()
            }
        }
    }

    /**
     * This call is not wrapped in apiCall, so an HTTP failure leaves as a raw HttpException.
     * validateSessionOrLogout depends on that to read code 401. Wrapping it would turn a 401 into
     * IllegalStateException and stop that expiry check from matching. Only the profile's avatar
     * URL is rewritten; the rest of the reply is returned as received.
     */
    suspend fun bootstrap(): BootstrapResponse {
        val boot = apiClientFactory.musicianApi().bootstrap()
        applyBootstrapSession(boot)
        return boot.copy(profile = resolveProfilePayload(boot.profile))
    }

    /**
     * Throws when the server does not confirm that the safety notice was acknowledged; on success
     * there is nothing to return.
     */
    suspend fun dismissMeetingSafety() {
        val r = apiClientFactory.musicianApi().dismissMeetingSafety()
        if (!r.ok) {
            throw IllegalStateException(r.error ?: "Could not save safety acknowledgment")
        }
    }

    /**
     * Both ok and a location status are required. The returned status is the server's view after
     * going online, not an echo of the coordinates that were sent.
     */
    suspend fun goOnline(
        latitude: Double,
        longitude: Double,
        accuracyM: Double?,
        lookingNow: Boolean,
    ): LocationStatusPayload {
        val res = apiClientFactory.musicianApi().goOnline(
            ActionRequest(
                action = "go_online",
                latitude = latitude,
                longitude = longitude,
                accuracyM = accuracyM,
                lookingNow = lookingNow,
            )
        )
        val status = res.locationStatus
        if (!res.ok || status == null) throw IllegalStateException(res.error ?: "Could not go online")
        return status
    }

    /**
     * Uses the same ok-and-status rule as goOnline, with its own fallback message.
     */
    suspend fun goOffline(): LocationStatusPayload {
        val res = apiClientFactory.musicianApi().goOffline()
        val status = res.locationStatus
        if (!res.ok || status == null) throw IllegalStateException(res.error ?: "Could not go offline")
        return status
    }

    /**
     * The mode string is passed to the server unchecked, so only the server decides which values
     * are valid.
     */
    suspend fun setLocationPrivacyMode(mode: String): LocationStatusPayload {
        val res = apiClientFactory.musicianApi().setLocationPrivacyMode(
            ActionRequest(action = "set_location_privacy_mode", locationPrivacyMode = mode)
        )
        val status = res.locationStatus
        if (!res.ok || status == null) throw IllegalStateException(res.error ?: "Could not save privacy mode")
        return status
    }

    /**
     * Sends acceptTerms = true and returns the terms state the server records. A reply without
     * that state counts as a failure even when ok is set.
     */
    suspend fun acceptTerms(): TermsPayload {
        val res = apiClientFactory.musicianApi().acceptTerms(
            ActionRequest(action = "accept_terms", acceptTerms = true)
        )
        val terms = res.terms
        if (!res.ok || terms == null) throw IllegalStateException(res.error ?: "Could not accept User Agreement")
        return terms
    }

    /**
     * apiCall lets a JSON error body supply the server's own message. check throws
     * IllegalStateException when ok is false. The method returns Unit.
     */
    suspend fun updateLocation(
        latitude: Double,
        longitude: Double,
        accuracyM: Double?,
        lookingNow: Boolean,
    ) = apiCall {
        val res = apiClientFactory.musicianApi().updateLocation(
            ActionRequest(
                action = "update_location",
                latitude = latitude,
                longitude = longitude,
                accuracyM = accuracyM,
                lookingNow = lookingNow,
            )
        )
        check(res.ok) { res.error ?: res.message ?: "Location update failed" }
    }

    /**
     * A null radiusKm is sent as null. Each musician's avatar URL is resolved, and a missing
     * musicians list stays null rather than becoming empty.
     */
    suspend fun nearby(
        latitude: Double,
        longitude: Double,
        radiusKm: Double? = null,
    ): NearbyResponse = apiCall {
        val res = apiClientFactory.musicianApi().nearby(
            ActionRequest(
                action = "nearby",
                latitude = latitude,
                longitude = longitude,
                radiusKm = radiusKm,
            )
        )
        check(res.ok) { res.error ?: "Could not load nearby musicians" }
        res.copy(
            musicians = res.musicians?.map { musician -> resolveMusicianPayload(musician) }
        )
    }

    /**
     * The batch size is fixed at 20 per request. Avatar URLs in the queue are resolved in the same
     * way as in nearby.
     */
    suspend fun swipeQueue(
        latitude: Double,
        longitude: Double,
        radiusKm: Double? = null,
    ): SwipeQueueResponse = apiCall {
        val res = apiClientFactory.musicianApi().swipeQueue(
            ActionRequest(
                action = "swipe_queue",
                latitude = latitude,
                longitude = longitude,
                radiusKm = radiusKm,
                limit = 20,
            )
        )
        check(res.ok) { res.error ?: "Could not load swipe queue" }
        res.copy(
            queue = res.queue?.map { musician -> resolveMusicianPayload(musician) }
        )
    }

    /**
     * The raw reply is returned without checking ok, so the caller must inspect it. The action
     * parameter goes into swipeAction, while the request's own action field is always "swipe".
     */
    suspend fun swipe(
        targetUserId: Int,
        action: String,
    ): SwipeResponse {
        return apiClientFactory.musicianApi().swipe(
            ActionRequest(
                action = "swipe",
                targetUserId = targetUserId,
                swipeAction = action,
            )
        )
    }

    /*
     * Loads matches, friend details, discover previews, chat history, sends chat
     * messages, updates the profile and lists jams through the mobile API.
     */
    suspend fun matches(): List<MusicianPayload> {
        // A reply with ok true but no matches list yields an empty list rather than an error.
        val response = apiClientFactory.musicianApi().matches()
        if (!response.ok) throw IllegalStateException(response.error ?: "Could not load matches")
        return (response.matches ?: emptyList()).map { resolveMusicianPayload(it) }
    }

    /**
     * The null check above lets response.friend be used as non-null in copy. Only the avatar URL
     * and the media URLs are rewritten.
     */
    suspend fun loadFriend(friendUserId: Int): FriendDetailResponse = apiCall {
        val response = apiClientFactory.musicianApi().friend(
            ActionRequest(action = "friend", friendUserId = friendUserId),
        )
        if (!response.ok || response.friend == null) {
            throw IllegalStateException(response.error ?: "Could not load friend")
        }
        response.copy(
            friend = response.friend.copy(
                avatarUrl = resolveAvatarUrl(response.friend.avatarUrl),
                media = resolveMediaPayloads(response.friend.media),
            ),
        )
    }

    /**
     * A missing profile is a failure. A missing gallery or audio list is returned as null after
     * the URL pass.
     */
    suspend fun loadDiscoverPreview(targetUserId: Int): DiscoverPreviewResponse = apiCall {
        val response = apiClientFactory.musicianApi().discoverPreview(
            ActionRequest(action = "discover_preview", targetUserId = targetUserId),
        )
        if (!response.ok || response.profile == null) {
            throw IllegalStateException(response.error ?: "Could not load profile preview")
        }
        response.copy(
            profile = resolveMusicianPayload(response.profile),
            gallery = resolveMediaPayloads(response.gallery),
            audio = resolveMediaPayloads(response.audio),
        )
    }

    /**
     * sinceId defaults to 0. The feature name for the upgrade exception is fixed as "friend_chat"
     * instead of being read from the reply.
     */
    suspend fun chatHistory(friendUserId: Int, sinceId: Int = 0): ChatHistoryResponse = apiCall {
        val response = apiClientFactory.chatApi().history(
            ActionRequest(action = "history", friendUserId = friendUserId, sinceId = sinceId),
        )
        if (!response.ok) {
            if (response.upgradeRequired == true) {
                throw UpgradeRequiredException(response.error ?: "Upgrade required", "friend_chat")
            }
            throw IllegalStateException(response.error ?: "Could not load chat")
        }
        response
    }

    /**
     * A Pro refusal here falls back to the daily-limit text when the server gives no error. Other
     * failures fall back to "Send failed".
     */
    suspend fun sendChatMessage(friendUserId: Int, body: String): ChatSendResponse = apiCall {
        val response = apiClientFactory.chatApi().send(
            ActionRequest(action = "send", friendUserId = friendUserId, body = body),
        )
        if (!response.ok) {
            if (response.upgradeRequired == true) {
                throw UpgradeRequiredException(response.error ?: "Daily chat limit reached", "friend_chat")
            }
            throw IllegalStateException(response.error ?: "Send failed")
        }
        response
    }

    /**
     * Nullable profile fields are sent as null when not given, while isDiscoverable is always
     * sent. Outside apiCall, HTTP failures surface as HttpException.
     */
    suspend fun updateProfile(
        nickname: String?,
        bio: String?,
        preferredGenre: String?,
        primaryInstrument: String?,
        secondaryInstrument: String?,
        musicianshipLevel: String?,
        isDiscoverable: Boolean,
    ): GenericResponse {
        val response = apiClientFactory.musicianApi().updateProfile(
            ActionRequest(
                action = "update_profile",
                nickname = nickname,
                bio = bio,
                preferredGenre = preferredGenre,
                primaryInstrument = primaryInstrument,
                secondaryInstrument = secondaryInstrument,
                musicianshipLevel = musicianshipLevel,
                isDiscoverable = isDiscoverable,
            ),
        )
        if (!response.ok) {
            throw IllegalStateException(response.error ?: response.message ?: "Profile update failed")
        }
        return response
    }

    /**
     * The list is returned as received; no URL resolution is applied to jams.
     */
    suspend fun listJams(): JamListResponse {
        val response = apiClientFactory.jamApi().list()
        if (!response.ok) throw IllegalStateException(response.error ?: "Could not load jams")
        return response
    }

    /*
     * Covers the jam, open mic, invite, session invite and gig calls that go through the remote APIs.
     */

    suspend fun createJam(
        title: String,
        genre: String,
        scheduledAt: String,
        locationName: String,
        latitude: Double?,
        longitude: Double?,
        description: String,
        inviteUserIds: List<Int>,
        openMic: Boolean,
    ): GenericResponse = apiCall {
        // Empty invite lists and a false open-mic flag are sent as null rather than as an empty
        // list or false, so those fields carry a value only when set; session_kind becomes
        // "open_mic" only together with open_mic.
        apiClientFactory.jamApi().create(
            ActionRequest(
                action = "create",
                latitude = latitude,
                longitude = longitude,
                genre = genre,
                title = title,
                description = description,
                scheduledAt = scheduledAt,
                locationName = locationName,
                inviteUserIds = inviteUserIds.ifEmpty { null },
                openMic = if (openMic) true else null,
                sessionKind = if (openMic) "open_mic" else null,
            ),
        ).also { guardResponse(it) }
    }

    /**
     * guardResponse turns a Pro-gated refusal into UpgradeRequiredException, so callers can tell
     * it apart from an ordinary failure.
     */
    suspend fun joinOpenMic(sessionId: Int): GenericResponse = apiCall {
        apiClientFactory.jamApi().joinOpenMic(
            ActionRequest(action = "join_open_mic", sessionId = sessionId),
        ).also { guardResponse(it) }
    }

    /**
     * A null sessionId is sent as null. error() throws IllegalStateException on ok false, and a
     * missing friends list becomes an empty list.
     */
    suspend fun invitableFriends(sessionId: Int? = null): List<InvitableFriendPayload> = apiCall {
        apiClientFactory.jamApi().invitableFriends(
            ActionRequest(action = "invitable_friends", sessionId = sessionId),
        ).let { response ->
            if (!response.ok) error(response.error ?: "Could not load friends")
            // orEmpty covers a reply with ok true whose list is null.
            response.friends.orEmpty()
        }
    }

    /**
     * This method checks ok with error() instead of guardResponse, so a failed reply becomes
     * IllegalStateException even when it sets the upgrade flag.
     */
    suspend fun inviteFriendToJam(sessionId: Int, friendUserId: Int): GenericResponse = apiCall {
        apiClientFactory.jamApi().inviteToJam(
            ActionRequest(
                action = "invite",
                sessionId = sessionId,
                friendUserId = friendUserId,
            ),
        ).also { response ->
            if (!response.ok) error(response.error ?: response.message ?: "Invite failed")
        }
    }

    /**
     * Follows the same shape as invitableFriends: failures throw IllegalStateException and a null
     * invite list becomes empty.
     */
    suspend fun sessionInvites(sessionId: Int): List<JamSessionInvitePayload> = apiCall {
        apiClientFactory.jamApi().sessionInvites(
            ActionRequest(action = "session_invites", sessionId = sessionId),
        ).let { response ->
            if (!response.ok) error(response.error ?: "Could not load invites")
            response.invites.orEmpty()
        }
    }

    /**
     * HTTP failures reach the caller as HttpException because apiCall is not used here. A reply
     * with ok false throws IllegalStateException with the server's error or message.
     */
    suspend fun respondJamInvite(inviteId: Int, accept: Boolean): GenericResponse =
        apiClientFactory.jamApi().respondInvite(
            ActionRequest(
                action = "respond_invite",
                inviteId = inviteId,
                accept = accept,
            ),
        ).also { response ->
            if (!response.ok) error(response.error ?: response.message ?: "Invite response failed")
        }

    /**
     * This is not wrapped in apiCall either; a Pro refusal raises UpgradeRequiredException, any
     * other not-ok response IllegalStateException carrying the server error or the fallback text.
     */
    suspend fun listOpenGigs(): List<GigPayload> = apiClientFactory.gigApi().listOpen().let { response ->
        if (response.upgradeRequired == true) throw UpgradeRequiredException(response.error ?: "JamHero Pro required", "gigs")
        // The upgrade flag is tested before ok, so a Pro refusal is reported as
        // UpgradeRequiredException for the "gigs" feature whatever ok says.
        if (!response.ok) error(response.error ?: "Could not load gigs")
        // A successful reply without a gigs list yields an empty list.
        response.gigs.orEmpty()
    }

    /**
     * Applies the same order of checks as listOpenGigs: the upgrade flag first, then ok, then an
     * empty list when gigs are missing.
     */
    suspend fun listMyGigs(): List<GigPayload> = apiClientFactory.gigApi().listMine().let { response ->
        if (response.upgradeRequired == true) throw UpgradeRequiredException(response.error ?: "JamHero Pro required", "gigs")
        if (!response.ok) error(response.error ?: "Could not load your gigs")
        response.gigs.orEmpty()
    }

    /**
     * Pay amount and minimum hero points must be given; the text fields may be null and are sent
     * as null. guardResponse separates Pro refusals from other failures.
     */
    suspend fun createGig(
        title: String?,
        instrumentNeeded: String?,
        payAmount: Double,
        gigDatetime: String?,
        locationName: String?,
        description: String?,
        minHeroPoints: Double,
    ): GenericResponse = apiCall {
        apiClientFactory.gigApi().create(ActionRequest(
            action = "create",
            title = title,
            locationName = locationName,
            description = description,
            payAmount = payAmount,
            instrumentNeeded = instrumentNeeded,
            gigDatetime = gigDatetime,
            minHeroPoints = minHeroPoints,
        )).also { guardResponse(it) }
    }

    /**
     * apply here takes an ActionRequest, so it calls the gig API's own apply method and not
     * Kotlin's scope function.
     */
    suspend fun applyToGig(gigId: Int, message: String?): GenericResponse = apiCall {
        apiClientFactory.gigApi().apply(ActionRequest(action = "apply", gigId = gigId, message = message)).also { guardResponse(it) }
    }

    /**
     * Reads the stored id synchronously. recoverJamTrackOrphans uses it to choose which orphaned
     * tracks to recover.
     */
    fun currentUserId(): Int = settingsRepository.getUserIdSync()

    /** Resolves a media path or URL from the API against the configured server URL. */
    fun resolveMediaUrl(pathOrUrl: String): String =
        com.zalbefen.jamhero.jam.audio.resolveMediaUrl(
            serverUrl = settingsRepository.getServerUrlSync(),
            pathOrUrl = pathOrUrl,
        )

    /**
     * A null avatar URL passes through as null instead of being resolved.
     */
    private fun resolveAvatarUrl(url: String?): String? =
        url?.let { resolveMediaUrl(it) }

    /**
     * Each item is copied with only its url rewritten. Items with a null url keep null, and a null
     * list stays null.
     */
    private fun resolveMediaPayloads(items: List<MediaPayload>?): List<MediaPayload>? =
        items?.map { item ->
            item.copy(url = item.url?.let { resolveMediaUrl(it) })
        }

    /**
     * A missing profile stays null; otherwise only the avatar URL changes.
     */
    private fun resolveProfilePayload(profile: ProfilePayload?): ProfilePayload? =
        profile?.copy(avatarUrl = resolveAvatarUrl(profile.avatarUrl))

    /**
     * Only the avatar URL changes; every other field of the musician is copied as is.
     */
    private fun resolveMusicianPayload(m: MusicianPayload): MusicianPayload =
        m.copy(avatarUrl = resolveAvatarUrl(m.avatarUrl))

    // ── Live jam room ────────────────────────────────────────────────────────────

    fun authTokenSync(): String = settingsRepository.getTokenSync().orEmpty()

    /**
     * Every room-state request is tagged with platform "android". A reply counts as successful
     * only when ok is set and it contains a room.
     */
    suspend fun jamRoomState(sessionId: Int): JamRoomStateResponse =
        apiClientFactory.jamApi().jamRoomState(
            ActionRequest(action = "room_state", sessionId = sessionId, platform = "android"),
        ).let { response ->
            if (response.ok && response.room != null) response
            else throw IllegalStateException(response.error ?: response.message ?: "Could not load jam room")
        }

    /**
     * Requires only ok, so a successful reply is returned even if some of its archive fields are
     * null.
     */
    suspend fun jamSessionArchive(sessionId: Int): JamArchiveResponse =
        apiClientFactory.jamApi().jamArchive(
            ActionRequest(action = "session_archive", sessionId = sessionId, platform = "android"),
        ).let { response ->
            if (response.ok) response
            else throw IllegalStateException(response.error ?: response.message ?: "Could not load soundbooth")
        }

    /**
     * Reads the Song Builder state; any reply with ok true is returned whole.
     */
    suspend fun jamSongBuilderGet(sessionId: Int): SongBuilderResponse =
        apiClientFactory.jamApi().songBuilder(
            ActionRequest(action = "song_builder_get", sessionId = sessionId, platform = "android"),
        ).let { response ->
            if (response.ok) response
            else throw IllegalStateException(response.error ?: response.message ?: "Could not load Song Builder")
        }

    /**
     * The idea prompt is cut to 200 characters, so a 250-character prompt sends only its first
     * 200. A null prompt is sent as null.
     */
    suspend fun jamSongBuilderGenerate(sessionId: Int, ideaPrompt: String? = null): SongBuilderResponse =
        apiClientFactory.jamApi().songBuilder(
            ActionRequest(
                action = "song_builder_generate",
                sessionId = sessionId,
                platform = "android",
                ideaPrompt = ideaPrompt?.take(200),
            ),
        ).let { response ->
            if (response.ok) response
            else throw IllegalStateException(response.error ?: response.message ?: "Generate failed")
        }

    /**
     * Uses the same Song Builder endpoint as get and generate, and differs only in its action
     * name.
     */
    suspend fun jamSongBuilderApply(sessionId: Int): SongBuilderResponse =
        apiClientFactory.jamApi().songBuilder(
            ActionRequest(action = "song_builder_apply", sessionId = sessionId, platform = "android"),
        ).let { response ->
            if (response.ok) response
            else throw IllegalStateException(response.error ?: response.message ?: "Apply failed")
        }

    /**
     * A blank title becomes null, so a title of "   " is sent without a value. It uses the same
     * create endpoint as createJam but with the action create_solo.
     */
    suspend fun createSoloJam(title: String?): GenericResponse = apiCall {
        val response = apiClientFactory.jamApi().create(
            ActionRequest(
                action = "create_solo",
                title = title?.ifBlank { null },
                platform = "android",
            ),
        )
        guardResponse(response)
        response
    }

    /**
     * Parameters left at their null default are sent as null, and nothing comes back on success.
     * The mix fields are named with a mix prefix in the request.
     */
    suspend fun jamUpdateTrackMix(
        sessionId: Int,
        trackId: Int,
        gainDb: Float? = null,
        muted: Boolean? = null,
        solo: Boolean? = null,
    ) {
        val body = apiClientFactory.jamApi().jamArchive(
            ActionRequest(
                action = "update_track_mix",
                sessionId = sessionId,
                trackId = trackId,
                platform = "android",
                mixGainDb = gainDb,
                mixMuted = muted,
                mixSolo = solo,
            ),
        )
        if (!body.ok) {
            throw IllegalStateException(body.error ?: body.message ?: "Mix update failed")
        }
    }

    suspend fun jamUpdateTrackTakeLabel(
        sessionId: Int,
        trackId: Int,
        takeLabel: String,
    ): JamTrackPayload {
        // Take labels are cut to 80 characters, so a 100-character label sends its first 80.
        val trimmed = takeLabel.take(80)
        val body = apiClientFactory.jamApi().jamArchive(
            ActionRequest(
                action = "update_track_take_label",
                sessionId = sessionId,
                trackId = trackId,
                platform = "android",
                takeLabel = trimmed,
            ),
        )
        // Renaming must return the updated track; a reply with ok true but no track still throws.
        if (!body.ok || body.track == null) {
            throw IllegalStateException(body.error ?: body.message ?: "Rename failed")
        }
        return body.track
    }

    /**
     * The section letter and index are optional and are sent as null when omitted. The whole Song
     * Builder state is returned so the caller can redraw from it.
     */
    suspend fun jamSongBuilderAssignTake(
        sessionId: Int,
        sectionName: String,
        recordingId: Int,
        sectionLetter: String? = null,
        sectionIndex: Int? = null,
    ): SongBuilderResponse {
        val body = apiClientFactory.jamApi().songBuilder(
            ActionRequest(
                action = "song_builder_assign_take",
                sessionId = sessionId,
                platform = "android",
                sectionName = sectionName,
                recordingId = recordingId,
                sectionLetter = sectionLetter,
                sectionIndex = sectionIndex,
            ),
        )
        if (!body.ok) {
            throw IllegalStateException(body.error ?: body.message ?: "Assign failed")
        }
        return body
    }

    /**
     * Mirrors jamSongBuilderAssignTake in its arguments and reply, differing only in the action
     * name and the fallback message.
     */
    suspend fun jamSongBuilderUnassignTake(
        sessionId: Int,
        sectionName: String,
        recordingId: Int,
        sectionLetter: String? = null,
        sectionIndex: Int? = null,
    ): SongBuilderResponse {
        val body = apiClientFactory.jamApi().songBuilder(
            ActionRequest(
                action = "song_builder_unassign_take",
                sessionId = sessionId,
                platform = "android",
                sectionName = sectionName,
                recordingId = recordingId,
                sectionLetter = sectionLetter,
                sectionIndex = sectionIndex,
            ),
        )
        if (!body.ok) {
            throw IllegalStateException(body.error ?: body.message ?: "Unassign failed")
        }
        return body
    }

    /**
     * The recipe pattern string is sent unchecked and the updated Song Builder state is returned.
     */
    suspend fun jamSongBuilderSetRecipe(
        sessionId: Int,
        pattern: String,
    ): SongBuilderResponse {
        val body = apiClientFactory.jamApi().songBuilder(
            ActionRequest(
                action = "song_builder_set_recipe",
                sessionId = sessionId,
                platform = "android",
                recipePattern = pattern,
            ),
        )
        if (!body.ok) {
            throw IllegalStateException(body.error ?: body.message ?: "Recipe update failed")
        }
        return body
    }

    suspend fun jamDeleteTrack(sessionId: Int, trackId: Int) {
        // Unlike the other archive calls, this request sets no platform field. On success nothing
        // is returned.
        val response = apiClientFactory.jamApi().jamArchive(ActionRequest(action = "delete_track", sessionId = sessionId, trackId = trackId))
        if (!response.ok) throw IllegalStateException(response.error ?: response.message ?: "Delete failed")
    }

    suspend fun jamUpdateTrackTrim(sessionId: Int, trackId: Int, trimStartMs: Int, trimEndMs: Int): JamTrackPayload {
        val response = apiClientFactory.jamApi().jamArchive(
            ActionRequest(
                action = "update_track_trim",
                sessionId = sessionId,
                trackId = trackId,
                trimStartMs = trimStartMs,
                trimEndMs = trimEndMs,
            ),
        )
        // takeIf returns the track only when ok is true, so both ok false and a missing track end
        // in the same exception.
        return response.track?.takeIf { response.ok }
            ?: throw IllegalStateException(response.error ?: response.message ?: "Trim save failed")
    }

    /**
     * force defaults to true. The download URL is returned only when ok is set and the URL is not
     * blank; an empty URL counts as a failed export.
     */
    suspend fun jamExportSession(sessionId: Int, force: Boolean = true): String {
        val response = apiClientFactory.jamApi().jamArchive(
            ActionRequest(action = "export_session", sessionId = sessionId, force = force, platform = "android"),
        )
        return response.downloadUrl?.takeIf { response.ok && it.isNotBlank() }
            ?: throw IllegalStateException(response.error ?: response.message ?: "Export failed")
    }

    /**
     * These short wrappers each pass one action name, with any extra field they take, to
     * jamAction, which adds the platform tag and the ok check.
     */
    suspend fun jamGoLive(sessionId: Int) {
        jamAction(action = "go_live", sessionId = sessionId)
    }

    suspend fun jamArmRecording(sessionId: Int) {
        jamAction(action = "arm_recording", sessionId = sessionId)
    }

    suspend fun jamStartRecording(sessionId: Int, overdubOffsetMs: Int? = null) {
        jamAction(action = "start_recording", sessionId = sessionId, overdubOffsetMs = overdubOffsetMs)
    }

    suspend fun jamStopRecording(sessionId: Int, takeLabel: String? = null) {
        jamAction(action = "stop_recording", sessionId = sessionId, takeLabel = takeLabel)
    }

    suspend fun jamSetOverdubOffset(sessionId: Int, offsetMs: Int) {
        jamAction(action = "set_overdub_offset", sessionId = sessionId, overdubOffsetMs = offsetMs)
    }

    /**
     * This method calls the endpoint directly instead of using jamAction because it needs the
     * reply's message. A success without a message returns "Jam session complete".
     */
    suspend fun jamFinishSession(sessionId: Int): String {
        val response = apiClientFactory.jamApi().jamAction(
            ActionRequest(
                action = "finish_session",
                sessionId = sessionId,
                platform = "android",
            ),
        )
        if (!response.ok) {
            throw IllegalStateException(response.error ?: response.message ?: "Jam action failed")
        }
        return response.message ?: "Jam session complete"
    }

    suspend fun jamEnableLocalSync(sessionId: Int, enabled: Boolean) {
        jamAction(action = "enable_local_sync", sessionId = sessionId, enabled = enabled)
    }

    /**
     * Also called directly, because the caller receives the room state that the jam-action
     * endpoint returns for a click-track change.
     */
    suspend fun jamSetClickTrack(sessionId: Int, mode: String): JamRoomStateResponse {
        val response = apiClientFactory.jamApi().jamAction(
            ActionRequest(
                action = "set_click_track",
                sessionId = sessionId,
                platform = "android",
                clickTrackMode = mode,
            ),
        )
        if (!response.ok) {
            throw IllegalStateException(response.error ?: response.message ?: "Could not update click track")
        }
        return response
    }

    /**
     * Every request built here carries platform "android". Optional fields left at their default
     * are sent as null. A reply with ok false throws with the server's error, then its message,
     * then the fixed fallback.
     */
    private suspend fun jamAction(
        action: String,
        sessionId: Int,
        enabled: Boolean? = null,
        overdubOffsetMs: Int? = null,
        takeLabel: String? = null,
    ) {
        val response = apiClientFactory.jamApi().jamAction(
            ActionRequest(
                action = action,
                sessionId = sessionId,
                enabled = enabled,
                overdubOffsetMs = overdubOffsetMs,
                platform = "android",
                // Take labels are cut to 80 characters.
                takeLabel = takeLabel?.take(80),
            ),
        )
        if (!response.ok) {
            throw IllegalStateException(response.error ?: response.message ?: "Jam action failed")
        }
    }

    /**
     * Uploads a jam track, retrying failed attempts (1 to 5) with a growing delay between them.
     * Each attempt is bounded by a timeout derived from the file size.
     */
    suspend fun uploadJamTrack(
        sessionId: Int,
        file: File,
        durationMs: Int,
        syncOffsetMs: Int,
        trackKind: String,
        takeLabel: String = "",
        maxAttempts: Int,
        onAttempt: ((Int, Int) -> Unit)? = null,
    ) {
        // Values outside 1 to 5 are clamped, so 0 becomes 1 and 9 becomes 5.
        val attempts = maxAttempts.coerceIn(1, 5)
        // Holds the mapped error from the most recent failed attempt; it is thrown once every
        // attempt has failed.
        var lastError: Exception? = null

        // The start is logged at warn level, and the flush below runs blocking on the IO
        // dispatcher before the first attempt.
        clientLogManager?.warn(
            "jam_upload",
            "Upload started",
            context = mapOf(
                "session_id" to sessionId,
                "bytes" to file.length(),
                "duration_ms" to durationMs,
                "max_attempts" to attempts
            )
        )
        withContext(Dispatchers.IO) { clientLogManager?.flushBlocking() }

        // The repeat index starts at 0, so onAttempt receives (1, 3), (2, 3) and (3, 3) for three
        // attempts.
        repeat(attempts) { attempt ->
            onAttempt?.invoke(attempt + 1, attempts)
            try {
                // uploadJamTrackOnce blocks on execute(), so it runs on the IO dispatcher. Its
                // wall-clock limit comes from uploadAttemptTimeoutMs for the file's current
                // length.
                withContext(Dispatchers.IO) {
                    withTimeout(uploadAttemptTimeoutMs(file.length())) {
                        uploadJamTrackOnce(
                            sessionId,
                            file,
                            durationMs,
                            syncOffsetMs,
                            trackKind,
                            takeLabel,
                        )
                    }
                }
                clientLogManager?.info(
                    "jam_upload",
                    if (trackKind == "master") "Master mix published" else "Stem sent to conductor",
                    context = mapOf(
                        "session_id" to sessionId,
                        "bytes" to file.length(),
                        "duration_ms" to durationMs
                    )
                )
                // Because repeat is inline, this return leaves uploadJamTrack itself on the first
                // success, so no further attempts run.
                return
            } catch (e: Exception) {
                // Innermost cause of the failure
                val rootCause = generateSequence<Throwable>(e) { it.cause }.lastOrNull() ?: e
                // A timeout becomes a message in whole seconds; a 3 MB file, for example, gives
                // "Upload timed out after 180s". A root cause whose message contains "CANCEL" in
                // any case becomes the connection-reset text. Any other exception is kept as is.
                lastError = when {
                    e is TimeoutCancellationException ->
                        IllegalStateException(
                            "Upload timed out after ${uploadAttemptTimeoutMs(file.length()) / 1000}s",
                        )
                    rootCause.message?.contains(
                        "CANCEL",
                        ignoreCase = true,
                    ) == true ->
                        IllegalStateException("Upload connection reset \u2014 try again on Wi\u2011Fi or tap Retry")
                    else -> e
                }
                // Each failed attempt is logged with the exception's class name and message. The
                // flush that follows runs before any retry delay.
                clientLogManager?.error(
                    "jam_upload",
                    "Upload attempt ${attempt + 1}/$attempts failed",
                    context = mapOf(
                        "session_id" to sessionId,
                        "bytes" to file.length(),
                        "duration_ms" to durationMs,
                        "sync_offset_ms" to syncOffsetMs,
                        "exception" to e.javaClass.simpleName
                    ),
                    detail = e.message
                )
                withContext(Dispatchers.IO) { clientLogManager?.flushBlocking() }
                // No delay follows the last attempt. With three attempts, the waits are 2 s after
                // the first failure and 4 s after the second.
                if (attempt < attempts - 1) {
                    delay(2000L * (attempt + 1))
                }
            }
        }
        throw lastError ?: IllegalStateException("Upload failed")
    }

    /**
     * Stale entries are pruned before recovery runs, and recovery is limited to the stored user
     * id.
     */
    fun recoverJamTrackOrphans(): List<PendingJamTrackUpload> {
        jamUploadQueue.pruneStaleEntries()
        return jamUploadQueue.recoverOrphanedTracks(currentUserId())
    }

    /**
     * A null sessionId lists the pending uploads of every session; otherwise only that session's
     * uploads are listed.
     */
    fun listPendingJamUploads(sessionId: Int? = null): List<PendingJamTrackUpload> {
        return if (sessionId != null) jamUploadQueue.listForSession(sessionId) else jamUploadQueue.listAll()
    }

    /** Publishes the mixed master for other musicians. */
    suspend fun jamPublishMasterMix(
        sessionId: Int,
        file: File,
        durationMs: Int,
        syncOffsetMs: Int = 0,
    ) {
        // A master mix gets two attempts. It leaves takeLabel empty, so no take_label part is
        // sent, and its trackKind "master" changes the success log text.
        uploadJamTrack(
            sessionId = sessionId,
            file = file,
            durationMs = durationMs,
            syncOffsetMs = syncOffsetMs,
            trackKind = "master",
            maxAttempts = 2,
        )
    }

    /**
     * This makes one blocking attempt and must run off the main thread; uploadJamTrack runs it on
     * the IO dispatcher. It throws when no token is stored, on a non-2xx status, and on a reply
     * whose ok is not true.
     */
    private fun uploadJamTrackOnce(
        sessionId: Int,
        file: File,
        durationMs: Int,
        syncOffsetMs: Int,
        trackKind: String = "stem",
        takeLabel: String? = null,
    ) {
        val token = settingsRepository.getTokenSync() ?: throw IllegalStateException("Not logged in")
        val base = settingsRepository.getServerUrlSync()
        // The path is appended without a separator, so the stored server URL must end in a slash.
        val url = "${base}api/mobile/jam.php"

        // The MIME type is fixed as audio/mp4 whatever the file's extension.
        val mediaType = "audio/mp4".toMediaType()
        val fileBody = file.asRequestBody(mediaType)

        val bodyBuilder = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("session_id", sessionId.toString())
            .addFormDataPart("duration_ms", durationMs.toString())
            .addFormDataPart("sync_offset_ms", syncOffsetMs.toString())
            .addFormDataPart("track_kind", trackKind)
            .addFormDataPart("track", file.name, fileBody)
        // A null or blank label sends no take_label part; any other label is cut to 80 characters.
        if (!takeLabel.isNullOrBlank()) {
            bodyBuilder.addFormDataPart("take_label", takeLabel.take(80))
        }
        val body = bodyBuilder.build()

        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $token")
            .addHeader("X-JamHero-Client", "android")
            .post(body)
            .build()

        // The size is clamped to at least 1 byte. For a 3 MB file this gives a 180 s write timeout
        // and a 90 s read timeout, since 180 / 2 = 90 already lies within 60 to 180.
        val (writeTimeoutSec, readTimeoutSec) = uploadTimeoutsForBytes(file.length().coerceAtLeast(1L))
        // A new client is built for each attempt and limited to HTTP/1.1. The call timeout is the
        // write timeout plus the read timeout, capped at 1020 s. For example, a 100 MB file gives
        // 900 + 180 = 1080 s, capped to 1020 s, and a 3 MB file gives 270 s.
        val client = OkHttpClient.Builder()
            .protocols(listOf(Protocol.HTTP_1_1))
            .connectTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(writeTimeoutSec, TimeUnit.SECONDS)
            .readTimeout(readTimeoutSec, TimeUnit.SECONDS)
            .callTimeout((writeTimeoutSec + readTimeoutSec).coerceAtMost(17 * 60L), TimeUnit.SECONDS)
            .build()
        val call = client.newCall(request)
        // The call is stored before execute() blocks, so cancelActiveUpload can reach it while the
        // upload is in flight.
        activeUploadCall = call
        try {
            // use closes the response on every path. The body is read once as text, so the error
            // message can include it. A 2xx reply that parses to null, or whose ok flag is not
            // true, still throws.
            call.execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    throw IllegalStateException("Upload failed (${resp.code}): $text")
                }
                val parsed = gson.fromJson(text, GenericResponse::class.java)
                if (parsed?.ok != true) {
                    throw IllegalStateException(parsed?.error ?: parsed?.message ?: "Upload failed")
                }
            }
        } finally {
            // Only clear the slot if no newer upload has replaced this call.
            if (activeUploadCall === call) {
                activeUploadCall = null
            }
        }
    }

    /**
     * Each media helper below makes a blocking execute() call, which is why these public entry
     * points switch to the IO dispatcher.
     */
    suspend fun fetchProfileMedia(): ProfileMediaResponse = withContext(Dispatchers.IO) {
        mediaGetRequest()
    }

    /**
     * The avatar and gallery uploads share one multipart helper and differ only in the action form
     * field.
     */
    suspend fun uploadProfileAvatar(file: File): ProfileMediaResponse = withContext(Dispatchers.IO) {
        postProfilePhotoMultipart(file, action = "upload_avatar")
    }

    suspend fun uploadGalleryPhoto(file: File): ProfileMediaResponse = withContext(Dispatchers.IO) {
        postProfilePhotoMultipart(file, action = "upload_gallery")
    }

    /**
     * An empty caption is still sent as a form part; postAudioMultipart cuts longer captions to
     * 120 characters.
     */
    suspend fun uploadAudioSample(file: File, caption: String = ""): ProfileMediaResponse = withContext(Dispatchers.IO) {
        postAudioMultipart(file, caption)
    }

    /**
     * This uses a default OkHttpClient, with OkHttp's default timeouts, rather than the tuned
     * upload clients.
     */
    suspend fun deleteProfileMedia(mediaId: Int): ProfileMediaResponse = withContext(Dispatchers.IO) {
        val token = settingsRepository.getTokenSync() ?: throw IllegalStateException("Not logged in")
        val base = settingsRepository.getServerUrlSync()
        val url = "${base}api/mobile/media.php"
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("action", "delete")
            .addFormDataPart("media_id", mediaId.toString())
            .build()
        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $token")
            .addHeader("X-JamHero-Client", "android")
            .post(body)
            .build()
        parseProfileMediaResponse(OkHttpClient().newCall(request).execute())
    }

    /**
     * The request has only an action field; the reply is checked and its URLs resolved by
     * parseProfileMediaResponse.
     */
    suspend fun clearProfileAvatar(): ProfileMediaResponse = withContext(Dispatchers.IO) {
        val token = settingsRepository.getTokenSync() ?: throw IllegalStateException("Not logged in")
        val base = settingsRepository.getServerUrlSync()
        val url = "${base}api/mobile/media.php"
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("action", "clear_avatar")
            .build()
        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $token")
            .addHeader("X-JamHero-Client", "android")
            .post(body)
            .build()
        parseProfileMediaResponse(OkHttpClient().newCall(request).execute())
    }

    /**
     * A plain authenticated GET to the media endpoint with no query parameters.
     */
    private fun mediaGetRequest(): ProfileMediaResponse {
        val token = settingsRepository.getTokenSync() ?: throw IllegalStateException("Not logged in")
        val base = settingsRepository.getServerUrlSync()
        val url = "${base}api/mobile/media.php"
        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $token")
            .addHeader("X-JamHero-Client", "android")
            .get()
            .build()
        return parseProfileMediaResponse(OkHttpClient().newCall(request).execute())
    }

    private fun postProfilePhotoMultipart(file: File, action: String): ProfileMediaResponse {
        val token = settingsRepository.getTokenSync() ?: throw IllegalStateException("Not logged in")
        val base = settingsRepository.getServerUrlSync()
        val url = "${base}api/mobile/media.php"
        // The MIME type comes from the lowercased extension, so "Photo.PNG" is sent as image/png.
        // Any other extension, or none, is sent as image/jpeg.
        val mime = when (file.extension.lowercase()) {
            "png" -> "image/png"
            "webp" -> "image/webp"
            "heic", "heif" -> "image/heic"
            else -> "image/jpeg"
        }
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("action", action)
            .addFormDataPart("photo", file.name, file.asRequestBody(mime.toMediaType()))
            .build()
        // Photo uploads use 30 s to connect and 60 s each to write and read.
        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()
        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $token")
            .addHeader("X-JamHero-Client", "android")
            .post(body)
            .build()
        return parseProfileMediaResponse(client.newCall(request).execute())
    }

    private fun postAudioMultipart(file: File, caption: String): ProfileMediaResponse {
        val token = settingsRepository.getTokenSync() ?: error("Not logged in")
        val base = settingsRepository.getServerUrlSync()
        val url = "${base}api/mobile/media.php"
        val ext = file.extension.lowercase()
        // An m4a file is sent as audio/mp4. mp3 and any unlisted extension fall to audio/mpeg.
        val mime = when (ext) {
            "m4a" -> "audio/mp4"
            "ogg" -> "audio/ogg"
            "wav" -> "audio/wav"
            else -> "audio/mpeg"
        }
        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("action", "upload_audio")
            .addFormDataPart("caption", caption.take(120))
            .addFormDataPart(
                "audio",
                file.name,
                file.asRequestBody(mime.toMediaType())
            )
            .build()
        // Audio samples get 120 s write and read timeouts, twice those allowed for photos.
        val uploadClient = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .build()
        val req = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $token")
            .addHeader("X-JamHero-Client", "android")
            .post(requestBody)
            .build()
        return parseProfileMediaResponse(uploadClient.newCall(req).execute())
    }

    /**
     * Every media call ends here. use closes the response on every path, including the exceptions
     * thrown inside it.
     */
    private fun parseProfileMediaResponse(resp: Response): ProfileMediaResponse {
        return resp.use {
            val body = it.body?.string().orEmpty()
            // A 401 is handled before the body is parsed, but only while a login is stored. In
            // that case the session is cleared, SessionManager is notified, and the call throws. A
            // 401 with no stored login falls through to the generic error below.
            if (it.code == 401 && settingsRepository.isLoggedInSync()) {
                settingsRepository.clearSessionSync()
                SessionManager.notifySessionExpired()
                error("Session expired. Please sign in again.")
            }
            // A body that is not valid JSON yields null here instead of throwing, so the check
            // below can report the status code and raw body.
            val parsed = runCatching { gson.fromJson(body, ProfileMediaResponse::class.java) }.getOrNull()
            // A non-2xx status prefers the parsed server error; when nothing parsed, the message
            // carries the code and the raw body.
            if (!it.isSuccessful || parsed == null) {
                error(parsed?.error ?: "Media request failed (${it.code}): $body")
            }
            if (!parsed.ok) {
                // A refusal that requires the terms is raised as its own exception type, so
                // callers can prompt for acceptance instead of showing a plain error.
                if (parsed.termsRequired == true) {
                    throw TermsAcceptanceRequiredException(
                        parsed.error ?: "Accept the User Agreement before uploading."
                    )
                }
                error(parsed.error ?: parsed.message ?: "Media request failed")
            }
            // On success the avatar, gallery, media list and single url are all rewritten against
            // the server URL; null values stay null.
            parsed.copy(
                avatarUrl = resolveAvatarUrl(parsed.avatarUrl),
                gallery = resolveMediaPayloads(parsed.gallery),
                media = resolveMediaPayloads(parsed.media),
                url = parsed.url?.let(::resolveMediaUrl)
            )
        }
    }

    /** Per-attempt wall-clock cap in milliseconds, scaled by upload size. */
    private fun uploadAttemptTimeoutMs(bytes: Long): Long {
        // The bounds are inclusive, so exactly 524,288 bytes (512 KB) gets 45 s and one byte more
        // gets 90 s. Files over 50 MB get 600 s.
        return when {
            bytes <= 512 * 1024 -> 45_000L
            bytes <= 2 * 1024 * 1024 -> 90_000L
            bytes <= 10 * 1024 * 1024 -> 180_000L
            bytes <= 50 * 1024 * 1024 -> 300_000L
            else -> 600_000L
        }
    }

    /** Write and read timeouts in seconds for an upload of the given size. */
    private fun uploadTimeoutsForBytes(bytes: Long): Pair<Long, Long> {
        // The write timeout uses the same size brackets as the per-attempt cap, but in seconds and
        // with larger top values, up to 900 s above 50 MB.
        val writeSec = when {
            bytes <= 512 * 1024 -> 30L
            bytes <= 2 * 1024 * 1024 -> 60L
            bytes <= 10 * 1024 * 1024 -> 180L
            bytes <= 50 * 1024 * 1024 -> 600L
            else -> 900L
        }
        // The read timeout is half the write timeout, clamped to 60 to 180 s. For example, 30 s
        // gives 60, 180 s gives 90, and 900 s gives 180.
        val readSec = (writeSec / 2L).coerceIn(60L, 180L)
        return writeSec to readSec
    }
}
