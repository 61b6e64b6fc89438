package com.sellalin.app

import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.sellalin.app.ComposableSingletonsSettingsScreen as S
import java.text.DateFormat
import java.util.Date
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

private enum class Page { Home, Billing, Button }

/** The settings tab: a home page, and the billing and EkushAi button pages it opens. */
@Composable
fun SettingsScreen(model: WriterModel, padding: PaddingValues, onSignedOut: () -> Unit) {
    var page by rememberSaveable { mutableStateOf(Page.Home) }
    // Back on a sub-page returns to the settings home.
    BackHandler(page != Page.Home) { page = Page.Home }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .consumeWindowInsets(padding)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        when (page) {
            Page.Home -> SettingsHome(model, onSignedOut) { page = it }
            Page.Billing -> BillingPage { page = Page.Home }
            Page.Button -> ButtonPage { page = Page.Home }
        }
    }
}

@Composable
private fun SettingsHome(model: WriterModel, onSignedOut: () -> Unit, open: (Page) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var bubbleOn by remember { mutableStateOf(BubbleService.isEnabled(context)) }
    var explain by remember { mutableStateOf(Config.explainLanguage) }
    var tone by remember { mutableStateOf(Config.tone) }
    var confirm by remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("") }
    // The button may have been switched in Android's settings, and the language in the sheet.
    LifecycleResumeEffect(Unit) {
        bubbleOn = BubbleService.isEnabled(context)
        model.reloadLanguage()
        SettingsHomePauseOrDisposeResult(this)
    }

    Header("Settings")

    Label("Account")
    Section {
        ValueRow("Email", Config.email)
        model.usage?.let { u ->
            ValueRow("Plan", u.planName.ifEmpty { "No plan" })
            ValueRow("5-hour use", use(u.fiveHour))
            ValueRow("Weekly use", use(u.week))
            if (u.message.isNotEmpty()) Note(u.message)
        }
    }

    Label("Writing")
    Section {
        Choice("Output language", model.language, OutputLanguage.all, { it.label }) { model.chooseLanguage(it) }
        Choice("Meaning language", explain, OutputLanguage.all, { it.label }) { Config.explainLanguage = it; explain = it }
        // The saved tone goes to the pad as well, so it shows there at once.
        Choice("Default tone", tone, listOf(null) + Tone.entries, { it?.label ?: "None" }) {
            Config.tone = it; tone = it; model.useSavedTone()
        }
    }

    Label("Plan and billing")
    Section {
        Tap({ open(Page.Billing) }) { ValueRow("Billing", "Plans and payments") }
        OutlinedButton(
            onClick = { scope.launch { openDashboard(context, status) } },
            modifier = Modifier.fillMaxWidth()
        ) { Text("Open the dashboard") }
        if (status.value.isNotEmpty()) Note(status.value, error = true)
    }

    Label("App")
    Section {
        Tap({ open(Page.Button) }) { ValueRow("EkushAi button", if (bubbleOn) "On" else "Off") }
        S.privacyRowLambda(this)
    }

    TextButton(onClick = { confirm = true }, content = S.signOutTextLambda)

    if (confirm) {
        AlertDialog(
            onDismissRequest = { confirm = false },
            title = S.signOutTitleLambda,
            text = S.signOutMessageLambda,
            confirmButton = {
                TextButton(onClick = {
                    confirm = false
                    scope.launch { signOutAndNotify(onSignedOut) }
                }, content = S.signOutTextLambda)
            },
            dismissButton = { TextButton(onClick = { confirm = false }, content = S.dialogCancelTextLambda) }
        )
    }
}

/** Api.billing's plan, priced plans and payments; a plan opens its page on the website. */
@Composable
private fun BillingPage(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var billing by remember { mutableStateOf<Api.Billing?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        try { billing = Api.billing() } catch (e: ApiError) { error = e.message }
    }
    fun open(path: String) {
        scope.launch {
            try { openUrl(context, Api.webLink(path)) } catch (e: ApiError) { error = e.message }
        }
    }

    Header("Billing", onBack)
    error?.let { Note(it, error = true) }
    val b = billing
    if (b == null) {
        if (error == null) CircularProgressIndicator()
        return
    }

    Label("Your plan")
    Section {
        ValueRow("Plan", b.current.name.ifEmpty { "No plan" })
        if (b.current.team.isNotEmpty()) ValueRow("Team", b.current.team)
        if (b.current.ends > 0) ValueRow("Ends", date(b.current.ends))
        if (b.current.message.isNotEmpty()) Note(b.current.message)
        if (b.current.name.isEmpty()) {
            Button(onClick = { open("/dashboard") }, content = ComposableSingletonsUi.buyPlanTextLambda)
        }
    }

    Label("Plans")
    b.plans.forEach { p ->
        Section {
            Tap({ open(p.path) }) { ValueRow(p.name, if (p.current) "Current" else "") }
            ValueRow("Monthly", "${p.monthly}")
            ValueRow("Yearly", if (p.yearlyDiscount > 0) "${p.yearly} (save ${p.yearlyDiscount}%)" else "${p.yearly}")
        }
    }

    if (b.payments.isNotEmpty()) {
        Label("Payments")
        Section {
            b.payments.forEach { p ->
                ValueRow("${date(p.date)} · ${p.plan} ${if (p.yearly) "yearly" else "monthly"}", "${p.amount} · ${p.status}")
            }
        }
    }
}

/** Whether the EkushAi button is on; both ways go through Android's accessibility settings. */
@Composable
private fun ButtonPage(onBack: () -> Unit) {
    val context = LocalContext.current
    var bubbleOn by remember { mutableStateOf(BubbleService.isEnabled(context)) }
    var ask by remember { mutableStateOf(false) }
    LifecycleResumeEffect(Unit) {
        bubbleOn = BubbleService.isEnabled(context)
        ButtonPagePauseOrDisposeResult(this)
    }
    fun openSettings() = context.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))

    Header("EkushAi button", onBack)
    Section {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(if (bubbleOn) "On" else "Off", modifier = Modifier.weight(1f))
            Switch(checked = bubbleOn, onCheckedChange = { if (it) ask = true else openSettings() })
        }
        Note("Shows the EkushAi button over your keyboard in any app.")
    }

    if (ask) {
        AlertDialog(
            onDismissRequest = { ask = false },
            icon = S.logoLambda,
            title = S.ekushAiButtonLambda,
            text = S.accessibilityExplanationLambda,
            confirmButton = {
                TextButton(onClick = {
                    ask = false
                    // The app opens again by itself once the service connects.
                    Config.awaitingButton = true
                    openSettings()
                }, content = S.continueTextLambda)
            },
            dismissButton = { TextButton(onClick = { ask = false }, content = S.notNowTextLambda) }
        )
    }
}

/** A page title, with a back arrow on sub-pages. */
@Composable
private fun Header(title: String, onBack: (() -> Unit)? = null) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (onBack != null) IconButton(onClick = onBack, content = S.backIconLambda)
        Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
    }
}

/** A row that opens something when tapped. */
@Composable
private fun Tap(onClick: () -> Unit, content: @Composable () -> Unit) {
    Box(Modifier.fillMaxWidth().clickable(onClick = onClick)) { content() }
}

@Composable
private fun Note(text: String, error: Boolean = false) {
    Text(
        text,
        style = MaterialTheme.typography.bodySmall,
        color = if (error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant
    )
}

/** A setting row; tapping it offers [options] in a dialog. */
@Composable
private fun <T> Choice(label: String, value: T, options: List<T>, name: (T) -> String, onPick: (T) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Tap({ open = true }) { ValueRow(label, name(value)) }
    if (open) {
        AlertDialog(
            onDismissRequest = { open = false },
            title = { Text(label) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    options.forEach { o ->
                        Row(
                            Modifier.fillMaxWidth().clickable { open = false; onPick(o) }.padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            RadioButton(selected = o == value, onClick = null)
                            Spacer(Modifier.width(12.dp))
                            Text(name(o))
                        }
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { open = false }, content = S.cancelTextLambda) }
        )
    }
}

/** "12%", and when the window resets. */
private fun use(l: Api.Limit) = "${(l.fraction * 100).roundToInt()}%" + (l.resetsAt?.let { ", resets ${date(it)}" } ?: "")

/** An epoch time in seconds, as a short date and time. */
private fun date(s: Long): String = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(s * 1000))
