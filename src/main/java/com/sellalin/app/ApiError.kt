package com.sellalin.app

/** Carries whether the failure should sign the user out, an optional purchase URL and a code. */
class ApiError(
    message: String,
    val signedOut: Boolean = false,
    val buyUrl: String? = null,
    val code: Int = 0,
) : Exception(message)
