package com.sellalin.app

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.IAccessibilityServiceClient
import android.accessibilityservice.IAccessibilityServiceConnection
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.ImageView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The EkushAi button, through BubbleService bound and connected the way Android does it. */
@RunWith(AndroidJUnit4::class)
class BubbleServiceTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val controller = Robolectric.buildService(BubbleService::class.java)

    /** Ends the service, so no instance or window outlives the test. */
    @After fun destroy() {
        TestService.closeAll()
        controller.destroy()
    }

    /** Creates and binds the service, then connects it through its client as the system does. */
    private fun connect(): IAccessibilityServiceClient {
        val service = controller.create().get()
        val client = IAccessibilityServiceClient.Stub.asInterface(
            service.onBind(Intent(AccessibilityService.SERVICE_INTERFACE)))
        client.init(object : IAccessibilityServiceConnection.Default() {}, 1, null)
        shadowOf(Looper.getMainLooper()).idle()
        return client
    }

    /** Focuses a field holding [text]; Android sends the service the focus event. */
    private fun focus(client: IAccessibilityServiceClient, text: String, password: Boolean = false) =
        AccessibilityNodeInfo.obtain().apply {
            isEditable = true; isFocused = true; isPassword = password; this.text = text
            val event = AccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
            shadowOf(event).setSourceNode(this)
            client.onAccessibilityEvent(event, true)
            shadowOf(Looper.getMainLooper()).idle()
        }

    private fun windows() =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

    private fun button() = windows().filterIsInstance<ImageView>().singleOrNull()

    @Test
    fun buttonShowsForAFocusedEditableFieldButNotAPasswordField() {
        val client = connect()
        focus(client, "ami bhalo achi")
        assertNotNull(button())
        focus(client, "secret", password = true)
        assertNull(button())
    }

    @Test
    fun tapOpensThePanelWithTheFieldsTextAndBackClosesIt() {
        focus(connect(), "ami bhalo achi")
        button()!!.performClick()
        rule.onNodeWithText("ami bhalo achi").assertExists()

        val panel = windows().filterIsInstance<PanelRoot>().single()
        panel.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        panel.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        rule.waitForIdle()
        assertTrue(windows().none { it is PanelRoot })
        assertNotNull(button())
    }

    @Test
    fun theCheckPutsTheRewriteIntoTheField() {
        TestService.start()
        TestService.signIn("bubble-${UUID.randomUUID()}@example.com", plan = "Pro")
        val field = focus(connect(), "ami bhalo achi")
        button()!!.performClick()
        rule.onNodeWithContentDescription("Write with AI").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("Use").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Use").performClick()
        rule.waitForIdle()

        val set = shadowOf(field).performedActionsWithArgs.last()
        assertEquals(AccessibilityNodeInfo.ACTION_SET_TEXT, set.first)
        assertEquals("Ami bhalo achi.",
            set.second.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString())
        assertTrue(windows().none { it is PanelRoot })
    }

    @Test
    fun longPressOpensTheSheetWhoseUseItInsertsThroughTheService() {
        TestService.start()
        TestService.signIn("bubble-${UUID.randomUUID()}@example.com", plan = "Pro")
        val field = focus(connect(), "ami ashchi")
        button()!!.performLongClick()
        val sheet = shadowOf(app).nextStartedActivity
        assertEquals(AssistActivity.ACTION_BUBBLE, sheet.action)
        TestService.keep(ActivityScenario.launch<AssistActivity>(sheet))
        rule.await("Use it")
        rule.onNodeWithText("Use it").performScrollTo().performClick()
        val set = shadowOf(field).performedActionsWithArgs.last()
        assertEquals("Ami ashchi.", set.second.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString())
    }

    @Test
    fun isEnabledFollowsTheAccessibilitySetting() {
        assertFalse(BubbleService.isEnabled(app))
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "com.other/.Reader:com.sellalin.app/.BubbleService")
        assertTrue(BubbleService.isEnabled(app))
    }

    @Test
    fun connectingWhileAwaitingTheButtonReopensTheAppOnSettings() {
        Config.awaitingButton = true
        Config.token = "signed-in"
        connect()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertEquals("settings", started.getStringExtra(MainActivity.EXTRA_TAB))
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertFalse(Config.awaitingButton)
    }
}
