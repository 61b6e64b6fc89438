/*
 * Shows a bottom sheet, with no activity animations, that rewrites or replies to text handed in by
 * the app's floating bubble, the system text-selection menu or a share. onCreate picks the text
 * and decides whether it may be written back, then composes AssistSheet, which drives a
 * WriterModel. The clip state is the message given to the sheet, and the model is started only
 * once that value is non-null. For shared or selected text the clip is the text itself, so work
 * starts at once; for the bubble it stays null until onWindowFocusChanged fills it from the
 * clipboard. Results leave through one of the callbacks: a PROCESS_TEXT result, an insert through
 * BubbleService or the clipboard, or a switch to MainActivity.
 */
package com.sellalin.app

import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Input
import androidx.compose.material.icons.automirrored.rounded.Reply
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.ContentPaste
import androidx.compose.material.icons.rounded.EditNote
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch

/**
 * No-animation entry point for text coming from:
 *  - our own bubble service  ([ACTION_BUBBLE], used by [BubbleService])
 *  - the OS PROCESS_TEXT action
 *  - shared text ([Intent.EXTRA_TEXT])
 *
 * It hands the text to [AssistSheet].
 */
class AssistActivity : ComponentActivity() {

    /** Clipboard text for the sheet; read from the clipboard on focus
     *  while it is still unset. */
    private val clip = mutableStateOf<String?>(null)

    /**
     * The intent action alone decides where the text comes from, whether it can be replaced and
     * whether the clipboard is read later.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        val bubble = intent.action == ACTION_BUBBLE
        val processText = intent.action == Intent.ACTION_PROCESS_TEXT

        // A missing extra gives an empty string, never null. The bubble supplies the current field
        // content, PROCESS_TEXT supplies the selection, and any other action, such as a share,
        // supplies EXTRA_TEXT.
        val text = when {
            bubble -> intent.getStringExtra(EXTRA_FIELD_TEXT).orEmpty()
            processText -> intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT)?.toString().orEmpty()
            else -> intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString().orEmpty()
        }
        // Worked cases: the bubble gives false; PROCESS_TEXT gives the caller's READONLY flag,
        // which defaults to false; any other action gives true. Combined with !bubble below,
        // Replace is offered only for a PROCESS_TEXT selection that is not read-only.
        val readOnly = !bubble && (!processText ||
            intent.getBooleanExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, false))
        // Bubble text comes from the field, so the clipboard is read on focus.
        // From other apps, the passed text fills the clip instead.
        if (!bubble) clip.value = text

        setContent {
            BanglaTheme {
                // clip.value is read during composition, so when onWindowFocusChanged sets it the
                // sheet recomposes and its LaunchedEffect runs with the new message. onReplace
                // returns the new text to the caller as the PROCESS_TEXT result before finishing.
                // onInsert falls back to copying when BubbleService.instance is null.
                AssistSheet(
                    text = text,
                    message = clip.value,
                    bubble,
                    canReplace = !readOnly && !bubble,
                    onReplace = { out ->
                        setResult(RESULT_OK, Intent().putExtra(Intent.EXTRA_PROCESS_TEXT, out))
                        finish()
                    },
                    onInsert = { out ->
                        val svc = BubbleService.instance
                        if (svc != null) svc.insert(out) else copyText(this, out)
                        finish()
                    },
                    onOpenApp = {
                        startActivity(
                            Intent(this, MainActivity::class.java)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                        finish()
                    },
                    onClose = { finish() },
                )
            }
        }
    }

    /** Read the clipboard once the sheet has focus, if the clip is still unset. */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Runs on every focus gain, but only the first one does any work. After it, clip is
        // non-null, even if empty, so the clipboard is not read again. Shared or selected text
        // sets clip in onCreate, so it never triggers a read.
        if (hasFocus && clip.value == null) {
            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val cd = cm.primaryClip
            // A clip labelled "EkushAi" counts as no clipboard text; otherwise the first item,
            // coerced to text, is the candidate.
            val latest = if (cd?.description?.label == "EkushAi") null
            else if (cd?.itemCount ?: 0 > 0) cd?.getItemAt(0)?.coerceToText(this)?.toString() else null
            // Example: a clipboard of "  Hello " and a field of "Hello" give an empty clip. The
            // result is never null, so the sheet starts the model even when the clipboard holds
            // nothing.
            val field = intent.getStringExtra(EXTRA_FIELD_TEXT).orEmpty()
            // Don't show a clipboard banner that's just the field text again.
            clip.value = latest.orEmpty().trim().takeIf { it != field.trim() }.orEmpty()
        }
    }

    /** No activity open/close animation — the sheet just appears. */
    override fun finish() {
        super.finish()
        // super.finish runs first, and the zero transition then removes the exit animation.
        @Suppress("DEPRECATION")
        overridePendingTransition(0, 0)
    }

    companion object {
        /**
         * onCreate compares the intent action with this to treat the launch as coming from the
         * bubble.
         */
        const val ACTION_BUBBLE = "com.sellalin.app.BUBBLE"
        /**
         * String extra holding the bubble's field text. It is read in onCreate and again when the
         * clipboard is compared with the field.
         */
        const val EXTRA_FIELD_TEXT = "field_text"
    }
}

/**
 * Builds the whole sheet: a header, then either a signed-out note, an empty-selection note, or the
 * mode switch with the rewrite or reply body and the usage line. All text state lives in
 * WriterModel; this function only starts the model and routes the callbacks.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AssistSheet(
    text: String,
    message: String?,
    bubble: Boolean,
    canReplace: Boolean,
    onReplace: (String) -> Unit,
    onInsert: (String) -> Unit,
    onOpenApp: () -> Unit,
    onClose: () -> Unit,
) {
    // viewModel() returns the instance held by the hosting activity's ViewModelStore. The same
    // WriterModel therefore survives recomposition and configuration changes and is shared by all
    // the bodies below.
    val model: WriterModel = viewModel()
    // Skipping the partial state makes the sheet open straight to full height and hide fully when
    // dismissed.
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    // Re-evaluated on each recomposition, so when the model marks itself signed out, SignedOutNote
    // replaces the body without restarting the activity.
    val ready = Config.isSignedIn() && !model.signedOut

    // Starts the model when the message changes and there is something to work on.
    LaunchedEffect(message) {
        // message is null until the clip is resolved, so nothing runs before the clipboard has
        // been checked. Outside the bubble, blank text is skipped: a share holding only spaces
        // never calls start, and the sheet shows "No text was selected." instead.
        if (Config.isSignedIn() && message != null && (bubble || text.isNotBlank())) {
            // The second argument is true for the bubble and for an editable PROCESS_TEXT
            // selection, and false for shares and read-only selections.
            model.start(text, canReplace || bubble, message)
        }
    }

    // Dismissing by swipe or by tapping outside calls onClose directly, which finishes the
    // activity.
    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = sheet,
        containerColor = MaterialTheme.colorScheme.surface,
    ) {
        fun close() {
            // Hides the sheet with its animation, then calls onClose.
            assistSheetClose(scope, sheet, onClose)
        }

        // imePadding keeps the fields above the keyboard, and verticalScroll lets the content
        // scroll when that padding leaves too little room.
        Column(
            Modifier
                .fillMaxWidth()
                .imePadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, top = 0.dp, end = 20.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Logo(28.dp)
                Spacer(Modifier.width(10.dp))
                Text(
                    "EkushAi",
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                // Uses the animated close rather than finishing at once.
                IconButton(onClick = { close() }) {
                    Icon(Icons.Rounded.Close, null)
                }
            }

            // Order matters: sign-in state is checked first, then empty selected text. The bubble
            // never reaches the empty case because its text is typed in the sheet.
            if (!ready) {
                SignedOutNote(model.error, onOpenApp)
            } else if (!bubble && text.isBlank()) {
                Text("No text was selected.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                ModeSwitch(model, bubble)
                // Reply selects ReplyBody, and every other mode falls to RewriteBody.
                when (model.mode) {
                    // ::close passes the local function as the () -> Unit callback that runs after
                    // copying.
                    WriterModel.Mode.Reply -> ReplyBody(model, bubble, onInsert, ::close)
                    else -> RewriteBody(model, bubble, canReplace, onReplace, onInsert, ::close)
                }
                // Shown under either body; it draws nothing until the model has usage info.
                UsageLine(model.usage)
            }
        }
    }
}

@Composable
private fun SignedOutNote(error: String?, onOpenApp: () -> Unit) {
    // When the model has an error message, it replaces the default sign-in prompt.
    Text(
        error ?: "Sign in to EkushAi first. It takes one email, no password.",
        style = MaterialTheme.typography.bodyLarge,
    )
    // Calls onOpenApp, which opens MainActivity in a new task and finishes this activity.
    Button(onClick = onOpenApp, modifier = Modifier.fillMaxWidth().height(52.dp)) {
        Text("Send the sign-in link")
    }
}

/** Switches between rewriting and replying; the labels depend on the bubble. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ModeSwitch(model: WriterModel, bubble: Boolean) {
    // Exactly one segment is selected: Rewrite is selected whenever the mode is anything but
    // Reply.
    val reply = model.mode == WriterModel.Mode.Reply
    SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
        // itemShape(index, count) rounds the outer corners of a two-item row; the mode change
        // itself is left to switchMode.
        SegmentedButton(
            selected = !reply,
            onClick = { model.switchMode(WriterModel.Mode.Rewrite) },
            shape = SegmentedButtonDefaults.itemShape(0, 2),
            icon = { SegmentedButtonDefaults.Icon(!reply) { Icon(Icons.Rounded.EditNote, null, Modifier.size(16.dp)) } },
        ) { Text(if (bubble) "Write" else "Rewrite my text") }
        SegmentedButton(
            selected = reply,
            onClick = { model.switchMode(WriterModel.Mode.Reply) },
            shape = SegmentedButtonDefaults.itemShape(1, 2),
            icon = { SegmentedButtonDefaults.Icon(reply) { Icon(Icons.AutoMirrored.Rounded.Reply, null, Modifier.size(16.dp)) } },
        ) { Text(if (bubble) "Reply" else "Reply to it") }
    }
}

/** Long source text collapses to three lines. Tap to read it all. */
@Composable
private fun Quote(label: String, text: String) {
    // Held per Quote call site, so each quote expands on its own. Switching modes removes the
    // quote, which resets it to collapsed.
    var expanded by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.Top) {
        Label(label)
        Spacer(Modifier.height(6.dp))
        Surface(
            onClick = { expanded = !expanded },
            shape = RoundedCornerShape(14.dp),
            color = MaterialTheme.colorScheme.surfaceVariant,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(
                text,
                Modifier.padding(12.dp),
                style = MaterialTheme.typography.bodyMedium,
                maxLines = if (expanded) Int.MAX_VALUE else 3,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
private fun RewriteBody(
    model: WriterModel,
    bubble: Boolean,
    canReplace: Boolean,
    onReplace: (String) -> Unit,
    onInsert: (String) -> Unit,
    close: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Set on the first copy and never cleared here; the sheet closes shortly afterwards, so the
    // Copied label is the last state shown.
    var copied by remember { mutableStateOf(false) }

    // In the bubble the text is typed; otherwise the selected text is shown.
    if (bubble) {
        // Edits go through editOwn rather than assigning input directly.
        OutlinedTextField(
            value = model.input,
            onValueChange = { model.editOwn(it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Your text") },
            placeholder = { Text("Type something to rewrite") },
            maxLines = 6,
            minLines = 2,
        )
    } else {
        // Outside the bubble the text cannot be edited and is shown from model.source.
        Quote("Your text", model.source)
    }

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        ToneRow(model)
    }

    // This parses as bubble && (result empty || busy). Outside the bubble no button appears, so
    // rewriting there depends on model.start. In the bubble the button stays visible but disabled
    // while busy.
    if (bubble && model.result.isEmpty() || (bubble && model.busy)) {
        Button(
            onClick = { model.generate() },
            enabled = !model.busy && model.canGenerate,
            modifier = Modifier.fillMaxWidth().height(52.dp),
        ) {
            Icon(Icons.Rounded.AutoAwesome, null, Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            // The label names the model's current language.
            Text("Rewrite in ${model.language.label}")
        }
    }

    ResultBox(model)

    // The action row needs a finished result. With no result but an error, only Try again is
    // offered.
    if (model.result.isNotEmpty() && !model.busy) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            if (bubble) {
                // Use it passes the result to onInsert, which inserts through BubbleService or
                // copies when no service instance exists.
                UseButton(Modifier.weight(1f).height(48.dp)) { onInsert(model.result) }
            } else if (canReplace) {
                // Replace appears only for an editable PROCESS_TEXT selection and returns the
                // result to the calling app.
                Button(onClick = { onReplace(model.result) }, modifier = Modifier.weight(1f).height(48.dp)) {
                    Text("Replace")
                }
            }
            // Copy becomes the filled button only when neither Use it nor Replace is shown, as for
            // a shared text.
            CopyButton(copied, primary = !bubble && !canReplace, modifier = Modifier.weight(1f).height(48.dp)) {
                copyText(context, model.result)
                copied = true
                // Waits 450 ms before the animated close so the Copied label can be seen.
                scope.launch { assistRewriteBodyClose(close) }
            }
            if (bubble) {
                // Runs generate again on the current input.
                IconButton(onClick = { model.generate() }) { Icon(Icons.Rounded.Refresh, "Make another") }
            }
        }
    } else if (model.error != null) {
        // Runs generate again after a failure.
        OutlinedButton(onClick = { model.generate() }, modifier = Modifier.fillMaxWidth()) {
            Text("Try again")
        }
    }
}

@Composable
private fun ReplyBody(
    model: WriterModel,
    bubble: Boolean,
    onInsert: (String) -> Unit,
    close: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The same one-way flag as in RewriteBody.
    var copied by remember { mutableStateOf(false) }

    // In the bubble the message is typed or pasted; otherwise it is shown as a quote.
    if (bubble) {
        // Here model.source holds the message and is edited through editMessage; the paste icon
        // replaces it with the result of pasteText.
        OutlinedTextField(
            value = model.source,
            onValueChange = { model.editMessage(it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Message") },
            placeholder = { Text("Paste the message to reply to") },
            trailingIcon = {
                IconButton(onClick = { model.editMessage(pasteText(context)) }) {
                    Icon(Icons.Rounded.ContentPaste, "Paste")
                }
            },
            maxLines = 5,
            minLines = 2,
        )
    } else {
        Quote("Message", model.source)
    }

    // The meaning block appears once the model has a meaning, is fetching one, or failed to get
    // one; otherwise it takes no space.
    if (model.meaning.isNotEmpty() || model.meaningBusy || model.meaningError != null) {
        Column(verticalArrangement = Arrangement.Top) {
            Label("Meaning")
            Spacer(Modifier.height(4.dp))
            // An error wins over everything else. An empty meaning with no error is treated as
            // still loading, so the spinner shows.
            when {
                // The elvis only gives Text a non-null String, since this branch is reached only
                // when the error is set.
                model.meaningError != null -> Text(
                    model.meaningError ?: "",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
                model.meaning.isEmpty() -> Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "Reading the message…",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                else -> Text(
                    model.meaning,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
    }

    // Typing here writes straight into model.input, while the other fields go through an edit
    // method.
    OutlinedTextField(
        value = model.input,
        onValueChange = { model.input = it },
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
        label = { Text("Your reply") },
        placeholder = { Text("What do you want to say?") },
        maxLines = 5,
        minLines = 1,
    )

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        ToneRow(model)
    }

    // Unlike in RewriteBody, this button shows outside the bubble too. It hides once a result
    // exists and reappears while regenerating.
    if (model.result.isEmpty() || model.busy) {
        Button(
            onClick = { model.generate() },
            enabled = !model.busy && model.canGenerate,
            modifier = Modifier.fillMaxWidth().height(52.dp),
        ) {
            Icon(Icons.Rounded.AutoAwesome, null, Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            // Only the label changes with the prompt; both cases call the same generate.
            Text(if (model.input.isBlank()) "Suggest a reply" else "Write my reply")
        }
    }

    // Passes its own busy text, while the rewrite body uses the default of ResultBox.
    ResultBox(model, "Writing your reply…")

    if (model.result.isNotEmpty() && !model.busy) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            if (bubble) {
                UseButton(Modifier.weight(1f).height(48.dp)) { onInsert(model.result) }
            }
            // Copy is the primary button outside the bubble, where there is no Use it button.
            CopyButton(copied, primary = !bubble, modifier = Modifier.weight(1f).height(48.dp)) {
                copyText(context, model.result)
                copied = true
                scope.launch { assistReplyBodyClose(close) }
            }
            // The bubble gets a compact icon; elsewhere a third button shares the row's width.
            if (bubble) {
                IconButton(onClick = { model.generate() }) { Icon(Icons.Rounded.Refresh, "Make another") }
            } else {
                FilledTonalButton(onClick = { model.generate() }, modifier = Modifier.weight(1f).height(48.dp)) {
                    Text("Make another")
                }
            }
        }
    }
}

@Composable
private fun UseButton(modifier: Modifier, onClick: () -> Unit) {
    Button(onClick = onClick, modifier = modifier) {
        Icon(Icons.AutoMirrored.Rounded.Input, null, Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text("Use it")
    }
}

@Composable
private fun CopyButton(copied: Boolean, primary: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // Built once so both button styles show the same icon and label, which switch to a check and
    // "Copied" after a copy.
    val content: @Composable () -> Unit = {
        Icon(if (copied) Icons.Rounded.Check else Icons.Rounded.ContentCopy, null, Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(if (copied) "Copied" else "Copy")
    }
    // primary picks the filled style; otherwise the outlined style is used.
    if (primary) {
        Button(onClick = onClick, modifier = modifier) { content() }
    } else {
        OutlinedButton(onClick = onClick, modifier = modifier) { content() }
    }
}

@Composable
private fun UsageLine(info: Api.Info?) {
    // Nothing is drawn until usage has been loaded.
    if (info == null) return
    // toInt truncates toward zero: a fraction of 0.456 shows as 45%, and 0.999 as 99%.
    val five = (info.fiveHour.fraction * 100).toInt()
    val week = (info.week.fraction * 100).toInt()
    Text(
        "${info.planName.ifEmpty { "Plan" }} · 5-hour $five% used · Weekly $week% used",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
