/*
 * Forwards each invoke to assistSheetClose with the captured coroutine scope, sheet state and
 * close callback.
 */
package com.sellalin.app

import androidx.compose.material3.SheetState
import kotlinx.coroutines.CoroutineScope

private class AssistSheetClose2(
    private val scope: CoroutineScope,
    private val sheet: SheetState,
    private val onClose: () -> Unit,
) : () -> Unit {
    override fun invoke() = assistSheetClose(scope, sheet, onClose)
}
