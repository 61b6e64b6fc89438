package com.sellalin.app

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.Rect
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowInsets
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import android.widget.ImageView
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import kotlin.math.hypot

/**
 * The EkushAi button. While an editable, non-password field has input focus it floats over the
 * keyboard in its own window; a tap opens [KeyboardPanel] in a second window, a long-press opens
 * [AssistActivity] with the field's text.
 */
class BubbleService : AccessibilityService() {
    private val wm by lazy { getSystemService(WINDOW_SERVICE) as WindowManager }
    private val density get() = resources.displayMetrics.density

    /** The focused field as the latest event gave it; what [insert] writes to. */
    private var field: AccessibilityNodeInfo? = null
    private var bubble: View? = null
    private var panel: PanelRoot? = null
    private var owner: PanelOwner? = null

    // What the panel shows, kept up to date from the field's events.
    private val typed = mutableStateOf("")
    private val selection = mutableStateOf(0 to 0)
    private val bottomInset = mutableIntStateOf(0)
    private val icon = mutableStateOf<Rect?>(null)
    private val visible = MutableTransitionState(false)

    override fun onServiceConnected() {
        instance = this
        // The user has just turned the button on from the setup screen: bring the app back.
        if (Config.awaitingButton) {
            Config.awaitingButton = false
            val open = Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (Config.isSignedIn()) open.putExtra(MainActivity.EXTRA_TAB, "settings")
            startActivity(open)
        }
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        // Our own windows are never the field.
        if (event.packageName == packageName) return
        val node = event.source?.takeIf { it.isFocused }
            ?: rootInActiveWindow?.findFocus(AccessibilityNodeInfo.FOCUS_INPUT)
        if (node != null && node.isEditable && !node.isPassword) {
            field = node
            // An empty field reports its hint as its text.
            typed.value = if (node.isShowingHintText) "" else node.text?.toString().orEmpty()
            selection.value = node.textSelectionStart to node.textSelectionEnd
            showBubble()
        } else if (panel == null) hideBubble()
    }

    override fun onInterrupt() {}

    override fun onDestroy() {
        instance = null
        removePanel()
        hideBubble()
        super.onDestroy()
    }

    /** Puts [text] into the field that had focus, in place of what it holds. */
    fun insert(text: String) {
        field?.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, Bundle().apply {
            putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text)
        })
    }

    private fun overlay(width: Int, height: Int, flags: Int) = WindowManager.LayoutParams(width, height,
        WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, flags, PixelFormat.TRANSLUCENT)

    /** Height of the keyboard's window, or 0 while none shows. */
    private fun keyboardHeight(): Int {
        val r = Rect()
        windows.find { it.type == AccessibilityWindowInfo.TYPE_INPUT_METHOD }?.getBoundsInScreen(r) ?: return 0
        return resources.displayMetrics.heightPixels - r.top
    }

    private fun showBubble() {
        if (bubble != null) return
        val size = (48 * density).toInt()
        val lp = overlay(size, size, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE).apply {
            gravity = Gravity.BOTTOM or Gravity.START
            // bubbleX -1 is the default spot at the right edge; y counts up from the screen bottom.
            x = if (Config.bubbleX < 0) resources.displayMetrics.widthPixels - size - (8 * density).toInt()
                else Config.bubbleX
            y = keyboardHeight() + Config.bubbleLift
        }
        bubble = ImageView(this).apply {
            setImageResource(R.drawable.bubble_glyph)
            contentDescription = "EkushAi"
            setOnClickListener { if (panel == null) openPanel() else closePanel() }
            setOnLongClickListener {
                startActivity(Intent(this@BubbleService, AssistActivity::class.java)
                    .setAction(AssistActivity.ACTION_BUBBLE)
                    .putExtra(AssistActivity.EXTRA_FIELD_TEXT, typed.value)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                true
            }
            setOnTouchListener(Drag())
            wm.addView(this, lp)
        }
    }

    private fun hideBubble() {
        bubble?.let { wm.removeViewImmediate(it) }
        bubble = null
    }

    /** Opens [KeyboardPanel] in its own window, with the lifecycle of a new [PanelOwner]. */
    private fun openPanel() {
        val owner = PanelOwner().also { this.owner = it }
        val compose = ComposeView(this).apply {
            setContent {
                BanglaTheme {
                    KeyboardPanel(typed, selection,
                        onCursor = { at ->
                            field?.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, Bundle().apply {
                                putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, at)
                                putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, at)
                            })
                        },
                        onPaste = { field?.performAction(AccessibilityNodeInfo.ACTION_PASTE) },
                        bottomInset, icon, visible,
                        onInsert = { insert(it); closePanel() },
                        onClose = { closePanel() })
                }
                // The window goes once the exit animation has run.
                if (visible.isIdle && !visible.currentState) LaunchedEffect(Unit) { removePanel() }
            }
        }
        val root = PanelRoot(this) { closePanel() }.apply {
            setViewTreeLifecycleOwner(owner)
            setViewTreeSavedStateRegistryOwner(owner)
            setViewTreeViewModelStoreOwner(owner)
            setOnApplyWindowInsetsListener { _, insets ->
                bottomInset.intValue = (insets.getInsets(WindowInsets.Type.navigationBars()).bottom / density).toInt()
                insets
            }
            addView(compose)
        }
        owner.start()
        visible.targetState = true
        panel = root
        wm.addView(root, overlay(MATCH_PARENT, WRAP_CONTENT, 0).apply { gravity = Gravity.BOTTOM })
        // The button goes back on top of the panel, and the panel keeps its text clear of it.
        bubble?.let {
            val at = IntArray(2).also { o -> it.getLocationOnScreen(o) }
            icon.value = Rect(at[0], at[1], at[0] + it.width, at[1] + it.height)
            wm.removeViewImmediate(it)
            wm.addView(it, it.layoutParams)
        }
    }

    /** Starts the exit animation; the window goes when it ends. */
    private fun closePanel() {
        visible.targetState = false
    }

    private fun removePanel() {
        panel?.let { wm.removeViewImmediate(it) }
        panel = null
        owner?.stop()
        owner = null
    }

    /** Moves the button with the finger once it passes the touch slop; a shorter touch stays a tap
     *  or long-press. The new place is stored when the finger lifts. */
    private inner class Drag : View.OnTouchListener {
        private var downX = 0f
        private var downY = 0f
        private var startX = 0
        private var startY = 0
        private var dragging = false

        override fun onTouch(v: View, e: MotionEvent): Boolean {
            val lp = v.layoutParams as WindowManager.LayoutParams
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = e.rawX; downY = e.rawY; startX = lp.x; startY = lp.y; dragging = false
                }
                MotionEvent.ACTION_MOVE -> {
                    if (!dragging && hypot(e.rawX - downX, e.rawY - downY) > ViewConfiguration.get(v.context).scaledTouchSlop) {
                        dragging = true
                        v.cancelLongPress()
                        v.isPressed = false
                    }
                    if (dragging) {
                        // y counts up from the bottom, so a finger moving down lowers the button.
                        lp.x = startX + (e.rawX - downX).toInt()
                        lp.y = startY - (e.rawY - downY).toInt()
                        wm.updateViewLayout(v, lp)
                    }
                }
                MotionEvent.ACTION_UP -> if (dragging) {
                    Config.bubbleX = lp.x
                    Config.bubbleLift = lp.y - keyboardHeight()
                }
            }
            return dragging
        }
    }

    companion object {
        /** The connected service, or null while the button is off. */
        var instance: BubbleService? = null
            private set

        /** Whether the button is turned on in Android's accessibility settings. */
        fun isEnabled(context: Context): Boolean {
            val me = ComponentName(context, BubbleService::class.java)
            val on = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
            // Entries are ':'-separated, each in the short (pkg/.Name) or the long form.
            return on.orEmpty().split(':').any { ComponentName.unflattenFromString(it) == me }
        }
    }
}
