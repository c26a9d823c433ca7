/*
 * Holds one pending translation in its own private SharedPreferences file so it can be picked up
 * later. Save overwrites all four fields, load rebuilds them only when every one is present, and
 * clear wipes the file.
 */
package art.dinkel.littlewhisperkeyboard

import android.content.Context
import android.content.SharedPreferences

class KeyboardTranslationHandoff(private val prefs: SharedPreferences) {
    constructor(context: Context) : this(context.getSharedPreferences("little_whisper_translation_handoff", Context.MODE_PRIVATE))

    fun save(value: PendingKeyboardTranslation) {
        // Throws IllegalArgumentException when the package, source or target text is blank; the
        // language is not checked here.
        require(value.packageName.isNotBlank() && value.sourceText.isNotBlank() && value.targetText.isNotBlank())
        prefs.edit()
            .putString(PACKAGE, value.packageName)
            .putString(SOURCE, value.sourceText)
            .putString(TARGET, value.targetText)
            .putString(LANGUAGE, value.targetLanguage)
            .apply()
    }

    fun load(): PendingKeyboardTranslation? {
        // Any missing key yields null, so a partly stored entry is never returned.
        val packageName = prefs.getString(PACKAGE, null) ?: return null
        val source = prefs.getString(SOURCE, null) ?: return null
        val target = prefs.getString(TARGET, null) ?: return null
        val language = prefs.getString(LANGUAGE, null) ?: return null
        return PendingKeyboardTranslation(packageName, source, target, language)
    }

    fun clear() = prefs.edit().clear().apply()

    private companion object {
        const val PACKAGE = "package"
        const val SOURCE = "source"
        const val TARGET = "target"
        const val LANGUAGE = "language"
    }
}
