/*
 * Drives MainActivity's sign-in screen under Robolectric against the server run by StandInServer.
 * It checks the alert for rejected credentials and the trip to the main screen and back. The
 * signIn and waitForText helpers come from StandInServer.kt.
 */
package com.example.icavtimetracker

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * Order 0 makes the server rule set the repository's base URL before order 1 launches the
     * activity.
     */
    @get:Rule(order = 0)
    val server = StandInServer

    @get:Rule(order = 1)
    val composeRule = createAndroidComposeRule<MainActivity>()

    @Test
    fun `a wrong password shows the server's alert`() {
        composeRule.signIn("alice", "wrong")
        composeRule.waitForText("Invalid username or password")
        composeRule.onNodeWithText("OK").performClick()
        composeRule.onNodeWithText("Invalid username or password").assertDoesNotExist()
        composeRule.onNodeWithText("Sign In").assertIsDisplayed()
    }

    @Test
    fun `signing in reaches the main screen, signing out clears it and returns`() {
        composeRule.signIn("alice", "alice123")
        composeRule.waitForText("Jobs")
        assertTrue(AuthManager(composeRule.activity).isAuthenticated())

        composeRule.onNodeWithContentDescription("Sign out").performClick()
        composeRule.waitForText("Sign In")
        // The stored sign-in is polled for rather than asserted at once, since it may be cleared
        // after the sign-in screen is already shown.
        composeRule.waitUntil(10_000) { !AuthManager(composeRule.activity).isAuthenticated() }
    }
}
