/*
 * Keeps fixed icons and labels as composable lambdas held in one object, so each lambda is created
 * once and the same instance can be passed as a slot wherever the screen needs it. Lambdas typed
 * with a RowScope receiver lay out an 18 dp icon, an 8 dp gap and a label. The plain ones hold a
 * single icon or text. Icons paired with visible text get a null description, and icon-only ones
 * carry their own.
 */
package com.sellalin.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Reply
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ContentPaste
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Static composable lambdas used by the assist dialog.
 */
internal object ComposableSingletonsAssistActivityKt {
    /**
     * The null description marks the icon as decorative, so accessibility services skip it and
     * rely on nearby text. The 18 dp size matches the icons inside the labelled button lambdas.
     */
    internal val replyIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.Reply,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
    }

    /**
     * There is no text beside this icon, so "Close" is the only label a screen reader gets.
     */
    internal val closeIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Close,
            contentDescription = "Close",
        )
    }

    /**
     * This uses the same Refresh image as newReplyIconLambda, but only the description tells the
     * two apart.
     */
    internal val writeAgainIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Refresh,
            contentDescription = "Write again",
        )
    }

    /**
     * Because of the RowScope receiver, this can only be invoked inside a row-based slot such as a
     * Material3 button's content. The icon, spacer and label then sit left to right.
     */
    internal val replaceButtonLambda: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Rounded.SwapHoriz,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text("Replace")
    }

    /**
     * This one is text only, so it is the one RowScope lambda here without an icon.
     */
    internal val openToSignInTextLambda: @Composable RowScope.() -> Unit = {
        Text("Open EkushAi to sign in")
    }

    /**
     * This follows the same icon, 8 dp gap and label pattern as replaceButtonLambda, with a check
     * mark.
     */
    internal val useButtonLambda: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Check,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text("Use")
    }

    /**
     * This is the same Refresh layout as newReplyButtonLambda, and only the label differs.
     */
    internal val tryAgainButtonLambda: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Refresh,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text("Try again")
    }

    /**
     * With no receiver, this fits any slot typed () -> Unit.
     */
    internal val yourTextLambda: @Composable () -> Unit = {
        Text("Your text")
    }

    internal val typeInAnyLanguageTextLambda: @Composable () -> Unit = {
        Text("Type in Banglish or any language")
    }

    internal val newReplyButtonLambda: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Refresh,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(text = "New reply")
    }

    internal val messageYouGotTextLambda: @Composable () -> Unit = {
        Text(text = "Message you got")
    }

    internal val copyOrPasteTextLambda: @Composable () -> Unit = {
        Text(text = "Copy the message, or paste it here")
    }

    /**
     * This icon stands alone, so the "Paste" description is required for screen readers.
     */
    internal val pasteIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.ContentPaste,
            contentDescription = "Paste",
        )
    }

    /**
     * This is decorative like replyIconLambda and gets its meaning from adjacent content.
     */
    internal val editIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Edit,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
    }

    internal val newReplyIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Refresh,
            contentDescription = "New reply",
        )
    }

    /**
     * The wording says empty input is acceptable for the field this labels.
     */
    internal val anyLanguageTextLambda: @Composable () -> Unit = {
        Text(
            text = "Any language, or leave empty",
        )
    }

    internal val whatToSayTextLambda: @Composable () -> Unit = {
        Text(
            text = "What do you want to say?",
        )
    }

}
