/*
 * Supplies the display strings for the settings screens, with no state of its own. The dropdown
 * lists map each enum entry to its label in declaration order, and the switch and carryover lists
 * are fixed literals.
 */
package art.dinkel.littlewhisperkeyboard

object SettingsUiPlanner {
    fun providerLabels(): List<String> = LlmProvider.entries.map(LlmProvider::label)
    /**
     * Returns the provider's own models list unchanged, so its order and contents are whatever
     * that provider defines.
     */
    fun providerModelLabels(provider: LlmProvider): List<String> = provider.models

    fun personaDropdownLabels(): List<String> = Persona.entries.map(Persona::label)

    fun outputLanguageLabels(): List<String> = OutputLanguage.entries.map(OutputLanguage::label)

    fun heightDropdownLabels(): List<String> = KeyboardHeight.entries.map(KeyboardHeight::label)

    fun visualizerStyleLabels(): List<String> = VisualizerStyle.entries.map(VisualizerStyle::label)

    fun themePreviewLabels(): List<String> = KeyboardTheme.entries.map(KeyboardTheme::label)

    /**
     * Seventeen fixed labels that are not taken from an enum, so a new switch needs a label added
     * here by hand.
     */
    fun switchSettingLabels(): List<String> = listOf(
        "Zahlenreihe",
        "KI-Aktionsleiste",
        "Smart Strip",
        "Wortvorschläge",
        "Clipboard-Vorschläge",
        "Emoji/GIF-Buttons",
        "Neural Swipe",
        "Füllwörter entfernen",
        "Grammatik & Punktuation",
        "Gesprochene Satzzeichen",
        "Auto-Großschreibung",
        "Dictionary-Schreibung",
        "Snippet-Expansion",
        "Gesprochene Listen",
        "Code-Casing erhalten",
        "Passende Emojis",
        "Auto-Submit"
    )

    fun desktopCarryoverSections(): List<String> = listOf(
        "Custom Dictionary",
        "Snippets",
        "History",
        "Output Language",
        "Advanced Filters"
    )
}
