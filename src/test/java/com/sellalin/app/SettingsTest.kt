package com.sellalin.app

import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The settings tab, through MainActivity started with tab=settings, signed in at the stand-in. */
@RunWith(AndroidJUnit4::class)
class SettingsTest {
    @get:Rule val rule = createEmptyComposeRule()

    @After fun close() = TestService.closeAll()

    /** Signs a new account in (with [plan]) and starts MainActivity on the settings tab, usage shown. */
    private fun openSettings(plan: String? = null): String {
        TestService.start()
        val email = "settings-${UUID.randomUUID()}@example.com"
        TestService.signIn(email, plan)
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        TestService.keep(ActivityScenario.launch<MainActivity>(intent.putExtra(MainActivity.EXTRA_TAB, "settings")))
        // The usage rows arrive later and push the rows below them down: wait for them before tapping.
        rule.await("5-hour use")
        return email
    }

    @Test
    fun settingsTabShowsAccountUsageAndBilling() {
        val email = openSettings(plan = "Pro")
        rule.await("Pro")
        rule.onNodeWithText(email).assertExists()
        rule.onNodeWithText("5-hour use").assertExists()
        assertEquals(2, rule.onAllNodesWithText("0%").fetchSemanticsNodes().size)

        rule.onNodeWithText("Billing").performScrollTo().performClick()
        rule.await("Plus")
        rule.onNodeWithText("Current").assertExists()
        rule.onNodeWithText("Buy a plan").assertDoesNotExist()
    }

    @Test
    fun chosenOutputLanguageIsStoredAndUsedByThePad() {
        openSettings()
        rule.onNodeWithText("Output language").performScrollTo().performClick()
        rule.onNodeWithText("Français").performScrollTo().performClick()
        assertEquals("fr", Config.outputLanguage.id)

        rule.onNodeWithText("Write").performClick()
        rule.onNodeWithText("Rewrite in Français").assertExists()
    }

    @Test
    fun signOutAsksFirst() {
        openSettings()
        rule.onNodeWithText("Sign out").performScrollTo().performClick()
        rule.onNodeWithText("Cancel").performClick()
        rule.onNodeWithText("Sign out?").assertDoesNotExist()
        assertNotEquals("", Config.token)

        rule.onNodeWithText("Sign out").performScrollTo().performClick()
        rule.onNode(hasText("Sign out") and hasAnyAncestor(isDialog())).performClick()
        rule.await("Welcome to EkushAi")
        assertEquals("", Config.token)
    }
}
