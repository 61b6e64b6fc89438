package com.sellalin.app

import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf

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

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        val bubble = intent.action == ACTION_BUBBLE
        val processText = intent.action == Intent.ACTION_PROCESS_TEXT

        val text = when {
            // A missing extra gives an empty string in every branch, so the text is never null.
            bubble -> intent.getStringExtra(EXTRA_FIELD_TEXT).orEmpty()
            processText -> intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT)?.toString().orEmpty()
            else -> intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString().orEmpty()
        }
        // Shared text is always read-only. PROCESS_TEXT is read-only only when the caller flags
        // it. Bubble text never is, but it uses onInsert rather than replace.
        val readOnly = bubble.not() && (processText.not() ||
            intent.getBooleanExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, false))
        // Bubble text comes from the field, so the clipboard is read on focus.
        // From other apps, the passed text fills the clip instead.
        if (!bubble) clip.value = text

        setContent {
            BanglaTheme {
                // Insert falls back to copying when no BubbleService instance is running.
                AssistSheet(
                    initialText = text,
                    clipboardText = clip.value,
                    bubble,
                    canReplace = readOnly.not() && bubble.not(),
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
        // Once set, the clip is never null (at worst empty), so the clipboard is read at most once
        // per activity.
        if (hasFocus && clip.value == null) {
            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val cd = cm.primaryClip
            // A clip labelled "EkushAi" counts as no clipboard text, as does an empty clip.
            val latest = if (cd?.description?.label == "EkushAi") null
            else if (cd?.itemCount ?: 0 > 0) cd?.getItemAt(0)?.coerceToText(this)?.toString() else null
            // Both sides are trimmed before comparing, so whitespace differences still count as a
            // match.
            val field = intent.getStringExtra(EXTRA_FIELD_TEXT).orEmpty()
            // Don't show a clipboard banner that's just the field text again.
            clip.value = latest.orEmpty().trim().takeIf { it != field.trim() }.orEmpty()
        }
    }

    /** No activity open/close animation — the sheet just appears. */
    override fun finish() {
        // overridePendingTransition must follow super.finish() to suppress the exit animation.
        super.finish()
        @Suppress("DEPRECATION")
        overridePendingTransition(0, 0)
    }

    companion object {
        const val ACTION_BUBBLE = "com.sellalin.app.BUBBLE"
        const val EXTRA_FIELD_TEXT = "field_text"
    }
}
