/*
 * Holds fixed pieces of permission-screen UI as composable lambdas kept in vals of one object, so
 * callers reuse the same lambda instances rather than building new ones. The RowScope lambdas are
 * short labels. The plain lambdas are whole blocks: the numbered steps, a 40 dp logo, a label and
 * the accessibility disclosure. None of them take parameters.
 */
package com.sellalin.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared composable content used by the permission screens.
internal object ComposableSingletonsPermissionKt {

    // Numbered steps explaining how to enable the accessibility service.
    internal val stepsLambda: @Composable () -> Unit = {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Step 1 names the label that turnOnTextLambda shows, so changing either text means
            // changing both.
            Step("1", "Tap Turn on below.")
            Step("2", "Open Downloaded apps (or Installed apps), then EkushAi.")
            Step("3", "Turn it on and tap Allow. EkushAi opens again by itself.")
        }
    }

    /**
     * The RowScope receiver lets these labels go into slots that expect Row-scoped content.
     */
    internal val turnOnTextLambda: @Composable RowScope.() -> Unit = {
        Text("Turn on")
    }

    internal val skipForNowTextLambda: @Composable RowScope.() -> Unit = {
        Text("Skip for now")
    }

    internal val openAppInfoTextLambda: @Composable RowScope.() -> Unit = {
        Text("Open App info")
    }

    internal val continueTextLambda: @Composable RowScope.() -> Unit = {
        Text("Continue")
    }

    internal val notNowTextLambda: @Composable RowScope.() -> Unit = {
        Text("Not now")
    }

    /**
     * The size is fixed at 40 dp here, so callers of logoLambda can't change it.
     */
    internal val logoLambda: @Composable () -> Unit = {
        Logo(40.dp)
    }

    internal val ekushAiButtonLambda: @Composable () -> Unit = {
        Text("EkushAi button")
    }

    // Disclosure shown before Android asks for the accessibility permission.
    internal val accessibilityExplanationLambda: @Composable () -> Unit = {
        Text("Android will ask you to allow EkushAi to use Accessibility.\n\nEkushAi uses it only to show its button on your keyboard. When you tap the button, it reads the text in the box you are typing in, sends that text to the EkushAi server so the AI can rewrite it, and puts the new text back in the box.\n\nIt never reads password boxes, doesn't read anything else on your screen, and doesn't save your text. You can turn the button off anytime in Android Settings > Accessibility.")
    }
}
