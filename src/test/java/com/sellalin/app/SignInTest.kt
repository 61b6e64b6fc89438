package com.sellalin.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.net.URL
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.ServiceStub

/** Signing in on MainActivity's sign-in screen, against the stand-in service. */
@RunWith(AndroidJUnit4::class)
class SignInTest {
    @get:Rule val rule = createEmptyComposeRule()

    @After fun close() = TestService.closeAll()
    private val email = "signin-${UUID.randomUUID()}@example.com"

    @Before
    fun open() {
        TestService.start()
        Config.skippedButton = true
        TestService.keep(ActivityScenario.launch(MainActivity::class.java))
    }

    private fun send(address: String) {
        rule.onNodeWithText("Email").performTextInput(address)
        rule.onNodeWithText("Email me a sign-in link").performScrollTo().performClick()
    }

    @Test
    fun signsInByItselfOnceTheLinkIsOpened() {
        send(email)
        rule.await("Check your email")
        URL(ServiceStub.signIns.getValue(email).link).readText()
        rule.await("Write in Banglish, send in any language")
        assertEquals(email, Config.email)
    }

    @Test
    fun aWrongCodeShowsTheServiceMessageAndTheRightCodeSignsIn() {
        send(email)
        rule.await("Check your email")
        val code = ServiceStub.signIns.getValue(email).code
        rule.onNode(hasSetTextAction()).performTextInput(if (code == "000000") "111111" else "000000")
        rule.onNodeWithText("Sign in").performScrollTo().performClick()
        rule.await("That code is wrong or has expired.")

        rule.onNode(hasSetTextAction()).performTextReplacement(code)
        rule.onNodeWithText("Sign in").performScrollTo().performClick()
        rule.await("Write in Banglish, send in any language")
        assertTrue(Config.isSignedIn())
    }

    @Test
    fun anAddressWithoutAtIsRefusedAndNothingIsSent() {
        send("someone")
        rule.onNodeWithText("Enter your email address.").assertExists()
        assertFalse(ServiceStub.signIns.containsKey("someone"))
    }
}
