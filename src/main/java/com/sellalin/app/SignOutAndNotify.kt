package com.sellalin.app

/** Sign out and notify caller. */
suspend fun signOutAndNotify(onSignedOut: () -> Unit) { Api.signOut(); onSignedOut() }
