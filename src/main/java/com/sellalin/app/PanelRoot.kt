package com.sellalin.app

import android.content.Context
import android.view.KeyEvent
import android.widget.FrameLayout

/**
 * The panel window's own root view. Consumes [KeyEvent.KEYCODE_BACK] itself
 * and calls [onBack] when the key is released.
 */
internal class PanelRoot(context: Context, private val onBack: () -> Unit) : FrameLayout(context) {
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.action == KeyEvent.ACTION_UP) onBack()
            // Both DOWN and UP are consumed, so back never reaches super. onBack runs once per
            // press.
            return true
        }
        return super.dispatchKeyEvent(event)
    }
}
