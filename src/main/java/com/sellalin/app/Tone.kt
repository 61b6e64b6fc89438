/*
 * Tone presets, each pairing a display label with an instruction sentence describing how text
 * should be rewritten.
 */
package com.sellalin.app

/** One tone preset. */
enum class Tone(val label: String, val instruction: String) {
    Formal("Formal", "Make it formal and professional, still with no placeholders."),
    Friendly("Friendly", "Make it warm, friendly and casual."),
    Short("Short", "Make it as short as possible while keeping the meaning."),
}
