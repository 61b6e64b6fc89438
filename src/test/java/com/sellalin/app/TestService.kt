package com.sellalin.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import stubs.ServiceStub

/** The service stand-in for the tests: started once, and accounts signed in through it. */
internal object TestService {
    /** Starts [ServiceStub] once and points the app at it. */
    fun start(): String = ServiceStub.start().also { System.setProperty("sellalin.url", it) }

    private val opened = mutableListOf<ActivityScenario<*>>()

    /** Keeps [scenario] for [closeAll]. */
    fun <A : android.app.Activity> keep(scenario: ActivityScenario<A>) = scenario.also { opened += it }

    /** Closes the test's activities, so none of their work runs on into the next test. */
    fun closeAll() {
        opened.forEach { it.close() }
        opened.clear()
    }

    /** Signs [email] in by its emailed code and gives the account [plan] (only tests do that). */
    fun signIn(email: String, plan: String? = null) {
        runBlocking {
            Api.startSignIn(email)
            Api.verify(email, ServiceStub.signIns.getValue(email).code)
        }
        ServiceStub.accounts.getValue(email).plan = plan
        Config.skippedButton = true
    }
}

/** Waits up to 10 s for a node with [text] (or, with [substring], one containing it). */
internal fun ComposeTestRule.await(text: String, substring: Boolean = false) = waitUntil(10_000) {
    onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
}
