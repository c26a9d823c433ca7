/*
 * Persists the keyboard's settings in a private SharedPreferences file and rebuilds them into one
 * KeyboardSettings value. load reads the settings keys one by one, using a default for any missing
 * key and for enum names that no longer parse. Setters write a single key through apply, which
 * updates memory at once and writes to disk in the background. Toggle and cycle methods read the
 * current value, compute the next one, store it and return it. Model IDs are checked with
 * LlmProviderConfig.isValidModel, while snippets and history are stored as delimited plain text.
 */
package art.dinkel.littlewhisperkeyboard

import android.content.Context
import android.content.SharedPreferences

/**
 * Taking the preferences directly lets any SharedPreferences instance back the store; the
 * secondary constructor opens the app-private file instead.
 */
class SettingsStore(private val prefs: SharedPreferences) {
    constructor(context: Context) : this(
        context.getSharedPreferences("little_whisper_keyboard", Context.MODE_PRIVATE)
    )

    /**
     * SharedPreferences holds listeners only weakly, so the caller must keep its own strong
     * reference or callbacks can stop silently.
     */
    fun registerChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        prefs.registerOnSharedPreferenceChangeListener(listener)
    }

    /**
     * Must receive the same listener instance that was registered, or nothing is removed.
     */
    fun unregisterChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }

    fun load(): KeyboardSettings {
        // runCatching turns both an unknown constant name from valueOf and a null from !! into the
        // FORMAL default, so a stale stored name never breaks loading.
        val persona = runCatching { Persona.valueOf(prefs.getString(KEY_PERSONA, Persona.FORMAL.name)!!) }
            .getOrDefault(Persona.FORMAL)

        val outputLanguage = runCatching {
            OutputLanguage.valueOf(prefs.getString(KEY_OUTPUT_LANGUAGE, OutputLanguage.ORIGINAL.name)!!)
        }.getOrDefault(OutputLanguage.ORIGINAL)

        // Goes through parseVisualizerStyle instead of valueOf so older stored names still map to
        // a current style.
        val visualizerStyle = parseVisualizerStyle(prefs.getString(KEY_VISUALIZER_STYLE, VisualizerStyle.WAVE.name))

        // Each flag's default here must match the default its toggle method reads. preserveCode
        // defaults to true only for the DEVELOPER persona while its key is unset; once
        // setPreserveCode writes it, the stored value wins for every persona. vibeMode is never
        // stored and comes only from the persona.
        val rules = ProcessingRules(
            removeFillers = prefs.getBoolean(KEY_REMOVE_FILLERS, true),
            fixGrammar = prefs.getBoolean(KEY_FIX_GRAMMAR, false),
            autoListFormatting = prefs.getBoolean(KEY_AUTO_LISTS, false),
            spokenPunctuation = prefs.getBoolean(KEY_SPOKEN_PUNCTUATION, true),
            autoCapitalize = prefs.getBoolean(KEY_AUTO_CAPITALIZE, true),
            dictionaryCasing = prefs.getBoolean(KEY_DICTIONARY_CASING, true),
            snippetExpansion = prefs.getBoolean(KEY_SNIPPET_EXPANSION, true),
            preserveCode = prefs.getBoolean(KEY_PRESERVE_CODE, persona == Persona.DEVELOPER),
            addEmojis = prefs.getBoolean(KEY_ADD_EMOJIS, false),
            autoEnter = prefs.getBoolean(KEY_AUTO_ENTER, false),
            showGroqActions = prefs.getBoolean(KEY_SHOW_GROQ_ACTIONS, false),
            smartStrip = prefs.getBoolean(KEY_SMART_STRIP, true),
            wordSuggestions = prefs.getBoolean(KEY_WORD_SUGGESTIONS, true),
            clipboardSuggestions = prefs.getBoolean(KEY_CLIPBOARD_SUGGESTIONS, true),
            emojiGifActions = prefs.getBoolean(KEY_EMOJI_GIF_ACTIONS, true),
            neuralSwipe = prefs.getBoolean(KEY_NEURAL_SWIPE, true),
            vibeMode = persona == Persona.VIBE,
        )

        // Stored text becomes one term per line, trimmed, with blank lines dropped: "  Kotlin
        // \n\nGradle" gives [Kotlin, Gradle]. Only a missing key yields the default list; stored
        // text with no non-blank lines yields an empty list.
        val dictionary = prefs.getString(KEY_DICTIONARY, null)
            ?.lines()
            ?.map { it.trim() }
            ?.filter { it.isNotBlank() }
            ?: KeyboardSettings.defaultDictionary

        val theme = runCatching {
            KeyboardTheme.valueOf(prefs.getString(KEY_THEME, KeyboardTheme.DARK.name)!!)
        }.getOrDefault(KeyboardTheme.DARK)

        val height = runCatching {
            KeyboardHeight.valueOf(prefs.getString(KEY_HEIGHT, KeyboardHeight.TALL.name)!!)
        }.getOrDefault(KeyboardHeight.TALL)

        val layout = KeyboardLayoutPreferences(
            theme = theme,
            height = height,
            numberRow = prefs.getBoolean(KEY_NUMBER_ROW, true),
        )

        // Null only when snippets were never saved, in which case the defaults apply.
        val snippetsText = prefs.getString(KEY_SNIPPETS, null)
        val snippets = snippetsText?.let(SnippetCodec::parse) ?: KeyboardSettings.defaultSnippets
        return KeyboardSettings(
            persona = persona,
            rules = rules,
            dictionary = dictionary,
            snippets = snippets,
            layout = layout,
            outputLanguage = outputLanguage,
            visualizerStyle = visualizerStyle,
            providerConfig = loadProviderConfig(),
        )
    }

    /**
     * The provider is fixed to OPENROUTER no matter what is stored. A missing or invalid stored
     * model falls back to the provider's default model.
     */
    fun loadProviderConfig(): LlmProviderConfig {
        val provider = LlmProvider.OPENROUTER
        // Model keys are per provider, built as "llm_model_" plus the provider id.
        val storedModel = prefs.getString("llm_model_${provider.id}", provider.defaultModel)
        val model = storedModel?.takeIf { LlmProviderConfig.isValidModel(provider, it) } ?: provider.defaultModel
        return LlmProviderConfig(provider, model)
    }

    fun saveProvider(provider: LlmProvider) {
        // Any other provider throws IllegalArgumentException before anything is written.
        require(provider == LlmProvider.OPENROUTER) { "Little Whisper nutzt OpenRouter als einzigen Online-Anbieter" }
        prefs.edit()
            .putString(KEY_LLM_PROVIDER, provider.id)
            .apply()
    }

    fun saveProviderModel(provider: LlmProvider, model: String) {
        // An invalid ID throws and leaves the stored model unchanged.
        require(LlmProviderConfig.isValidModel(provider, model)) { "Ungültige Modell-ID" }
        prefs.edit()
            .putString("llm_model_${provider.id}", model)
            .apply()
    }

    /**
     * Returns null both when nothing is stored and when the stored ID fails validation.
     */
    fun loadOpenRouterVoiceModel(): String? =
        prefs.getString(KEY_OPENROUTER_VOICE_MODEL, null)
            ?.takeIf { LlmProviderConfig.isValidModel(LlmProvider.OPENROUTER, it) }

    /**
     * Unlike saveProviderModel this never throws: a null or invalid model removes the key, so
     * later loads return null.
     */
    fun saveOpenRouterVoiceModel(model: String?) {
        val valid = model?.takeIf { LlmProviderConfig.isValidModel(LlmProvider.OPENROUTER, it) }
        prefs.edit().apply {
            if (valid == null) remove(KEY_OPENROUTER_VOICE_MODEL) else putString(KEY_OPENROUTER_VOICE_MODEL, valid)
        }.apply()
    }

    fun loadOpenRouterTranscriptionModel(): String? =
        prefs.getString(KEY_OPENROUTER_TRANSCRIPTION_MODEL, null)
            ?.takeIf { LlmProviderConfig.isValidModel(LlmProvider.OPENROUTER, it) }

    fun saveOpenRouterTranscriptionModel(model: String?) {
        val valid = model?.takeIf { LlmProviderConfig.isValidModel(LlmProvider.OPENROUTER, it) }
        prefs.edit().apply {
            if (valid == null) remove(KEY_OPENROUTER_TRANSCRIPTION_MODEL) else putString(KEY_OPENROUTER_TRANSCRIPTION_MODEL, valid)
        }.apply()
    }

    fun savePersona(persona: Persona) {
        // Stores the enum constant's name; load parses it with valueOf, so renaming a constant
        // resets the saved persona to FORMAL.
        prefs.edit().putString(KEY_PERSONA, persona.name).apply()
    }

    fun setRemoveFillers(enabled: Boolean) = prefs.edit().putBoolean(KEY_REMOVE_FILLERS, enabled).apply()
    /**
     * Reads with the same default, true, that load uses, so on a fresh install the first toggle
     * stores false.
     */
    fun toggleRemoveFillers(): Boolean {
        val enabled = !prefs.getBoolean(KEY_REMOVE_FILLERS, true)
        setRemoveFillers(enabled)
        return enabled
    }

    fun setFixGrammar(enabled: Boolean) = prefs.edit().putBoolean(KEY_FIX_GRAMMAR, enabled).apply()
    fun toggleFixGrammar(): Boolean {
        // Default false here, so the first toggle enables grammar fixing.
        val enabled = !prefs.getBoolean(KEY_FIX_GRAMMAR, false)
        setFixGrammar(enabled)
        return enabled
    }

    fun setAutoLists(enabled: Boolean) = prefs.edit().putBoolean(KEY_AUTO_LISTS, enabled).apply()
    fun setSpokenPunctuation(enabled: Boolean) = prefs.edit().putBoolean(KEY_SPOKEN_PUNCTUATION, enabled).apply()
    fun setAutoCapitalize(enabled: Boolean) = prefs.edit().putBoolean(KEY_AUTO_CAPITALIZE, enabled).apply()
    fun setDictionaryCasing(enabled: Boolean) = prefs.edit().putBoolean(KEY_DICTIONARY_CASING, enabled).apply()
    fun setSnippetExpansion(enabled: Boolean) = prefs.edit().putBoolean(KEY_SNIPPET_EXPANSION, enabled).apply()
    fun setPreserveCode(enabled: Boolean) = prefs.edit().putBoolean(KEY_PRESERVE_CODE, enabled).apply()
    fun setAddEmojis(enabled: Boolean) = prefs.edit().putBoolean(KEY_ADD_EMOJIS, enabled).apply()
    fun setAutoEnter(enabled: Boolean) = prefs.edit().putBoolean(KEY_AUTO_ENTER, enabled).apply()
    fun setShowGroqActions(enabled: Boolean) = prefs.edit().putBoolean(KEY_SHOW_GROQ_ACTIONS, enabled).apply()
    fun setSmartStrip(enabled: Boolean) = prefs.edit().putBoolean(KEY_SMART_STRIP, enabled).apply()
    fun setWordSuggestions(enabled: Boolean) = prefs.edit().putBoolean(KEY_WORD_SUGGESTIONS, enabled).apply()
    fun setClipboardSuggestions(enabled: Boolean) = prefs.edit().putBoolean(KEY_CLIPBOARD_SUGGESTIONS, enabled).apply()
    fun setEmojiGifActions(enabled: Boolean) = prefs.edit().putBoolean(KEY_EMOJI_GIF_ACTIONS, enabled).apply()
    fun setNeuralSwipe(enabled: Boolean) = prefs.edit().putBoolean(KEY_NEURAL_SWIPE, enabled).apply()
    fun saveOutputLanguage(language: OutputLanguage) = prefs.edit().putString(KEY_OUTPUT_LANGUAGE, language.name).apply()

    fun saveVisualizerStyle(style: VisualizerStyle) = prefs.edit().putString(KEY_VISUALIZER_STYLE, style.name).apply()

    fun toggleAutoLists(): Boolean {
        // Default false, matching load, so the first toggle turns list formatting on.
        val enabled = !prefs.getBoolean(KEY_AUTO_LISTS, false)
        setAutoLists(enabled)
        return enabled
    }

    /**
     * Stored verbatim with no checks; trimming and dropping blank lines only happen in load.
     */
    fun saveDictionary(lines: String) = prefs.edit().putString(KEY_DICTIONARY, lines).apply()

    /**
     * Checks each line on its own: blank lines and lines starting with # are skipped, and every
     * other line must parse to exactly one snippet. The reported line number is 1-based, so a bad
     * third line gives "Zeile 3". The text is stored unchanged, and only if every line passes.
     */
    fun saveSnippets(lines: String) {
        lines.lineSequence().forEachIndexed { index, line ->
            if (line.isBlank() || line.trim().startsWith("#")) return@forEachIndexed
            if (SnippetCodec.parse(line).size != 1) {
                throw IllegalArgumentException("Ungültiges Snippet in Zeile ${index + 1}. Format: /trigger = Text")
            }
        }
        prefs.edit().putString(KEY_SNIPPETS, lines).apply()
    }

    fun setTheme(theme: KeyboardTheme) = prefs.edit().putString(KEY_THEME, theme.name).apply()

    /**
     * Calls the full load to read the current theme, so every other setting is parsed too. The
     * order of themes comes from KeyboardPreferenceEngine.nextTheme.
     */
    fun cycleTheme(): KeyboardTheme {
        val next = KeyboardPreferenceEngine.nextTheme(load().layout.theme)
        setTheme(next)
        return next
    }

    fun setHeight(height: KeyboardHeight) = prefs.edit().putString(KEY_HEIGHT, height.name).apply()

    /**
     * Same pattern as cycleTheme, with the height order taken from
     * KeyboardPreferenceEngine.nextHeight.
     */
    fun cycleHeight(): KeyboardHeight {
        val next = KeyboardPreferenceEngine.nextHeight(load().layout.height)
        setHeight(next)
        return next
    }

    fun setNumberRow(enabled: Boolean) = prefs.edit().putBoolean(KEY_NUMBER_ROW, enabled).apply()
    fun toggleNumberRow(): Boolean {
        // Default true matches load, so the first toggle hides the number row.
        val enabled = !prefs.getBoolean(KEY_NUMBER_ROW, true)
        setNumberRow(enabled)
        return enabled
    }

    fun clearHistory() = prefs.edit().remove(KEY_HISTORY).apply()

    /**
     * The newest entry goes to the front and only the 30 newest are kept, so the oldest entry
     * drops off when a 31st is added.
     */
    fun addHistory(raw: String, refined: String) {
        val history = history().toMutableList()
        history.add(0, "RAW: $raw\nREFINED: $refined")
        prefs.edit().putString(KEY_HISTORY, history.take(30).joinToString("\n---\n")).apply()
    }

    /**
     * An unset key reads as "", which splits into one blank piece that the filter removes, giving
     * an empty list. Each entry is trimmed, and the order is newest first, as addHistory writes
     * it.
     */
    fun history(): List<String> =
        prefs.getString(KEY_HISTORY, "")
            ?.split("\n---\n")
            ?.map { it.trim() }
            ?.filter { it.isNotBlank() }
            ?: emptyList()

    companion object {
        private const val KEY_HISTORY = "history"
        const val KEY_NEURAL_SWIPE = "neural_swipe"

        // Unknown or missing values fall back to WAVE.
        fun parseVisualizerStyle(raw: String?): VisualizerStyle = when (raw) {
            "DIGITAL_EQ_BARS" -> VisualizerStyle.BARS
            "BARS" -> VisualizerStyle.BARS
            "LINE" -> VisualizerStyle.LINE
            "WAVE" -> VisualizerStyle.WAVE
            "PULSE" -> VisualizerStyle.PULSE
            "PULSE_RING" -> VisualizerStyle.PULSE
            "WAVEFORM" -> VisualizerStyle.WAVE
            else -> VisualizerStyle.WAVE
        }
        // These strings are the stored key names; changing one orphans existing values and load
        // falls back to their defaults.
        const val KEY_LLM_PROVIDER = "llm_provider"
        const val KEY_OPENROUTER_VOICE_MODEL = "openrouter_voice_model"
        const val KEY_OPENROUTER_TRANSCRIPTION_MODEL = "openrouter_transcription_model"
        const val KEY_PERSONA = "persona"
        const val KEY_OUTPUT_LANGUAGE = "output_language"
        const val KEY_VISUALIZER_STYLE = "visualizer_style"
        const val KEY_REMOVE_FILLERS = "remove_fillers"
        const val KEY_FIX_GRAMMAR = "fix_grammar"
        const val KEY_AUTO_LISTS = "auto_lists"
        const val KEY_SPOKEN_PUNCTUATION = "spoken_punctuation"
        const val KEY_AUTO_CAPITALIZE = "auto_capitalize"
        const val KEY_DICTIONARY_CASING = "dictionary_casing"
        const val KEY_SNIPPET_EXPANSION = "snippet_expansion"
        const val KEY_PRESERVE_CODE = "preserve_code"
        const val KEY_ADD_EMOJIS = "add_emojis"
        const val KEY_AUTO_ENTER = "auto_enter"
        const val KEY_SHOW_GROQ_ACTIONS = "show_groq_actions"
        const val KEY_SMART_STRIP = "smart_strip"
        const val KEY_WORD_SUGGESTIONS = "word_suggestions"
        const val KEY_CLIPBOARD_SUGGESTIONS = "clipboard_suggestions"
        const val KEY_EMOJI_GIF_ACTIONS = "emoji_gif_actions"
        const val KEY_DICTIONARY = "dictionary"
        const val KEY_THEME = "theme"
        const val KEY_HEIGHT = "height"
        const val KEY_NUMBER_ROW = "number_row"
        const val KEY_SNIPPETS = "snippets"
    }
}
