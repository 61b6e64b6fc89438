package com.sellalin.app

import androidx.compose.material3.SheetState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Hides [sheet] with its animation, then calls [onClose]. invokeOnCompletion also runs when the
 * job is cancelled, so onClose is called even if the hide is cut short.
 */
fun assistSheetClose(scope: CoroutineScope, sheet: SheetState, onClose: () -> Unit) {
    scope.launch { sheet.hide() }.invokeOnCompletion { onClose() }
}
