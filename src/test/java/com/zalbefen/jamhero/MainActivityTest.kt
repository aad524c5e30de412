package com.zalbefen.jamhero

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import com.zalbefen.jamhero.ui.shell.MainTab
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule(order = 0)
    val standIn = StandInRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun newInstallOpensLoginThenTheShellAfterLogin() {
        compose.onNodeWithText("Log in").assertExists()
        compose.logInThroughScreen(standIn)
        MainTab.entries.forEach { compose.onAllNodesWithText(it.label).onFirst().assertExists() }
    }
}
