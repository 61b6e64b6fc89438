/*
 * Keeps the app's settings and session in one private SharedPreferences file, exposed as
 * properties that read or write it on every access with no in-memory copy. init must run before
 * any property that touches prefs or the app context, because both fields are lateinit and
 * otherwise throw on first use. The account URL prefers the bundled value over the stored one, and
 * the device getters build a display name and a hashed id from platform values. Every setter
 * writes with apply, so the change is queued asynchronously rather than awaited.
 */
package com.sellalin.app

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object Config {
    private lateinit var app: Context
    private lateinit var prefs: SharedPreferences

    /**
     * Keeps the application context rather than the caller's, so the singleton does not hold on to
     * an activity; a second call simply rebinds both fields.
     */
    fun init(context: Context) {
        app = context.applicationContext
        prefs = app.getSharedPreferences("sellalin", Context.MODE_PRIVATE)
    }

    /** Bundled base URL; when empty, the stored one is used. */
    private val bundledURL: String get() = System.getProperty("sellalin.url") ?: "https://service.example"

    val hasBundledURL get() = bundledURL.isNotEmpty()

    /** Base URL of the instance. */
    var accountURL: String
        get() = bundledURL.ifEmpty { prefs.getString("accountURL", "") ?: "" }
        set(value) { prefs.edit().putString("accountURL", value.trim().trimEnd('/')).apply() }

    // --- Session ----------------------------------------------------------

    var token: String
        get() = prefs.getString("token", "") ?: ""
        set(value) { prefs.edit().putString("token", value).apply() }

    var email: String
        get() = prefs.getString("email", "") ?: ""
        set(value) { prefs.edit().putString("email", value).apply() }

    /** Signed in = we hold a token. */
    fun isSignedIn() = token.isNotEmpty()

    // --- Output -----------------------------------------------------------

    var outputLanguage: OutputLanguage
        get() = OutputLanguage.find(prefs.getString("outputLanguage", "en"))
        set(value) { prefs.edit().putString("outputLanguage", value.id).apply() }

    var explainLanguage: OutputLanguage
        get() = OutputLanguage.find(prefs.getString("explainLanguage", "bn"))
        set(value) { prefs.edit().putString("explainLanguage", value.id).apply() }

    /** null when unset or not a known tone. */
    var tone: Tone?
        get() = prefs.getString("tone", null)?.let { name -> Tone.entries.find { it.name == name } }
        set(value) { prefs.edit().putString("tone", value?.name).apply() }

    // --- Setup flow -------------------------------------------------------

    var awaitingButton: Boolean
        get() = prefs.getBoolean("awaitingButton", false)
        set(value) { prefs.edit().putBoolean("awaitingButton", value).apply() }

    var skippedButton: Boolean
        get() = prefs.getBoolean("skippedButton", false)
        set(value) { prefs.edit().putBoolean("skippedButton", value).apply() }

    // --- Bubble position --------------------------------------------------

    var bubbleX: Int
        get() = prefs.getInt("bubbleX", -1)
        set(value) { prefs.edit().putInt("bubbleX", value).apply() }

    var bubbleLift: Int
        get() = prefs.getInt("bubbleLift", 0)
        set(value) { prefs.edit().putInt("bubbleLift", value).apply() }

    // --- Device -----------------------------------------------------------

    val deviceName: String
        get() {
            val maker = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
            // A model name that already starts with the maker, ignoring case, is used as is;
            // otherwise the capitalised maker is put in front. For example, maker "xiaomi" with
            // model "Redmi 9" gives "Xiaomi Redmi 9".
            val model = if (Build.MODEL.startsWith(Build.MANUFACTURER, true)) Build.MODEL
                        else "$maker ${Build.MODEL}"
            // The prefixed name is cut to at most 80 characters.
            return "Android · $model".take(80)
        }

    /**
     * Stable per-device id: hex SHA-256 of the prefixed Android ID, or empty
     * when there is no Android ID.
     */
    val deviceID: String
        @Throws(IOException::class, NoSuchAlgorithmException::class)
        get() {
            // Returns an empty id before any hashing when the platform reports no Android ID.
            val androidID = Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID)
                ?: return ""
            val digest = MessageDigest.getInstance("SHA-256")
                .digest("sellalin-android:$androidID".toByteArray())
            // Each of the 32 digest bytes becomes two lowercase hex digits, so a non-empty id is
            // always 64 characters long.
            return digest.joinToString("") { "%02x".format(it) }
        }

    /**
     * Clearing the token is enough to make isSignedIn false.
     */
    fun forget() {
        // Only the token is cleared; the other preferences survive signing out.
        token = ""
    }
}
