/*
 * Holds fixed composable lambdas for labels, placeholders, icons and button contents, kept as
 * top-level values so callers can pass the same instances into composable slot parameters. Most
 * take no receiver, while those typed with a RowScope receiver fit row-based slots such as a
 * material3 Button's content. The last value differs from the rest: during composition it reads a
 * flag through the current Context and picks which first instruction step to show.
 */
package com.sellalin.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Reply
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.ContentPaste
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal val websiteAddressLabel: @Composable () -> Unit = { Text("EkushAi website address") }
internal val websiteUrlText: @Composable () -> Unit = { Text("https://app.example") }
internal val emailLabel: @Composable () -> Unit = { Text("Email") }
internal val emailPlaceholder: @Composable () -> Unit = { Text("you@company.com") }
/**
 * The RowScope receiver matches the content slot type of material3 Button, so this can be passed
 * there directly, which a plain no-receiver lambda could not.
 */
internal val signInButtonText: @Composable RowScope.() -> Unit = { Text("Sign in") }
internal val useDifferentEmailButtonText: @Composable RowScope.() -> Unit = { Text("Use a different email") }
internal val editIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Edit, null) }
internal val writeLabel: @Composable () -> Unit = { Text("Write") }
internal val settingsIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Settings, null) }
internal val settingsLabel: @Composable () -> Unit = { Text("Settings") }
/**
 * 18.dp shrinks the icon from Icon's default 24.dp so it sits in line with the text beside it.
 */
internal val smallEditIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Edit, null, Modifier.size(18.dp)) }
internal val writeButtonLabel: @Composable () -> Unit = { Text("Write") }
internal val replyIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Rounded.Reply, null, Modifier.size(18.dp)) }
internal val replyLabel: @Composable () -> Unit = { Text("Reply") }
internal val messageYouGotText: @Composable () -> Unit = { Text("Message you got") }
internal val pasteInstructionText: @Composable () -> Unit = {
    Text("Paste the message you want to reply to")
}
/**
 * Unlike the other icons here, this one has a content description, so accessibility services
 * announce it as Paste, whereas the null ones are treated as decorative.
 */
internal val pasteIcon: @Composable () -> Unit = { Icon(Icons.Rounded.ContentPaste, "Paste") }
/**
 * In the row, the icon, an 8.dp gap and the label line up side by side, so the icon sits just
 * before the word.
 */
internal val copyButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Rounded.ContentCopy, null, Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text("Copy")
}
internal val shareButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Rounded.Share, null, Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text("Share")
}
/**
 * The flag is read through LocalContext, so this lambda must run inside a composition that
 * provides a Context.
 */
internal val useItInAnyAppSection: @Composable () -> Unit = {
    Text("Use it in any app", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(12.dp))
    // The first step differs depending on whether the on-screen button is enabled
    val bubbleMode = BubbleService.isEnabled(LocalContext.current)
    if (bubbleMode) {
        // Only the step 1 text differs between the two branches, and step 2 is the same string in
        // both.
        Step(
            "1",
            "Type in Banglish (or any language) in WhatsApp, Gmail or any app, then tap the EkushAi button on top of your keyboard.",
        )
        Step(
            "2",
            "Tap send to see it in your language, then \u2713 to put it in the text box. Pick the output language and tone in Settings.",
        )
    } else {
        Step(
            "1",
            "Type in Banglish (or any language) in WhatsApp, Gmail or any app, select what you typed and pick EkushAi in the menu (under \u22ee if you don't see it).",
        )
        Step(
            "2",
            "Tap send to see it in your language, then \u2713 to put it in the text box. Pick the output language and tone in Settings.",
        )
    }
    Step(
        "3",
        "To reply to a message, select it and pick EkushAi in the menu, or Share it to EkushAi.",
    )
}
