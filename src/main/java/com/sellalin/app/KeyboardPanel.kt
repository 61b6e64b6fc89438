/*
 * Shows a floating writing panel that slides in and out, mirrors text typed elsewhere, and lets
 * the user ask a WriterModel for a suggestion, then insert or copy it. KeyboardPanel passes each
 * change of the typed text to the model. Above the input row it shows PanelResult once the model
 * is busy, has a result or has an error. The input row holds TypedText and AiButton. The caller
 * passes in text, selection, bottom inset and an icon rectangle as State objects, and gets taps,
 * pastes and insertions back through callbacks. PanelResult measures its own screen bounds to keep
 * its text clear of that icon, and TypedText draws its own caret and selection from the text
 * layout.
 */
package com.sellalin.app

import android.graphics.Rect
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.ContentPaste
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * Panel root. It reads the caller's State objects inside composition, so a change to any of them
 * recomposes the panel. The caller drives the show and hide animation through `visible` and gets
 * the finished suggestion through onInsert. onClose is accepted here but never called in this
 * body.
 */
@Composable
fun KeyboardPanel(
    typed: State<String>,
    selection: State<Pair<Int, Int>>,
    onCursor: (Int) -> Unit,
    onPaste: () -> Unit,
    bottomInset: State<Int>,
    icon: State<Rect?>,
    visible: MutableTransitionState<Boolean>,
    onInsert: (String) -> Unit,
    onClose: () -> Unit,
) {
    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so the model and
    // its busy, result and error state outlive recompositions and re-entries of this panel.
    val model: WriterModel = viewModel()
    val ctx = LocalContext.current

    // Keyed on Unit, so this runs only when the panel enters composition, not on recomposition.
    // The saved tone is applied before start is called.
    LaunchedEffect(Unit) { model.useSavedTone(); model.start("", true, "", false) }
    // Restarts whenever the typed text changes, cancelling any previous run, so the model always
    // holds the latest text.
    LaunchedEffect(typed.value) { model.editOwn(typed.value) }

    // The enter animation slides up from half the panel's height, fades in, and grows from 0.96
    // scale anchored at the bottom-right corner, TransformOrigin(1f, 1f).
    val enter = slideInVertically(tween(220)) { it / 2 } + fadeIn(tween(180)) +
        scaleIn(tween(220), initialScale = 0.96f, transformOrigin = TransformOrigin(1f, 1f))
    // The exit animation is shorter and gives no transform origin, so it shrinks toward the
    // default center rather than the corner.
    val exit = slideOutVertically(tween(160)) { it / 2 } + fadeOut(tween(140)) +
        scaleOut(tween(160), targetScale = 0.96f)

    // AnimatedVisibility removes this content after the exit finishes, so remembered state inside
    // it, such as showCopy, starts fresh on the next show.
    AnimatedVisibility(visibleState = visible, enter = enter, exit = exit) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
        shape = RoundedCornerShape(24.dp),
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
        tonalElevation = 2.dp,
        shadowElevation = 10.dp,
    ) {
        // Output box above the input field; only once something exists, capped + scrollable.
        val showResult = model.busy || model.result.isNotEmpty() || model.error != null
        // bottomInset's integer is added as dp units. For example, an inset of 24 gives 8 + 24 =
        // 32.dp of bottom padding.
        Column(Modifier.padding(start = 8.dp, top = 8.dp, end = 8.dp, bottom = 8.dp + bottomInset.value.dp)) {
            if (showResult) {
                // A long suggestion is capped at 200.dp and scrolls inside this column instead of
                // pushing the input row down.
                Column(Modifier.heightIn(max = 200.dp)
                    .verticalScroll(rememberScrollState())) {
                    PanelResult(model = model,
                        icon = icon, onUse = { onInsert(model.result) },
                        onCopy = { copyText(ctx, model.result) })
                }
                // The gap exists only while the result area is shown.
                Spacer(Modifier.size(8.dp))
            }
            // Long-press toggles a paste/copy row.
            var showCopy by remember { mutableStateOf(false) }
            // The paste and copy row appears only after a long-press on the pill. Any tap on the
            // pill or any button in the row hides it again.
            if (showCopy) {
                Row(Modifier.padding(start = 4.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = { showCopy = false; onPaste() }) {
                        Icon(Icons.Rounded.ContentPaste, null, Modifier.size(16.dp))
                        Spacer(Modifier.size(6.dp)); Text("Paste", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
                    }
                    // Copy is offered only when there is typed text to copy.
                    if (typed.value.isNotEmpty()) {
                        TextButton(onClick = { showCopy = false; copyText(ctx, typed.value) }) {
                            Icon(Icons.Rounded.ContentCopy, null, Modifier.size(16.dp))
                            Spacer(Modifier.size(6.dp)); Text("Copy", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
            // input row: pill (mirrors the real text) + AI button
            Row(verticalAlignment = Alignment.Bottom) {
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(22.dp))
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                ) {
                    // The placeholder names the model's current target language, so it updates
                    // when model.language changes.
                    TypedText(typed.value, selection.value,
                        "Type in any language → ${model.language.label}",
                        onTap = { showCopy = false; onCursor(it) },
                        onLongPress = { showCopy = !showCopy })
                }
                Spacer(Modifier.width(6.dp))
                // The button is disabled unless the model can generate and is idle. The click
                // handler repeats that check before calling generate.
                AiButton(busy = model.busy,
                         enabled = model.canGenerate && !model.busy,
                         onClick = { if (model.canGenerate && !model.busy) model.generate() })
            }
        }
    }
    }
}

/** Result bubble + Copy + Use. The output text is long-press selectable; Copy copies the
 *  whole suggestion in one tap. */
@Composable
private fun PanelResult(model: WriterModel, icon: State<Rect?>,
                        onUse: () -> Unit, onCopy: () -> Unit) {
    // Branches are checked in order. An error wins even while busy, and a spinner shows only while
    // busy with no text yet. Otherwise the result is shown, and a non-empty result shown while
    // busy appears without the Copy and Use buttons.
    when {
        model.error != null -> Text(model.error.orEmpty(),
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
        model.busy && model.result.isEmpty() -> Row(Modifier.padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp)); Text("Writing…", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }
        else -> {
            // The view is needed only for its root view's screen location, which turns window
            // bounds into screen bounds.
            val view = LocalView.current
            val density = LocalDensity.current
            // Holds the bubble's last measured screen rectangle. It is null until the first
            // layout, so the first frame reserves only the base 8.dp.
            var bubbleWL by remember { mutableStateOf<Rect?>(null) }
            // Track where the icon sits; reserve trailing space only while it overlaps this
            // suggestion, so text never runs under it.
            val bl = bubbleWL; val ir = icon.value
            // Overlap needs strict overlap on both axes, so an icon only touching the bubble's
            // edge reserves nothing. The reserve is the distance from the icon's left edge to the
            // bubble's right edge. For example, a bubble spanning 0 to 1000 px and an icon
            // starting at 880 give 120 px.
            val reservePx = if (ir != null && bl != null && ir.bottom > bl.top &&
                ir.top < bl.bottom && ir.right > bl.left && ir.left < bl.right)
                (bl.right - ir.left) else 0
            // Pixels become dp, are capped at 160.dp, and get the base 8.dp added. At density 3,
            // 120 px gives 40.dp + 8.dp = 48.dp of end padding. With no overlap the padding is
            // 8.dp.
            val reserve = with(density) { reservePx.toDp() }.coerceAtMost(160.dp) + 8.dp
            // boundsInWindow is offset by the root view's screen position, so icon.value must be
            // in the same screen coordinates for the overlap test to be meaningful.
            Surface(modifier = Modifier.fillMaxWidth().onGloballyPositioned { c ->
                    val r = c.boundsInWindow(); val o = IntArray(2)
                    view.rootView.getLocationOnScreen(o)
                    val rr = Rect(o[0] + r.left.toInt(), o[1] + r.top.toInt(),
                                  o[0] + r.right.toInt(), o[1] + r.bottom.toInt())
                    // Only a changed rectangle is written, so a stable layout does not keep
                    // setting state and triggering recomposition.
                    if (rr != bubbleWL) bubbleWL = rr
                },
                shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.secondaryContainer) {
                // The end padding is the computed reserve, so the text and buttons end left of the
                // overlapping icon.
                Row(modifier = Modifier.padding(start = 14.dp, top = 8.dp, end = reserve, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The weight gives the selectable text all width left over after the
                    // fixed-size buttons.
                    SelectionContainer(Modifier.weight(1f)) {
                        Text(model.result, color = MaterialTheme.colorScheme.onSecondaryContainer, style = MaterialTheme.typography.bodyLarge)
                    }
                    if (!model.busy) {
                        Spacer(Modifier.width(6.dp))
                        IconButton(onClick = onCopy, modifier = Modifier.size(36.dp)) {
                            Icon(Icons.Rounded.ContentCopy, "Copy", tint = MaterialTheme.colorScheme.onSecondaryContainer, modifier = Modifier.size(18.dp))
                        }
                        FilledIconButton(onClick = onUse, modifier = Modifier.size(38.dp), shape = CircleShape,
                            colors = IconButtonDefaults.filledIconButtonColors(containerColor = MaterialTheme.colorScheme.primary, contentColor = MaterialTheme.colorScheme.onPrimary)) {
                            Icon(Icons.Rounded.Check, "Use", modifier = Modifier.size(20.dp))
                        }
                    }
                }
            }
        }
    }
}

/**
 * The round AI trigger. While busy it shows a spinner in place of the sparkle icon. Its disabled
 * state comes entirely from the `enabled` flag the caller computes.
 */
@Composable
private fun AiButton(busy: Boolean, enabled: Boolean, onClick: () -> Unit) {
    FilledIconButton(onClick = onClick, modifier = Modifier.size(46.dp), enabled = enabled, shape = CircleShape,
        colors = IconButtonDefaults.filledIconButtonColors(containerColor = MaterialTheme.colorScheme.primary, contentColor = MaterialTheme.colorScheme.onPrimary)) {
        if (busy) CircularProgressIndicator(modifier = Modifier.size(18.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp)
        else Icon(Icons.Rounded.AutoAwesome, "Write with AI", modifier = Modifier.size(22.dp))
    }
}

/** Input pill that mirrors the real field: text (capped height, scrolled to the end when the
 *  caret is there) with a blinking caret at the real cursor (tap to move), or a blinking
 *  caret + placeholder when empty. Long-press toggles the paste row. */
@Composable
private fun TypedText(text: String, sel: Pair<Int, Int>, placeholder: String,
                      onTap: (Int) -> Unit, onLongPress: () -> Unit) {
    // One infinite transition drives the caret blink for both the empty and the non-empty layout.
    val inf = rememberInfiniteTransition(label = "cursor")
    // The step easing maps the first half of each 530 ms pass to 0 and the rest to 1, so the alpha
    // jumps between 1 and 0 instead of fading.
    val blink by inf.animateFloat(1f, 0f, infiniteRepeatable(tween(530, easing = Easing { f -> if (f < 0.5f) 0f else 1f }), RepeatMode.Reverse), label = "cursor")
    val accent = MaterialTheme.colorScheme.primary; val cc = accent.copy(alpha = blink)
    val textStyle = MaterialTheme.typography.bodyLarge
    // pointerInput(Unit) never restarts, so its gesture lambdas would keep the first callbacks.
    // Reading these updated states calls the latest onTap and onLongPress instead.
    val tapCb = rememberUpdatedState(onTap); val lpCb = rememberUpdatedState(onLongPress)
    when {
        // With no text, any tap reports offset 0, the only valid cursor position.
        text.isEmpty() -> Row(modifier = Modifier.fillMaxWidth().pointerInput(Unit) {
                detectTapGestures(onLongPress = { lpCb.value() }, onTap = { tapCb.value(0) })
            },
            verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.width(2.dp).height(20.dp).background(cc))
            Spacer(Modifier.width(2.dp))
            Text(placeholder, color = MaterialTheme.colorScheme.onSurfaceVariant, style = textStyle,
                maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis)
        }
        else -> {
            // Shows either a real selection or the caret at the real cursor, like the field.
            val selStart = (if (sel.first < 0) text.length else sel.first).coerceIn(0, text.length)
            // Clamping the end to at least the start turns a reversed pair like (5, 2) into a
            // collapsed caret at 5.
            val selEnd = (if (sel.second < 0) text.length else sel.second).coerceIn(selStart, text.length)
            val hasSel = selStart != selEnd
            val docCursor = selStart   // a collapsed selection's start is the caret
            var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
            val ss = rememberScrollState()
            // Reruns on any text or cursor change, but scrolls to the bottom only when the caret
            // sits at the end of the text.
            LaunchedEffect(text, docCursor) { if (docCursor >= text.length) ss.scrollTo(ss.maxValue) }
            // The pill grows up to 104.dp, then scrolls.
            Box(modifier = Modifier.fillMaxWidth().heightIn(max = 104.dp).verticalScroll(ss)) {
                val annotated = buildAnnotatedString {
                    append(text)
                    // A real selection shows as a translucent accent background over the
                    // characters — no caret, just like the field with a selection.
                    if (hasSel) addStyle(SpanStyle(background = accent.copy(alpha = 0.28f)),
                                         selStart, selEnd)
                }
                Text(annotated, style = textStyle.copy(color = MaterialTheme.colorScheme.onSurface),
                    modifier = Modifier.fillMaxWidth().pointerInput(Unit) {
                        // A tap before the first layout is ignored. After that, the tap position
                        // is mapped to a character offset through the stored layout.
                        detectTapGestures(onLongPress = { lpCb.value() }, onTap = { o ->
                            layout?.let { tapCb.value(it.getOffsetForPosition(o)) }
                        })
                    }.drawWithContent {
                        drawContent()
                        // No caret is drawn until onTextLayout has stored a layout.
                        val lay = layout ?: return@drawWithContent
                        // With a selection, the highlight span stands in for the caret, so nothing
                        // extra is drawn.
                        if (!hasSel) {
                            // Caret drawn from the layout's measured cursor rect.
                            val c = lay.getCursorRect(docCursor)
                            // The 2.dp line sits 1 px right of the cursor rectangle's left edge
                            // and spans the line's full height.
                            drawLine(cc, Offset(c.left + 1f, c.top), Offset(c.left + 1f, c.bottom),
                                     strokeWidth = 2.dp.toPx())
                        }
                    },
                    onTextLayout = { layout = it })
            }
        }
    }
}
