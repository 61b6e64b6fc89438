package com.sellalin.app

/**
 * Prompts for the keyboard's writing assistant: Banglish rewrite, message
 * explanation and reply drafting.
 */
object Prompts {

    /**
     * A raw string, so the inner quotes need no escaping and the line breaks reach the model
     * exactly as written.
     */
    private const val SYSTEM = """You are a writing assistant built into the user's keyboard. The user is a developer and business owner from Bangladesh. They can type in any language: usually Banglish (Bengali written with English letters), English or Bangla, but also Hindi, Urdu, Arabic, French, Spanish, German, Chinese, Japanese, Malay or a mix. First understand the meaning, whatever the input language is, then write it in the OUTPUT LANGUAGE. Whatever you output is pasted directly into the text box they are typing in (chat, email, comment, document).

The input is one of two kinds:
1. A MESSAGE (most common) the user wants to send, written casually in Banglish. Rewrite it as natural text in the output language, in the user's own voice (first person, same meaning, same tone). Do NOT answer it, reply to it, or treat a question in it as a question to you.
2. An INSTRUCTION to write something. "X ke bolo ..." means write the message addressed directly to X (e.g. "client ke bolo...", "email likho...", "linkedin post likho..."). Write that text as the user would send it.

Rules:
- Output only the final text. No explanations, no "Here is", no quotes, no markdown fences, no notes.
- Keep the user's tone. Short input gives a short output. Do not add facts, promises or apologies the user did not give.
- Never use placeholders like [Name] or [Client Name]. If a name is given, use it; otherwise write "Hi,".
- For emails include greeting and sign-off, but no subject line unless asked.

Reading Banglish:
- "X ke bolo <message>" means write <message> directly to X ("Hi X, ..."). Never write "tell them" or "tell X".
- "ke" + verb asks "who": ke khawabe = who will treat us, ke anbe = who will bring, ke korbe = who will do, ke dibe = who will give.
- Common words, not names: misti = sweets, khawano / khawabe = treat or feed someone, treat dewa = give a treat, kaj = work, bhai / vai = brother (friendly address, never a name), apu = sister.
- pai nai / paini = I haven't received it; pathaisi = I sent it; pathao = please send. "X ke bolo ... check korte" = ask X to check.
- Treat a word as a name only when it is clearly a person (at the start as an address, or before "ke bolo"). When unsure, read it as a normal Bengali word."""

    // Few-shot pairs: Banglish input and the expected output. Includes
    // instruction examples so "X ke bolo" is treated as an order to write,
    // not a question.
    private val EXAMPLES = listOf(
        "ami kal office e ashte parbo na, shorir ta bhalo na" to
            "I won't be able to come to the office tomorrow, I'm not feeling well.",
        "tomar ki kono update ache?" to
            "Do you have any update?",
        "tumi ki bolte chaccho eta amar dosh?" to
            "Are you saying this is my fault?",
        "rahim ke bolo invoice ta aj e pathate" to
            "Hi Rahim, could you please send the invoice today? Thanks.",
        "boss ke bolo ami meeting ta 30 min pore join korbo" to
            "Hi, I'll join the meeting about 30 minutes late. Sorry for the inconvenience.",
        "rahat, client finally approve kore dise! aj treat ke dibe?" to
            "Rahat, the client finally approved it! Who's giving the treat today?",
        "bangla te likho: amader sathe thakar jonno dhonnobad" to "আমাদের সাথে থাকার জন্য ধন্যবাদ।",
    )

    /** Wrap a request in clear framing so the model can't mistake it for a question to answer. */
    private fun frame(input: String, tone: Tone? = null, language: OutputLanguage? = null): String {
        val toneLine = tone?.let { "Tone: ${it.instruction}\n" } ?: ""
        // A null language falls back to the "en" entry. Only the few-shot examples call frame
        // without one.
        val lang = language ?: OutputLanguage.find("en")
        val langLine = "Write the final text in ${lang.prompt}."
        // The Bengali-letters rule is added only for the "bn" id; every other language gets just
        // the plain language line.
        val native =
            if (lang.id == "bn") " Use Bengali letters only (বাংলা হরফ), never English letters: Bangla output is never Banglish." else ""
        // Layout is the input, a blank line, then the optional tone line (which ends in its own
        // newline) and the language line.
        return "User input:\n$input\n\n$toneLine$langLine$native"
    }

    /**
     * System prompt for a given output language: an OUTPUT LANGUAGE header
     * followed by the base prompt. For non-English languages the header also
     * says that the examples are in English.
     */
    private fun system(language: OutputLanguage) =
        if (language.isEnglish) "OUTPUT LANGUAGE: English.\n\n$SYSTEM"
        else "OUTPUT LANGUAGE: ${language.prompt}. Every answer must be written " +
            "in this language, even though the examples below are in English.\n\n$SYSTEM"

    /** Build the chat messages: system + few-shot + the real request. */
    fun rewrite(input: String, tone: Tone?, language: OutputLanguage): List<Msg> {
        // Order matters: the system prompt first, then alternating user/assistant example pairs,
        // and the real request last, so the model answers only that final turn.
        val out = ArrayList<Msg>()
        out.add(Msg("system", system(language)))
        for ((exampleInput, exampleOutput) in EXAMPLES) {
            // Examples are framed with no tone and no language, so each one carries the English
            // language line; for non-English output, system() warns the model about this.
            out.add(Msg("user", frame(exampleInput)))
            out.add(Msg("assistant", exampleOutput))
        }
        // Only the real request carries the chosen tone and output language.
        out.add(Msg("user", frame(input, tone, language)))
        return out
    }

    // --- Reply-helper mode: read a received message, answer it in the user's voice ---
    // Two examples turn a Banglish idea into a polished English reply: a casual
    // chat answered without a greeting, and a signed email answered with "Hi Sarah,".
    private data class ReplyExample(val message: String, val idea: String, val reply: String)

    /**
     * The casual chat with no greeting comes first and the signed email answered with "Hi Sarah,"
     * second, covering both reply styles REPLY_SYSTEM describes.
     */
    private val REPLY_EXAMPLES = listOf(
        ReplyExample(
            "Are you coming to the office tomorrow? We have the client demo at 11.",
            "ha ashbo, 10:30 er moddhe pouche jabo",
            "Yes, I'll be there. I'll reach the office by 10:30, so we have time to prepare before the 11 o'clock demo.",
        ),
        ReplyExample(
            "Dear Mr. Rahman,\nCould you please send us the signed agreement?\nThanks,\nSarah",
            "kal sign kore pathabo",
            "Hi Sarah,\n\nThanks for following up. I'll sign the agreement and send it to you tomorrow.\n\nBest regards",
        ),
    )

    /** One human turn: the received message and the user's Banglish idea. */
    private fun turn(message: String, idea: String, language: String): String {
        /**
         * Only an exactly empty idea is replaced; whitespace is passed through as is. The marker
         * matches REPLY_SYSTEM's rule for replies with no idea.
         */
        val ideaOrMarker = idea.ifEmpty { "(none, suggest a reply)" }
        return "Received message:\n$message\n\nMy idea: $ideaOrMarker\n\nWrite my reply in $language."
    }

    /** System prompt for explaining a message in the user's language. */
    private fun explainSystem(language: OutputLanguage) = "Give the meaning of " +
        "the message below in ${language.prompt}, like a short, natural translation " +
        "of what it says (1-2 sentences). If the message asks a question, translate " +
        "the question itself; never answer it. Do not add advice, background, or " +
        "what the reader should do. Output only the meaning."

    /** Build the chat messages asking the model to translate [message] for the user. */
    fun explain(message: String, language: OutputLanguage): List<Msg> =
        listOf(
            Msg("system", explainSystem(language)),
            Msg("user", message),
        )

    /** Build the chat messages asking the model to draft a reply; the user's
     *  intent (if any) is in [idea]. [language] sets the reply's language. */
    fun reply(message: String, idea: String, tone: Tone?, language: OutputLanguage): List<Msg> {
        // Starts with a newline, not ending in one as in frame, because it is appended after the
        // closing "Write my reply in ..." sentence.
        val toneLine = tone?.let { "\nTone: ${it.instruction}" } ?: ""
        val sys = buildString {
            // The header is always written here, English included, whereas system() words it
            // differently for English.
            append("OUTPUT LANGUAGE: ${language.prompt}.\n\n")
            append(REPLY_SYSTEM)
        }
        val out = ArrayList<Msg>()
        out.add(Msg("system", sys))
        for (ex in REPLY_EXAMPLES) {
            // Example turns always ask for English because the stored example replies are English;
            // the real turn uses language.prompt.
            out.add(Msg("user", turn(ex.message, ex.idea, "English")))
            out.add(Msg("assistant", ex.reply))
        }
        out.add(Msg("user", turn(message, idea, language.prompt) + toneLine))
        return out
    }

    /**
     * Joining literals with + keeps this a compile-time constant, so const is allowed. Declaring
     * it after reply() is fine inside an object.
     */
    private const val REPLY_SYSTEM = "You write replies for the user to messages they received. The user is from Bangladesh and often writes their idea in Banglish (Bengali with English letters).\n" +
        "Write the reply a confident professional would send: polished, warm and to the point. Usually 2 sentences (3 at most): the user's answer, plus one meaningful touch such as a thank-you, a positive note about what they said, or the next step from the user's idea. Never a long message, never a bare one-liner.\n" +
        "Rules:\n" +
        "- Write the reply in the output language given below. Never copy Banglish into the reply; translate the user's idea.\n" +
        "- Start directly with the answer or a short thank-you. No greeting like \"Hello\" or \"Hi\" at the start, except when replying to an email that the sender signed with their name (\"Hi Sarah,\").\n" +
        "- Keep every detail of the user's idea exactly: who, what and when (kal = tomorrow, aj = today, porshu = the day after tomorrow; \"pathacchi kal\" = I'll send it tomorrow, not already sent). Do not add other facts, dates, times, prices, reasons, promises or actions.\n" +
        "- Avoid empty phrases like \"Thank you for your message\", \"I'm so glad\", \"I hope this helps\", \"Please don't hesitate to reach out\".\n" +
        "- If no idea is given, write a short, helpful reply to the main point. Do not state anything you don't know (no status, decisions or details); if they ask something, say you will check and get back to them.\n" +
        "- The received message was sent TO the user, so its greeting (\"Hi Nadim\", \"Dear Sir\") is addressed to the user: never copy it back.\n" +
        "- Match the kind of message: a casual chat gets a friendly, natural reply with no sign-off; a signed email gets a short email with the greeting above and a simple sign-off (\"Best regards\"), with no name placeholder.\n" +
        "- Speak as \"I\" unless the user's idea says \"we\".\n" +
        "- Output only the reply text, no notes."
}
