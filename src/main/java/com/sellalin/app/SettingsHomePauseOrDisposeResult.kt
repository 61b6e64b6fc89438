/*
 * Pause-or-dispose result for a lifecycle resume-pause effect; the callback enters the stored
 * scope with an empty block, so nothing happens.
 */
package com.sellalin.app

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class SettingsHomePauseOrDisposeResult(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        with(scope) {
        }
    }
}
