package com.sellalin.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

/** Hosts [Root] in [BanglaTheme]; can be asked to open a tab via [EXTRA_TAB]. */
class MainActivity : ComponentActivity() {
    /**
     * A request to open a specific tab, set from the launching intent's [EXTRA_TAB]
     * and handed to [Root].
     */
    private val tabRequest: MutableIntState = mutableIntStateOf(-1)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Read before setContent so the first composition already sees the request.
        readTab(intent)
        setContent {
            BanglaTheme {
                Root(tabRequest)
            }
        }
    }

    /**
     * Lets a later intent to the running activity switch tabs too.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        readTab(intent)
    }

    private fun readTab(intent: Intent?) {
        // Only "settings" maps to tab 1; other values leave any earlier request untouched.
        if (intent?.getStringExtra(EXTRA_TAB) == "settings") tabRequest.intValue = 1
    }

    companion object {
        /** Extra-key whose value ("settings" tab) tells [MainActivity] which tab to open. */
        const val EXTRA_TAB = "tab"
    }
}
