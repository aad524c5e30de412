/*
 * Drives the gig board through the Compose UI with StandInRule's BackendStandIn server, once as a
 * Pro user and once as a free user. The Pro test seeds a Pro venue with an open gig over the API,
 * applies to it, then posts a gig and finds it under My gigs. The free test meets both upgrade
 * prompts, starts the trial, and polls the server until the tier is trial before reopening the
 * tab.
 */
package com.zalbefen.jamhero.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.zalbefen.jamhero.MainActivity
import com.zalbefen.jamhero.StandInRule
import com.zalbefen.jamhero.apiAs
import com.zalbefen.jamhero.logInThroughScreen
import com.zalbefen.jamhero.waitFor
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Gigs: open and mine, posting and applying for Pro users; the upgrade prompt and the trial for free users. */
@RunWith(RobolectricTestRunner::class)
class GigsJobsTest {
    @get:Rule(order = 0)
    val standIn = StandInRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun logIn() = compose.logInThroughScreen(standIn)

    @Test
    fun proUserAppliesToAnOpenGigAndPostsOne() {
        standIn.server.grantPro(standIn.server.seedUser("venue", "secret-pw", nickname = "Venue"))
        standIn.server.apiAs("venue", "gig", """{"action":"create","title":"Wedding band","pay_amount":300}""")
        // logIn returns the new user's id, which grantPro takes, so the user is Pro before the
        // Gigs tab first loads.
        standIn.server.grantPro(logIn())
        compose.onNodeWithText("Gigs").performClick()
        compose.waitFor("Wedding band")
        compose.onNodeWithText("Apply").performScrollTo().performClick()
        compose.waitFor("Application sent to Venue")
        // The gig card now shows this user's application and its status.
        compose.waitFor("Your application: pending")

        compose.onNodeWithText("Post a gig").performClick()
        compose.onNodeWithText("Title").performTextInput("Pub night")
        compose.onNodeWithText("Pay amount").performTextInput("150")
        compose.onNodeWithText("Post gig").performScrollTo().performClick()
        compose.waitFor("Gig posted")
        compose.onNodeWithText("My gigs").performClick()
        compose.waitFor("Pub night")
        compose.onNodeWithText("Status: open").assertExists()
        // A new gig starts open, with no applications.
        compose.onNodeWithText("Pending applications: 0").assertExists()
    }

    @Test
    fun freeUserGetsTheUpgradePromptAndReachesProThroughTheTrial() {
        logIn()
        compose.onNodeWithText("Gigs").performClick()
        compose.waitFor("The gig board requires JamHero Pro.")
        compose.onNodeWithText("Upgrade").performClick()
        compose.onNodeWithText("Post a gig").performClick()
        compose.waitFor("Posting paid gigs requires JamHero Pro.")

        compose.onNodeWithText("Start Free Trial").performClick()
        // Polls the subscription status as tester, the account logIn signs in with, until the
        // server reports the trial tier.
        compose.waitUntil(15_000) { standIn.server.apiAs("tester", "subscription", """{"action":"status"}""").contains("\"tier\":\"trial\"") }
        // Coming back to the tab reloads it, now as a Pro user.
        compose.onNodeWithText("Discover").performClick()
        compose.onNodeWithText("Gigs").performClick()
        compose.waitFor("No open gigs right now.")
        compose.onNodeWithText("Post a gig").performClick()
        compose.waitFor("Post gig")
    }
}
