package com.sellalin.app

import android.content.Context
import androidx.compose.runtime.MutableState

/** Opens the web dashboard; on an API error the message is shown in [status] instead. */
suspend fun openDashboard(context: Context, status: MutableState<String>) {
    // Only ApiError is caught here; any other exception reaches the caller.
    try {
        openUrl(context, Api.webLink("/dashboard"))
    } catch (e: ApiError) {
        status.value = e.message.orEmpty()
    }
}
