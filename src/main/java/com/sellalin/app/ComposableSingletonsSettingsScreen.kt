/*
 * Holds fixed composable content for sign-out, account and accessibility screens: button labels, a
 * sign-out dialog title and message, a 40 dp logo, an accessibility explanation, a privacy row and
 * a back icon. Each lambda is a val on a singleton object, so it is built once. Every caller then
 * gets the same instance on each recomposition. The receiver type decides where a lambda fits:
 * RowScope ones go in button slots, ColumnScope ones in columns, and plain ones in title, icon or
 * text slots.
 */
package com.sellalin.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsSettingsScreen {

  /**
   * Only this label takes the theme's error color, which sets sign out apart from the neutral
   * labels.
   */
  internal val signOutTextLambda: @Composable RowScope.() -> Unit = {
    Text("Sign out", color = MaterialTheme.colorScheme.error)
  }

  /**
   * This and cancelTextLambda show the same text but are separate instances, so editing one leaves
   * the other unchanged.
   */
  internal val dialogCancelTextLambda: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  internal val signOutTitleLambda: @Composable () -> Unit = {
    Text("Sign out?")
  }

  internal val signOutMessageLambda: @Composable () -> Unit = {
    Text("You'll need your email to sign in again.")
  }

  internal val continueTextLambda: @Composable RowScope.() -> Unit = {
    Text("Continue")
  }

  internal val notNowTextLambda: @Composable RowScope.() -> Unit = {
    Text("Not now")
  }

  internal val logoLambda: @Composable () -> Unit = {
    Logo(40.dp)
  }

  internal val ekushAiButtonLambda: @Composable () -> Unit = {
    Text("EkushAi button")
  }

  /**
   * This text promises exactly what is read, sent and kept when the button is tapped, so it must
   * change whenever that behavior changes.
   */
  internal val accessibilityExplanationLambda: @Composable () -> Unit = {
    Text(
      "Android will ask you to allow EkushAi to use Accessibility.\n\n" +
        "EkushAi uses it only to show its button on your keyboard. When you " +
        "tap the button, it reads the text in the box you are typing in, " +
        "sends that text to the EkushAi server so the AI can rewrite it, " +
        "and puts the new text back in the box.\n\n" +
        "It never reads password boxes, doesn't read anything else on your " +
        "screen, and doesn't save your text. You can turn the button off " +
        "anytime in Android Settings > Accessibility.",
    )
  }

  /**
   * Needs a ColumnScope receiver, so it can only be placed inside a column.
   */
  internal val privacyRowLambda: @Composable ColumnScope.() -> Unit = {
    ValueRow("Privacy", "Text isn't saved")
  }

  internal val backIconLambda: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Back")
  }

  internal val cancelTextLambda: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }
}
