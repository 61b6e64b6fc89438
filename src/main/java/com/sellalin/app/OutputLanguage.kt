/*
 * Defines the fixed set of languages the app can write in. Each entry has an id stored in
 * settings, a label shown to the user and a name used in prompts, and find turns a stored id back
 * into an entry.
 */
package com.sellalin.app

/** An output language. */
data class OutputLanguage(
    val id: String,
    /** Display name, e.g. "বাংলা". */
    val label: String,
    /** Name used in the prompt, e.g. `Bangla, in Bengali script (বাংলা)`. */
    val prompt: String,
) {
    val isEnglish get() = id == "en"

    companion object {
        val all = listOf(
            OutputLanguage("en", "English", "English"),
            OutputLanguage("bn", "বাংলা", "Bangla, in Bengali script (বাংলা)"),
            OutputLanguage("hi", "हिन्दी Hindi", "Hindi, in Devanagari script (हिन्दी)"),
            OutputLanguage("ur", "اردو Urdu", "Urdu, in Urdu script (اردو)"),
            OutputLanguage("ar", "العربية Arabic", "Arabic, in Arabic script (العربية)"),
            OutputLanguage("fr", "Français", "French"),
            OutputLanguage("es", "Español", "Spanish"),
            OutputLanguage("de", "Deutsch", "German"),
            OutputLanguage("zh", "中文", "Simplified Chinese (中文)"),
            OutputLanguage("ja", "日本語", "Japanese (日本語)"),
            OutputLanguage("ms", "Bahasa Melayu", "Malay"),
        )
        /**
         * Unknown or null ids fall back to the first entry, English, so a stored value always
         * resolves: find("xx") and find(null) both return English.
         */
        fun find(id: String?) = all.find { it.id == id } ?: all[0]
    }
}
