package com.sellalin.app

/** One message: its `role` and its `content` text. */
data class Msg(val role: String, val content: String)
