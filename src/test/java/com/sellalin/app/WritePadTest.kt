package com.sellalin.app

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The write pad on MainActivity's Home, signed in at the stand-in service. */
@RunWith(AndroidJUnit4::class)
class WritePadTest {
    @get:Rule val rule = createEmptyComposeRule()

    @After fun close() = TestService.closeAll()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun openPad(plan: String?) {
        TestService.start()
        TestService.signIn("pad-${UUID.randomUUID()}@example.com", plan)
    }

    private fun rewrite(text: String) {
        TestService.keep(ActivityScenario.launch(MainActivity::class.java))
        rule.onNodeWithText("Your text").performTextInput(text)
        rule.onNodeWithText("Rewrite in English").performScrollTo().performClick()
    }

    @Test
    fun rewriteStreamsTheResultAndCopyPutsItOnTheClipboard() {
        openPad(plan = "Pro")
        rewrite("ami kal office e ashbo na")
        rule.await("Ami kal office e ashbo na.")
        rule.onNodeWithText("Copy").performScrollTo().performClick()
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("Ami kal office e ashbo na.", clip.getItemAt(0).text)
    }

    @Test
    fun replySuggestsAReplyToTheReceivedMessage() {
        openPad(plan = "Pro")
        TestService.keep(ActivityScenario.launch(MainActivity::class.java))
        rule.onNodeWithText("Reply").performClick()
        rule.onNodeWithText("Who to reply to, and what was said").performTextInput("kal meeting ache?")
        rule.onNodeWithText("Suggest a reply").performScrollTo().performClick()
        rule.await("Received message: kal meeting ache? My idea: (none, suggest a reply)", substring = true)
        rule.onNodeWithText("What do you want to say?").performTextInput("ha ashbo")
        rule.onNodeWithText("Write my reply").assertExists()
    }

    @Test
    fun withoutAPlanTheServiceSaysSoAndBuyAPlanOpensItsPage() {
        openPad(plan = null)
        rewrite("ami ashbo")
        rule.await("You don't have a plan yet. Buy a plan to keep using EkushAi.")
        rule.onNodeWithText("Buy a plan").performScrollTo().performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("${TestService.start()}/web/billing", opened.dataString)
    }

    @Test
    fun aRejectedTokenSignsOutToTheSignInScreen() {
        openPad(plan = "Pro")
        Config.token = "rejected"
        rewrite("ami ashbo")
        rule.await("Welcome to EkushAi")
        assertEquals("", Config.token)
    }
}
