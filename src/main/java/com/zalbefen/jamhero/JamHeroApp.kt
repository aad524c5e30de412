/*
 * Creates the shared objects once per process at startup and exposes them as properties that only
 * this class can assign. Order in onCreate matters: settings come first, and each later object
 * takes the ones built before it. Crash reporting is installed before the start breadcrumb is
 * logged and before any earlier crash is reported.
 */
package com.zalbefen.jamhero

import android.app.Application
import com.google.android.libraries.places.api.Places
import com.zalbefen.jamhero.data.remote.ApiClientFactory
import com.zalbefen.jamhero.data.repository.MusicianRepository
import com.zalbefen.jamhero.data.repository.SettingsRepository
import com.zalbefen.jamhero.logging.ClientLogManager
import com.zalbefen.jamhero.logging.CrashReporter
import com.zalbefen.jamhero.update.AppUpdateManager
import kotlinx.coroutines.flow.MutableStateFlow

class JamHeroApp : Application() {

    lateinit var settingsRepository: SettingsRepository
        private set
    lateinit var apiClientFactory: ApiClientFactory
        private set
    lateinit var clientLogManager: ClientLogManager
        private set
    lateinit var musicianRepository: MusicianRepository
        private set
    lateinit var appUpdateManager: AppUpdateManager
        private set

    /**
     * Observable session id shared for the whole process; null means none is set.
     */
    val pendingJamSessionId = MutableStateFlow<Int?>(null)

    override fun onCreate() {
        super.onCreate()
        if ("YOUR_PLACES_API_KEY".isNotBlank()) {
            // runCatching swallows any Places setup error so startup goes on.
            runCatching { Places.initialize(applicationContext, "YOUR_PLACES_API_KEY") }
        }
        settingsRepository = SettingsRepository(this)
        apiClientFactory = ApiClientFactory(settingsRepository)
        clientLogManager = ClientLogManager(this, settingsRepository)
        musicianRepository = MusicianRepository(this, settingsRepository, apiClientFactory, clientLogManager)
        appUpdateManager = AppUpdateManager(this, apiClientFactory)
        CrashReporter.install(this)
        clientLogManager.breadcrumb("app_start", mapOf("version" to AppUpdateManager.VERSION_NAME, "version_code" to AppUpdateManager.VERSION_CODE))
        clientLogManager.reportPreviousCrashIfAny()
    }
}
