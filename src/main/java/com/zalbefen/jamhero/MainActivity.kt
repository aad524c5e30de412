package com.zalbefen.jamhero

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import com.zalbefen.jamhero.data.repository.SessionManager
import com.zalbefen.jamhero.ui.login.LoginScreen
import com.zalbefen.jamhero.ui.register.RegisterScreen
import com.zalbefen.jamhero.ui.shell.MainShell
import kotlinx.coroutines.launch

/**
 * The app's single activity: the login or register screen while signed out, MainShell while signed
 * in, as the stored token says. A jam-session id in the launching intent opens that jam once the
 * shell is up.
 */
class MainActivity : ComponentActivity() {
    private val app get() = application as JamHeroApp

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on a fresh start, not after rotation: a recreated activity still carries the
        // launch intent, whose jam was already opened. The session check looks at idle time and
        // expiry and refreshes the session; a dead session logs out and SessionManager reports it.
        if (savedInstanceState == null) {
            readJamSessionId(intent)
            lifecycleScope.launch { runCatching { app.musicianRepository.validateSessionOrLogout() } }
        }
        setContent {
            MaterialTheme {
                // Null until DataStore answers, so neither screen flashes before the first value.
                val loggedIn by app.settingsRepository.isLoggedIn.collectAsState(initial = null)
                val pendingJamSessionId by app.pendingJamSessionId.collectAsState()
                var showRegister by rememberSaveable { mutableStateOf(false) }
                var notice by rememberSaveable { mutableStateOf<String?>(null) }
                // Expiry and logout both clear the token, which alone shows the login screen; these
                // reset the sign-in flow to its first page and say why.
                LaunchedEffect(Unit) {
                    SessionManager.sessionExpired.collect {
                        showRegister = false
                        notice = "Your session has expired. Please log in again."
                    }
                }
                when {
                    loggedIn == true -> MainShell(
                        openJamSessionId = pendingJamSessionId,
                        onJamSessionOpened = { app.pendingJamSessionId.value = null },
                        onLogout = {
                            showRegister = false
                            notice = null
                        },
                    )
                    loggedIn == null -> Unit
                    showRegister -> RegisterScreen(
                        onRegistered = { showRegister = false },
                        onLogin = { showRegister = false },
                    )
                    else -> LoginScreen(
                        onRegister = {
                            notice = null
                            showRegister = true
                        },
                        notice = notice,
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        readJamSessionId(intent)
    }

    /** Ids of zero or below are not jam sessions, so they leave any pending id alone. */
    private fun readJamSessionId(intent: Intent?) {
        val id = intent?.getIntExtra(EXTRA_JAM_SESSION_ID, 0) ?: 0
        if (id > 0) app.pendingJamSessionId.value = id
    }

    companion object {
        /** Int extra naming the jam session to open, e.g. from a jam invite notification. */
        const val EXTRA_JAM_SESSION_ID = "jam_session_id"
    }
}
