package com.zalbefen.jamhero

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JamHeroAppTest {
    @Test
    fun manifestApplicationBuildsItsServices() {
        val app = ApplicationProvider.getApplicationContext<android.content.Context>()
        assertTrue("application is ${app.javaClass.name}", app is JamHeroApp)
        // lateinit services throw here if onCreate did not build them
        with(app as JamHeroApp) {
            listOf(settingsRepository, apiClientFactory, clientLogManager, musicianRepository, appUpdateManager)
                .forEach { assertNotNull(it) }
            assertNotNull(apiClientFactory.musicianApi())
        }
    }
}
