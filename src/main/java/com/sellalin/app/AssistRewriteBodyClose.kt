/*
 * Used by RewriteBody after a copy: a 450 ms pause, then onClose.
 */
package com.sellalin.app

import kotlinx.coroutines.delay

internal suspend fun assistRewriteBodyClose(onClose: () -> Unit) {
    delay(450)
    onClose()
}
