package com.zalbefen.jamhero.logging

import com.zalbefen.jamhero.JamHeroApp

/**
 * Logs uncaught exceptions through the app's ClientLogManager, then lets the previous handler
 * (the platform's, which ends the process) run as before.
 */
object CrashReporter {
    fun install(app: JamHeroApp) {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            app.clientLogManager.logCrash(thread, throwable)
            previous?.uncaughtException(thread, throwable)
        }
    }
}
