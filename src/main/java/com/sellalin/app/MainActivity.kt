/*
 * Runs the app's only activity: a Compose flow that chooses between bubble permission setup, email
 * sign-in and the writing home screen. Root reads the signed-in state and whether BubbleService is
 * enabled, re-reads both on every resume, and picks one of three screens in a fixed order. SignIn
 * either waits in the background on a key from Api.startSignIn or verifies a typed code, and both
 * paths end by calling onDone. Home holds one WriterModel shared by the Write and Settings tabs. A
 * tab request travels from the launching intent through the shared MutableIntState into Home,
 * which consumes it by setting it back to -1.
 */
package com.sellalin.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.ContentPaste
import androidx.compose.material.icons.rounded.EditNote
import androidx.compose.material.icons.rounded.MarkEmailRead
import androidx.compose.material.icons.rounded.Reply
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException

/** Hosts [Root] in [BanglaTheme]; can be asked to open a tab via [EXTRA_TAB]. */
class MainActivity : ComponentActivity() {
    /**
     * A request to open a specific tab, set from the launching intent's [EXTRA_TAB]
     * and handed to [Root].
     */
    private val tabRequest: MutableIntState = mutableIntStateOf(-1)

    /**
     * readTab runs before setContent, so a launch intent that asks for settings is already in
     * tabRequest when Home first composes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        readTab(intent)
        setContent {
            BanglaTheme {
                Root(tabRequest)
            }
        }
    }

    /**
     * When an intent reaches the running activity, only tabRequest changes; Home's effect is keyed
     * on that value and switches the tab.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        readTab(intent)
    }

    /**
     * Only the value "settings" maps to tab 1. Any other or missing extra leaves the current
     * request untouched, so no other tab can be requested this way.
     */
    private fun readTab(intent: Intent?) {
        if (intent?.getStringExtra(EXTRA_TAB) == "settings") tabRequest.intValue = 1
    }

    companion object {
        /** Extra-key whose value ("settings" tab) tells [MainActivity] which tab to open. */
        const val EXTRA_TAB = "tab"
    }
}

@Composable
fun Root(tabRequest: MutableIntState) {
    val context = LocalContext.current

    // The starting values come from Config and BubbleService, which Compose cannot observe, so the
    // resume effect below re-reads them.
    var signedIn by remember { mutableStateOf(Config.isSignedIn()) }
    var bubbleOn by remember { mutableStateOf(BubbleService.isEnabled(context)) }
    // Read once and then changed only by PermissionScreen's callback; unlike the other two flags,
    // it is not re-read on resume.
    var skippedPermission by remember { mutableStateOf(Config.skippedButton) }
    // Re-read on every resume, so changes made elsewhere show up here.
    LifecycleResumeEffect(Unit) {
        signedIn = Config.isSignedIn()
        bubbleOn = BubbleService.isEnabled(context)
        onPauseOrDispose { }
    }

    // Permission setup comes first unless it was skipped, then sign-in, then the writer.
    when {
        // The permission screen shows only while the bubble is off and setup has not been skipped.
        // The skip is stored in Config, so later launches go straight past it even with the bubble
        // still off.
        !bubbleOn && !skippedPermission -> PermissionScreen(onDone = {
            Config.skippedButton = true
            skippedPermission = true
        })
        // Reached once permission is either on or skipped; a successful sign-in flips the local
        // flag without waiting for the next resume.
        !signedIn -> SignIn(onDone = { signedIn = true })
        else -> Home(tabRequest, onSignedOut = { signedIn = false })
    }
}

/**
 * Button setup: the steps, then "Turn on" (after the disclosure, opens Android's accessibility
 * settings), "Skip for now" and "Open App info". Root moves on once the button is on.
 */
@Composable
private fun PermissionScreen(onDone: () -> Unit) {
    val context = LocalContext.current
    val texts = ComposableSingletonsPermissionKt
    // Turn on does not leave the app directly: it opens a disclosure dialog first, and only that
    // dialog's confirm button goes to system settings.
    var disclosure by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Logo(72.dp)
        Text("Turn on the EkushAi button", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
        Card(modifier = Modifier.fillMaxWidth()) { texts.stepsLambda() }
        Button(onClick = { disclosure = true }, modifier = Modifier.fillMaxWidth().height(52.dp), content = texts.turnOnTextLambda)
        OutlinedButton(onClick = onDone, modifier = Modifier.fillMaxWidth(), content = texts.skipForNowTextLambda)
        // Opens this app's page in system settings, addressed by a package URI built from its own
        // package name.
        TextButton(
            onClick = {
                context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null)))
            },
            content = texts.openAppInfoTextLambda
        )
    }

    if (disclosure) {
        // Confirming stores awaitingButton in Config before launching accessibility settings, so
        // the flag is already saved when the user leaves the app. Dismissing, or tapping outside
        // the dialog, only hides it.
        AlertDialog(
            onDismissRequest = { disclosure = false },
            confirmButton = {
                TextButton(onClick = {
                    disclosure = false
                    Config.awaitingButton = true
                    context.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
                }, content = texts.continueTextLambda)
            },
            dismissButton = { TextButton(onClick = { disclosure = false }, content = texts.notNowTextLambda) },
            icon = texts.logoLambda,
            title = texts.ekushAiButtonLambda,
            text = texts.accessibilityExplanationLambda,
        )
    }
}

/**
 * A two-stage form. While pendingEmail is null it asks for the email (and the server address when
 * there is no bundled URL); once startSignIn succeeds it switches to the check-email stage with a
 * code box. pendingEmail is the switch between the stages, and a non-null waitKey starts a
 * background wait for the emailed link.
 */
@Composable
private fun SignIn(onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Saveable, so these survive the activity being recreated.
    var address by rememberSaveable { mutableStateOf(Config.accountURL) }
    var accountEmail by rememberSaveable { mutableStateOf(Config.email) }
    // Holds the second value returned by startSignIn. While it is non-null it keys the link wait
    // below, so a new key cancels the old wait and starts a new one.
    var waitKey by rememberSaveable { mutableStateOf<String?>(null) }
    var pendingEmail by rememberSaveable { mutableStateOf<String?>(null) }
    var serverMessage by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    // busy and message use plain remember, so after recreation the form returns to idle with no
    // error shown, while the saveable fields keep their values.
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    val focus = remember { FocusRequester() }

    // Focuses the code box the moment it appears.
    LaunchedEffect(pendingEmail) {
        if (pendingEmail != null) {
            // runCatching absorbs the exception requestFocus throws when the requester is not yet
            // attached to the code field.
            runCatching { focus.requestFocus() }
        }
    }

    // Waits until the emailed link has been opened and confirmed, then
    // finishes sign-in by itself.
    waitKey?.let { key ->
        LaunchedEffect(key) {
            // Cancellation is rethrown so that leaving the screen or changing the key ends the
            // wait normally, while an ApiError is shown as the message. onDone runs only if Config
            // now holds a token; waitForLink returning is not enough on its own to count as signed
            // in.
            try {
                Api.waitForLink(key)
                if (Config.isSignedIn()) onDone()
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiError) {
                message = e.message
            }
        }
    }

    // The only check on the email is that it contains "@": "a@b" passes, while "ab" sets the error
    // and returns before any network call.
    fun send() {
        val email = accountEmail.trim()
        if (!email.contains("@")) { message = "Enter your email address."; return }
        
        // The typed address is stored only when there is no bundled URL; accountURL's setter trims
        // it and drops trailing slashes, and this happens before the request is launched.
        if (!Config.hasBundledURL) {
            Config.accountURL = address
        }
        
        busy = true
        message = null
        // Config.email, the stage switch and the wait key are set only after startSignIn returns.
        // On an ApiError the form stays on the first stage with the error shown, and busy is
        // cleared either way.
        scope.launch {
            try {
                val resp = Api.startSignIn(email)
                Config.email = email
                serverMessage = resp.first
                pendingEmail = email
                waitKey = resp.second
                // A fresh code needs an empty box, not whatever was
                // left over from a previous (expired or wrong) attempt.
                code = ""
            } catch (e: ApiError) {
                message = e.message
            } finally {
                busy = false
            }
        }
    }

    // Does nothing unless the check-email stage is showing. The code is trimmed before it is sent;
    // on success onDone moves Root on to Home, and on an ApiError the message appears and the user
    // can try again.
    fun verify() {
        val email = pendingEmail ?: return
        busy = true
        message = null
        scope.launch {
            try {
                Api.verify(email, code.trim())
                onDone()
            } catch (e: ApiError) {
                message = e.message
            } finally {
                busy = false
            }
        }
    }

    // Scrollable and padded for the keyboard, so the code box stays reachable.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .imePadding()
            .verticalScroll(rememberScrollState()),
        contentAlignment = Alignment.TopCenter
    ) {
        // The form is capped at 480dp wide and centred by the outer Box, so it stays narrow on
        // large screens.
        Column(
            modifier = Modifier
                .widthIn(max = 480.dp)
                .padding(horizontal = 24.dp, vertical = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(24.dp))
            Logo(84.dp)
            Spacer(Modifier.height(20.dp))

            // Copied into a local val because the delegated state property cannot be smart-cast,
            // which lets the else branch use it as a non-null String.
            val pending = pendingEmail
            if (pending == null) {
                Text("Welcome to EkushAi", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(8.dp))
                Text(
                    "Write in Banglish, send it in any language. Sign in with your email, no password needed.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(28.dp))
                // The server field appears only without a bundled URL, which matches the check in
                // send.
                if (!Config.hasBundledURL) {
                    OutlinedTextField(
                        value = address,
                        onValueChange = { address = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Account server address") },
                        placeholder = { Text("https://...execute-api....amazonaws.com/prod") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Next),
                        singleLine = true
                    )
                    Spacer(Modifier.height(12.dp))
                }
                OutlinedTextField(
                    value = accountEmail,
                    onValueChange = { accountEmail = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Email") },
                    placeholder = { Text("you@example.com") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Go),
                    keyboardActions = KeyboardActions(onGo = { send() }),
                    singleLine = true
                )
                Spacer(Modifier.height(16.dp))
                // Disabled and showing a spinner while a request runs, so a second tap cannot
                // start a second request.
                Button(
                    onClick = ::send,
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    enabled = !busy
                ) {
                    if (busy) {
                        CircularProgressIndicator(
                            Modifier.size(20.dp),
                            color = MaterialTheme.colorScheme.onPrimary,
                            strokeWidth = 2.dp
                        )
                    } else {
                        Text("Email me a sign-in link")
                    }
                }
                Spacer(Modifier.height(12.dp))
                Text(
                    "New here? The same step makes your account.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            } else {
                Icon(Icons.Rounded.MarkEmailRead, contentDescription = null, modifier = Modifier.size(36.dp), tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.height(12.dp))
                Text("Check your email", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(8.dp))
                Text(
                    "We sent a link to $pending. Open it on this phone or any computer and confirm, and this app signs in by itself.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center
                )
                // The waiting row appears only when startSignIn returned a key to wait on.
                if (waitKey != null) {
                    Spacer(Modifier.height(20.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(10.dp))
                        Text("Waiting for you to tap the link…", style = MaterialTheme.typography.bodyMedium)
                    }
                }

                Spacer(Modifier.height(28.dp))
                HorizontalDivider()
                Spacer(Modifier.height(20.dp))
                Text("Or enter the 6-digit code from the email", style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(10.dp))
                // The keyboard's done action verifies only when no request is running, the same
                // guard the Sign in button uses.
                OtpField(value = code, onValueChange = { code = it }, onDone = { if (!busy) verify() }, focusRequester = focus)
                Spacer(Modifier.height(12.dp))
                // Enabled only when the code is exactly 6 characters long and no request is
                // running; "12345", for example, keeps it disabled.
                Button(
                    onClick = ::verify,
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    enabled = !busy && code.length == 6
                ) { Text("Sign in") }
                Spacer(Modifier.height(8.dp))
                // Clearing waitKey removes the LaunchedEffect, which cancels the running link
                // wait. The email field and code keep their values.
                TextButton(onClick = { pendingEmail = null; waitKey = null; message = null }) {
                    Text("Use a different email")
                }
            }

            // Errors from the email check, startSignIn, verify and the link wait all appear here,
            // below whichever stage is showing.
            message?.let {
                Spacer(Modifier.height(12.dp))
                Text(it, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
            }
        }
    }
}

/**
 * tab is saveable, so the selected tab survives recreation. viewModel() returns the model held by
 * the current ViewModelStoreOwner, so both tabs work with the same instance.
 */
@Composable
private fun Home(tabRequest: MutableIntState, onSignedOut: () -> Unit) {
    var tab by rememberSaveable { mutableIntStateOf(0) }
    val model: WriterModel = viewModel()

    // Applies a tab requested from outside this screen once, then clears the request.
    LaunchedEffect(tabRequest.intValue) {
        if (tabRequest.intValue >= 0) {
            tab = tabRequest.intValue
            tabRequest.intValue = -1
            model.refreshUsage()
        }
    }

    // Settings can sign out in place; leave Home when that happens.
    LaunchedEffect(model.signedOut) {
        if (model.signedOut) onSignedOut()
    }

    // Two bottom-nav tabs: the writing pad and settings.
    Scaffold(
        bottomBar = {
            NavigationBar {
                NavigationBarItem(
                    selected = tab == 0,
                    onClick = { tab = 0 },
                    icon = { Icon(Icons.Rounded.AutoAwesome, contentDescription = null) },
                    label = { Text("Write") }
                )
                NavigationBarItem(
                    selected = tab == 1,
                    onClick = { tab = 1; model.refreshUsage() },
                    icon = { Icon(Icons.Rounded.Settings, contentDescription = null) },
                    label = { Text("Settings") }
                )
            }
        }
    ) { padding ->
        when (tab) {
            // Any value other than 0 shows Settings, which also receives onSignedOut directly.
            0 -> WritePad(model, padding)
            else -> SettingsScreen(model, padding, onSignedOut)
        }
    }
}

/**
 * Fields write straight into WriterModel's mutable properties, and the model decides what generate
 * does with them; apart from the scroll position, this screen keeps no state of its own.
 */
@Composable
private fun WritePad(model: WriterModel, values: PaddingValues) {
    val context = LocalContext.current
    // Derived again on every composition, so a mode change in the model switches the labels and
    // fields below right away.
    val isReply = model.mode == WriterModel.Mode.Reply

    // consumeWindowInsets marks the Scaffold padding as already applied, so imePadding adds only
    // the part of the keyboard not already covered; scrolling keeps the fields reachable while the
    // keyboard is open.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(values)
            .consumeWindowInsets(values)
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Logo(36.dp)
            Spacer(Modifier.width(12.dp))
            Column {
                Text("EkushAi", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                Text("Write in Banglish, send in any language", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }

        SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
            // Both segments change mode through setPadMode rather than by assigning mode directly.
            SegmentedButton(
                selected = !isReply,
                onClick = { model.setPadMode(WriterModel.Mode.Rewrite) },
                shape = SegmentedButtonDefaults.itemShape(0, 2),
                icon = { SegmentedButtonDefaults.Icon(active = !isReply, inactiveContent = { Icon(Icons.Rounded.EditNote, null) }) },
                label = { Text("Rewrite") }
            )
            SegmentedButton(
                selected = isReply,
                onClick = { model.setPadMode(WriterModel.Mode.Reply) },
                shape = SegmentedButtonDefaults.itemShape(1, 2),
                icon = { SegmentedButtonDefaults.Icon(active = isReply, inactiveContent = { Icon(Icons.Rounded.Reply, null) }) },
                label = { Text("Reply") }
            )
        }

        // Only Reply mode asks for the message being replied to.
        if (isReply) {
            // The paste button replaces the current source with whatever pasteText returns; it
            // does not append to it.
            OutlinedTextField(
                value = model.source,
                onValueChange = { model.source = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Who to reply to, and what was said") },
                placeholder = { Text("e.g. tomorrow er meeting ta cancel kore dao") },
                trailingIcon = {
                    IconButton(onClick = { model.source = pasteText(context) }) {
                        Icon(Icons.Rounded.ContentPaste, contentDescription = "Paste")
                    }
                },
                maxLines = 8,
                minLines = 3
            )
        }

        // The label, hint and minimum height follow the mode: 4 lines for Rewrite and 2 for Reply,
        // where this field may be left empty.
        OutlinedTextField(
            value = model.input,
            onValueChange = { model.input = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(if (isReply) "What do you want to say?" else "Your text") },
            placeholder = {
                Text(
                    if (isReply) "Any language, or leave empty"
                    else "e.g. kal office e ashte parbo na, shorir ta bhalo na"
                )
            },
            maxLines = 10,
            minLines = if (isReply) 2 else 4
        )

        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            ToneRow(model)
        }

        // Disabled while the model is busy or while canGenerate is false.
        Button(
            onClick = { model.generate() },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            enabled = !model.busy && model.canGenerate
        ) {
            Icon(Icons.Rounded.AutoAwesome, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            // Rewrite names the target language's label; Reply says "Suggest a reply" when the
            // input is blank and "Write my reply" otherwise.
            Text(
                if (!isReply) "Rewrite in ${model.language.label}"
                else if (model.input.isBlank()) "Suggest a reply" else "Write my reply"
            )
        }

        ResultBox(model)

        // Copy and Share animate in only when there is a result and no request is running, so they
        // are hidden while a new result is being produced.
        AnimatedVisibility(visible = model.result.isNotEmpty() && !model.busy) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Button(
                    onClick = { copyText(context, model.result) },
                    modifier = Modifier.weight(1f)
                ) {
                    Icon(Icons.Rounded.ContentCopy, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                    Text("Copy")
                }
                OutlinedButton(
                    onClick = { shareText(context, model.result) },
                    modifier = Modifier.weight(1f)
                ) {
                    Icon(Icons.Rounded.Share, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                    Text("Share")
                }
            }
        }

        HowTo()

        Spacer(Modifier.height(8.dp))
    }
}

@Composable
private fun HowTo() {
    Section {
        Step("1", "Type it the way the sound is. Don't worry about correct spelling; end each line with / if you don't want auto-correct bothering you, the keyboard takes care of that.")
        Step("2", "Pick a language, if you changed your mind. It remembers your last choice.")
        Step("3", "Copy the result and paste it into WhatsApp, Messenger, or wherever you're writing. Share works too.")
    }
}

/**
 * Draws a numbered bullet: n centred in a 22dp circle, made round by a corner radius of half that
 * size, then the text, which takes the rest of the width and wraps inside it.
 */
@Composable
fun Step(n: String, text: String) {
    Row(verticalAlignment = Alignment.Top, modifier = Modifier.padding(vertical = 5.dp)) {
        Box(modifier = Modifier.size(22.dp), contentAlignment = Alignment.Center) {
            Surface(
                modifier = Modifier.size(22.dp),
                shape = RoundedCornerShape(11.dp),
                color = MaterialTheme.colorScheme.primaryContainer
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Text(n, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onPrimaryContainer)
                }
            }
        }
        Spacer(Modifier.width(12.dp))
        Text(text, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
    }
}
