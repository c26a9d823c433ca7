/*
 * Gathers every keyboard option into one immutable value in which each field has a default, so a
 * bare KeyboardSettings() is already a full configuration.
 */
package art.dinkel.littlewhisperkeyboard

/**
 * Because this is a data class, a single option is changed with copy(), which keeps every other
 * field as it was.
 */
data class KeyboardSettings(
    val persona: Persona = Persona.FORMAL,
    val rules: ProcessingRules = ProcessingRules(),
    val dictionary: List<String> = defaultDictionary,
    val snippets: List<Snippet> = defaultSnippets,
    val layout: KeyboardLayoutPreferences = KeyboardLayoutPreferences(),
    val outputLanguage: OutputLanguage = OutputLanguage.ORIGINAL,
    val visualizerStyle: VisualizerStyle = VisualizerStyle.WAVE,
    val providerConfig: LlmProviderConfig = LlmProviderConfig()
) {
    companion object {
        /**
         * Every instance that keeps the default shares this one companion list rather than getting
         * its own.
         */
        val defaultDictionary = listOf("Little Whisper", "Hermes Agent", "Tannfeld", "OpenRouter", "Jetpack Compose", "Kotlin")
        /**
         * Each entry pairs a slash-prefixed string with a multi-line German template, several of
         * which end in an empty field after a colon or dash.
         */
        val defaultSnippets = listOf(
            Snippet("/mail", "Hallo,\n\nkurzes Update von mir:\n\n"),
            Snippet("/bug", "Bugreport:\n- Erwartet:\n- Tatsächlich:\n- Schritte zum Reproduzieren:\n"),
            Snippet("/prompt", "Aufgabe: \nKontext: \nAkzeptanzkriterien: \n"),
            Snippet("/todo", "TODO:\n- \n- \n- "),
            Snippet("/termin", "Termin:\n- Wann: \n- Thema: \n- Nächster Schritt: ")
        )
    }
}
