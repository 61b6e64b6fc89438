package com.sellalin.app

import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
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

/** The sheet for selected (PROCESS_TEXT) and shared (SEND) text, through AssistActivity. */
@RunWith(AndroidJUnit4::class)
class AssistSheetTest {
    @get:Rule val rule = createEmptyComposeRule()

    @After fun close() = TestService.closeAll()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun signIn() {
        TestService.start()
        TestService.signIn("sheet-${UUID.randomUUID()}@example.com", plan = "Pro")
    }

    private fun selected(text: String, readOnly: Boolean) = Intent(app, AssistActivity::class.java)
        .setAction(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
        .putExtra(Intent.EXTRA_PROCESS_TEXT, text).putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, readOnly)

    @Test
    fun editableSelectionIsRewrittenAtOnceAndReplaceReturnsIt() {
        signIn()
        val sheet = TestService.keep(ActivityScenario.launchActivityForResult<AssistActivity>(selected("ami kal ashbo na", false)))
        rule.await("Ami kal ashbo na.")
        rule.onNodeWithText("Replace").performScrollTo().performClick()
        assertEquals(Activity.RESULT_OK, sheet.result.resultCode)
        assertEquals("Ami kal ashbo na.", sheet.result.resultData.getStringExtra(Intent.EXTRA_PROCESS_TEXT))
    }

    @Test
    fun replyToItExplainsTheMessageAndDraftsAReply() {
        signIn()
        TestService.keep(ActivityScenario.launch<AssistActivity>(selected("kal meeting ta ki hobe?", false)))
        rule.await("Kal meeting ta ki hobe?")
        rule.onNodeWithText("Reply to it").performScrollTo().performClick()
        rule.await("Meaning")
        rule.onNodeWithText("Kal meeting ta ki hobe?").assertExists()
        rule.onNodeWithText("Suggest a reply").performScrollTo().performClick()
        rule.await("Copy")
    }

    @Test
    fun readOnlySelectionGetsCopyWhichClosesTheSheet() {
        signIn()
        lateinit var activity: AssistActivity
        TestService.keep(ActivityScenario.launch<AssistActivity>(selected("tumi kothay?", true))).onActivity { activity = it }
        rule.onNodeWithText("Replace").assertDoesNotExist()
        rule.await("Tumi kothay?")
        rule.onNodeWithText("Suggest a reply").performScrollTo().performClick()
        rule.await("Copy")
        rule.onNodeWithText("Copy").performScrollTo().performClick()
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("EkushAi", clip.description.label)
        rule.waitUntil(5_000) { activity.isFinishing }
    }

    @Test
    fun sharedTextOpensTheSheetInReply() {
        signIn()
        val send = Intent(app, AssistActivity::class.java).setAction(Intent.ACTION_SEND).setType("text/plain")
        TestService.keep(ActivityScenario.launch<AssistActivity>(send.putExtra(Intent.EXTRA_TEXT, "eta ki thik ache?")))
        rule.await("Eta ki thik ache?")
        rule.onNodeWithText("Meaning").assertExists()
        rule.onNodeWithText("Suggest a reply").assertExists()
    }

    @Test
    fun signedOutTheSheetAsksToSignInAndOpensTheApp() {
        TestService.keep(ActivityScenario.launch<AssistActivity>(selected("ami ashbo", false)))
        rule.onNodeWithText("Sign in to EkushAi first. It takes one email, no password.").assertExists()
        rule.onNodeWithText("Send the sign-in link").performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }
}
