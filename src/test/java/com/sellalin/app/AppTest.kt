package com.sellalin.app

import android.app.Application
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The first start: the button setup screen, through MainActivity. */
@RunWith(AndroidJUnit4::class)
class AppTest {
    @get:Rule val rule = createEmptyComposeRule()

    @After fun close() = TestService.closeAll()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun startsOnButtonSetupWhoseSkipMovesOnToSignIn() {
        TestService.keep(ActivityScenario.launch(MainActivity::class.java))
        rule.onNodeWithText("Open App info").performScrollTo().performClick()
        val info = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.action)
        assertEquals("package:com.sellalin.app", info.dataString)

        rule.onNodeWithText("Skip for now").performScrollTo().performClick()
        rule.onNodeWithText("Welcome to EkushAi").assertExists()
        assertTrue(Config.skippedButton)
    }

    @Test
    fun turnOnDisclosesFirstThenOpensAccessibilitySettings() {
        TestService.keep(ActivityScenario.launch(MainActivity::class.java))
        rule.onNodeWithText("Turn on").performScrollTo().performClick()
        rule.onNodeWithText("Not now").performClick()
        assertEquals(null, shadowOf(app).nextStartedActivity)

        rule.onNodeWithText("Turn on").performScrollTo().performClick()
        rule.onNodeWithText("Continue").performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).nextStartedActivity.action)
        assertTrue(Config.awaitingButton)
    }
}
