/*
 * Result object returned from a lifecycle resume-pause effect; its pause-or-dispose callback
 * enters the held scope but runs no statements.
 */
package com.sellalin.app

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class ButtonPagePauseOrDisposeResult(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        with(scope) {
        }
    }
}
