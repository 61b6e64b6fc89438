/*
 * Holds the state of a writing screen that either rewrites the user's own draft or replies to a
 * given message, streaming model output from Api into Compose state. start picks the mode once,
 * then generate and explain launch coroutines that append streamed chunks to result or meaning.
 * Each launch bumps a run counter so only the newest run clears its busy flag, and stop cancels
 * the current generation. An ApiError shows its message and buyUrl, and a signed-out error calls
 * Config.forget and raises signedOut.
 */
package com.sellalin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class WriterModel : ViewModel() {

    enum class Mode { Rewrite, Reply }

    /**
     * Makes start run only once; later calls return at once.
     */
    private var started = false
    var mode by mutableStateOf(Mode.Rewrite)
        private set
    var source by mutableStateOf("")
    var input by mutableStateOf("")
    var result by mutableStateOf("")
        internal set
    var busy by mutableStateOf(false)
        internal set
    var error by mutableStateOf<String?>(null)
        internal set
    var buyUrl by mutableStateOf<String?>(null)
        private set
    var signedOut by mutableStateOf(false)
        internal set

    var meaning by mutableStateOf("")
        internal set
    var meaningBusy by mutableStateOf(false)
        internal set
    var meaningError by mutableStateOf<String?>(null)
        internal set

    var tone by mutableStateOf<Tone?>(null)
        private set
    var language by mutableStateOf(Config.outputLanguage)
        private set
    var usage by mutableStateOf<Api.Info?>(null)
        private set

    private var job: Job? = null
    private var meaningJob: Job? = null
    private var meaningRunId = 0
    /**
     * Bumped by each generate; a late-finishing cancelled run sees a different id and leaves busy
     * alone for the newer run.
     */
    internal var runId = 0
    /**
     * own keeps the user's draft and replySource the message being answered, so switchMode can
     * restore source and input from them.
     */
    private var own = ""
    private var replySource = ""
    var fromSelection = false
        private set

    fun start(text: String, editable: Boolean, message: String = text, auto: Boolean = true) {
        if (started) return
        started = true
        // Non-editable text never counts as a draft: start("Hi", editable = false) leaves own
        // empty and replySource "Hi", so Reply mode is chosen and explained.
        own = if (editable) text.trim() else ""
        replySource = message.trim()
        // True for any non-blank text, editable or not.
        fromSelection = text.isNotBlank()
        refreshUsage()

        // Our own draft is rewritten; otherwise a given message is replied to.
        if (own.isNotEmpty() || replySource.isEmpty()) {
            mode = Mode.Rewrite
            source = own
            input = own
            if (own.isNotEmpty() && auto) generate()
        } else {
            mode = Mode.Reply
            source = replySource
            input = ""
            if (auto) explain()
        }
    }

    /** Explains the source unless a meaning is already there or on its way. */
    fun explainIfNeeded() {
        if (source.isBlank() || meaning.isNotEmpty() || meaningBusy) return
        explain()
    }

    fun switchMode(to: Mode) {
        if (to == mode) return
        stop()
        result = ""
        error = null
        mode = to
        when (to) {
            Mode.Rewrite -> {
                source = own
                input = own
                if (input.isNotBlank()) generate()
            }
            Mode.Reply -> {
                source = replySource
                input = ""
                // An existing meaning is kept, so switching back and forth does not fetch the
                // explanation again.
                if (source.isNotBlank() && meaning.isEmpty()) explain()
            }
        }
    }

    fun editMessage(text: String) {
        source = text
        replySource = text
        // Clearing meaning lets explainIfNeeded fetch a fresh explanation for the edited message.
        meaningJob?.cancel()
        meaning = ""
        meaningBusy = false
        meaningError = null
    }

    fun editOwn(text: String) {
        input = text
        own = text
    }

    /** Picking a mode on the pad does not rewrite the screen. */
    fun setPadMode(to: Mode) {
        // Unlike switchMode, source and input stay as they are and nothing is generated.
        stop()
        mode = to
        result = ""
        error = null
    }

    fun toggleTone(t: Tone) {
        tone = if (tone == t) null else t
        if (canGenerate) generate()
    }

    /**
     * The chosen language is saved for later. The explanation keeps its own explain language.
     */
    fun chooseLanguage(l: OutputLanguage) {
        Config.outputLanguage = l
        language = l
        // Regenerates only when a result is shown or being streamed, not before the first run.
        if ((result.isNotEmpty() || busy) && canGenerate) generate()
    }

    /** Takes the tone saved in settings. */
    fun useSavedTone() {
        tone = Config.tone
    }

    /** Picks up the saved output language again. */
    fun reloadLanguage() {
        language = Config.outputLanguage
    }

    val canGenerate: Boolean get() =
        when (mode) {
            Mode.Reply -> source.isNotBlank()
            Mode.Rewrite -> input.isNotBlank()
        }

    fun generate() {
        val text = input.trim()
        val msgs = when (mode) {
            Mode.Rewrite -> {
                // Returning before stop leaves any running job and its result untouched on empty
                // input.
                if (text.isEmpty()) return
                Prompts.rewrite(text, tone, language)
            }
            Mode.Reply -> {
                if (source.isBlank()) return
                Prompts.reply(source.trim(), text, tone, language)
            }
        }
        val kind = if (mode == Mode.Reply) "reply" else "rewrite"
        stop()
        // Clearing result before streaming lets the UI show the answer grow chunk by chunk.
        result = ""; error = null; buyUrl = null; busy = true
        val id = ++runId
        job = viewModelScope.launch {
            try {
                Api.stream(msgs, kind).collect { result += it }
                result = result.trim()
                if (result.isEmpty()) error = "No answer came back. Try again."
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiError) {
                fail(e)
            } catch (e: Exception) {
                error = "Something went wrong. Try again."
            } finally {
                if (id == runId) busy = false
            }
            // Reached after errors too, but not after cancellation, since the rethrow skips it.
            refreshUsage()
        }
    }

    /**
     * busy drops at once rather than waiting for the cancelled run's finally block.
     */
    fun stop() { job?.cancel(); job = null; busy = false }

    internal fun fail(e: ApiError) {
        error = e.message
        buyUrl = e.buyUrl
        if (e.signedOut) { Config.forget(); signedOut = true }
    }

    private fun explain() {
        // The source is captured at launch, so later edits do not change this request.
        val text = source
        meaning = ""; meaningError = null; meaningBusy = true
        meaningJob?.cancel()
        // As with runs, only the latest explanation may clear meaningBusy.
        val id = ++meaningRunId
        meaningJob = viewModelScope.launch {
            try {
                Api.stream(Prompts.explain(text, Config.explainLanguage), "meaning").collect { meaning += it }
                meaning = meaning.trim()
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiError) {
                meaningError = e.message
                if (e.signedOut) { Config.forget(); signedOut = true }
            } catch (e: Exception) {
                meaningError = "Couldn't get the meaning."
            } finally {
                if (id == meaningRunId) meaningBusy = false
            }
        }
    }

    fun refreshUsage() {
        if (!Config.isSignedIn()) return
        // Failures are swallowed by runCatching and usage keeps its previous value; when not
        // signed in, nothing is fetched.
        viewModelScope.launch { runCatching { Api.me() }.onSuccess { usage = it } }
    }
}
