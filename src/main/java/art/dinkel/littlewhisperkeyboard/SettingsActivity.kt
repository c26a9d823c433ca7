/*
 * Builds the keyboard settings screen in code as one vertical column. Each change is written
 * straight to SettingsStore, or to AndroidApiKeySettingsStore for API keys. Every helper appends
 * its view to column as it is called, so the order of calls in onCreate is the order on screen.
 * Network work (choosing OpenRouter models, loading the Whisper catalog, downloading a pack) goes
 * through inBackground, which shows a wait text and then the outcome in a note. The microphone
 * note is refreshed on creation and after every permission result.
 */
package art.dinkel.littlewhisperkeyboard

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView

/** Einstellungen der Tastatur, im Code gebaut; jedes Element schreibt über seinen eigenen Setter. */
class SettingsActivity : Activity() {
    private lateinit var column: LinearLayout
    private lateinit var microphone: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val store = SettingsStore(this)
        val keys = AndroidApiKeySettingsStore(this)
        val settings = store.load()
        val openRouter = LlmProvider.OPENROUTER
        column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }
        setContentView(ScrollView(this).apply { addView(column) })
        // The five carryover headings are taken by position, so the order returned by
        // desktopCarryoverSections decides which title sits above which section.
        val (dictionaryHeading, snippetsHeading, historyHeading, languageHeading, filtersHeading) = SettingsUiPlanner.desktopCarryoverSections()

        heading("Tastatur")
        dropdown("Persona", SettingsUiPlanner.personaDropdownLabels(), settings.persona.ordinal) { store.savePersona(Persona.entries[it]) }
        dropdown("Visualizer", SettingsUiPlanner.visualizerStyleLabels(), settings.visualizerStyle.ordinal) { store.saveVisualizerStyle(VisualizerStyle.entries[it]) }
        dropdown("Theme", SettingsUiPlanner.themePreviewLabels(), settings.layout.theme.ordinal) { store.setTheme(KeyboardTheme.entries[it]) }
        dropdown("Höhe", SettingsUiPlanner.heightDropdownLabels(), settings.layout.height.ordinal) { store.setHeight(KeyboardHeight.entries[it]) }
        heading(languageHeading)
        dropdown("Ausgabesprache", SettingsUiPlanner.outputLanguageLabels(), settings.outputLanguage.ordinal) { store.saveOutputLanguage(OutputLanguage.entries[it]) }

        heading("KI-Anbieter")
        // Declared before it is assigned so that the selection callback can reset the very spinner
        // it belongs to.
        lateinit var provider: Spinner
        val providerNote = note()
        provider = dropdown("Anbieter", SettingsUiPlanner.providerLabels(), settings.providerConfig.provider.ordinal) {
            // If saving the provider throws, its message is shown and the spinner jumps back to
            // OpenRouter; that jump is a new position for dropdown's guard, so onSelect runs
            // again, this time with OpenRouter.
            runCatching { store.saveProvider(LlmProvider.entries[it]) }.onFailure { failure ->
                providerNote.text = failure.message
                provider.setSelection(openRouter.ordinal)
            }
        }
        // The saved model is appended and duplicates are dropped, so it always has an index:
        // labels [a, b] with saved c give [a, b, c] and index 2, while saved a gives [a, b] and
        // index 0.
        val models = (SettingsUiPlanner.providerModelLabels(openRouter) + settings.providerConfig.model).distinct()
        dropdown("Textmodell", models, models.indexOf(settings.providerConfig.model)) { store.saveProviderModel(openRouter, models[it]) }
        val keyNote = note()
        val showKey = { keyNote.text = "OpenRouter-Schlüssel: " + ApiKeySanitizer.mask(keys.loadProviderApiKey(openRouter)) }
        showKey()
        // The password variation hides the typed key; after a successful save the field is cleared
        // and the note shows the masked key instead.
        val keyField = editor("").apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD; hint = "API-Schlüssel" }
        button("Schlüssel speichern") {
            runCatching { keys.saveProviderApiKey(openRouter, keyField.text.toString()); keyField.text.clear(); showKey() }
                .onFailure { keyNote.text = it.message }
        }
        button("Schlüssel löschen") { runCatching { keys.clearProviderApiKey(openRouter); showKey() }.onFailure { keyNote.text = it.message } }
        val modelNote = note()
        button("Modelle automatisch wählen") {
            // The fetch runs off the main thread with the stored key, or with an empty string if
            // none is stored; the lambda after it runs on the UI thread, saves all three picks and
            // shows keins for a missing voice or transcription model.
            inBackground(modelNote, { OpenRouterModelAutoSelector().fetch(keys.loadProviderApiKey(openRouter).orEmpty()) }) { selection ->
                store.saveProviderModel(openRouter, selection.text)
                store.saveOpenRouterVoiceModel(selection.voice)
                store.saveOpenRouterTranscriptionModel(selection.transcription)
                "Text: ${selection.text}\nStimme: ${selection.voice ?: "keins"}\nTranskription: ${selection.transcription ?: "keins"}"
            }
        }

        heading(filtersHeading)
        val rules = settings.rules
        // Maps each switch label to its current value and the setter that persists a new value.
        val switches = mapOf(
            "Zahlenreihe" to (settings.layout.numberRow to store::setNumberRow),
            "KI-Aktionsleiste" to (rules.showGroqActions to store::setShowGroqActions),
            "Smart Strip" to (rules.smartStrip to store::setSmartStrip),
            "Wortvorschläge" to (rules.wordSuggestions to store::setWordSuggestions),
            "Clipboard-Vorschläge" to (rules.clipboardSuggestions to store::setClipboardSuggestions),
            "Emoji/GIF-Buttons" to (rules.emojiGifActions to store::setEmojiGifActions),
            "Neural Swipe" to (rules.neuralSwipe to store::setNeuralSwipe),
            "Füllwörter entfernen" to (rules.removeFillers to store::setRemoveFillers),
            "Grammatik & Punktuation" to (rules.fixGrammar to store::setFixGrammar),
            "Gesprochene Satzzeichen" to (rules.spokenPunctuation to store::setSpokenPunctuation),
            "Auto-Großschreibung" to (rules.autoCapitalize to store::setAutoCapitalize),
            "Dictionary-Schreibung" to (rules.dictionaryCasing to store::setDictionaryCasing),
            "Snippet-Expansion" to (rules.snippetExpansion to store::setSnippetExpansion),
            "Gesprochene Listen" to (rules.autoListFormatting to store::setAutoLists),
            "Code-Casing erhalten" to (rules.preserveCode to store::setPreserveCode),
            "Passende Emojis" to (rules.addEmojis to store::setAddEmojis),
            "Auto-Submit" to (rules.autoEnter to store::setAutoEnter),
        )
        // The planner decides which switches appear and in what order; every label it returns must
        // be a key here or getValue throws NoSuchElementException, and map entries it does not
        // list are never shown.
        SettingsUiPlanner.switchSettingLabels().forEach { label ->
            val (on, set) = switches.getValue(label)
            column.addView(Switch(this).apply { text = label; isChecked = on; setOnCheckedChangeListener { _, checked -> set(checked) } })
        }

        heading(dictionaryHeading)
        // One dictionary entry per line; on save the store gets the raw text.
        val dictionary = editor(settings.dictionary.joinToString("\n"))
        button("Dictionary speichern") { store.saveDictionary(dictionary.text.toString()) }
        heading(snippetsHeading)
        val snippets = editor(SnippetCodec.serialize(settings.snippets))
        val snippetNote = note()
        button("Snippets speichern") {
            // The note shows either the confirmation or the message of whatever saveSnippets
            // throws.
            snippetNote.text = runCatching { store.saveSnippets(snippets.text.toString()); "Snippets gespeichert" }.getOrElse { it.message }
        }
        heading(historyHeading)
        val history = note()
        // Entries are separated by a blank line; an empty history shows Kein Verlauf.
        val showHistory = { history.text = store.history().joinToString("\n\n").ifEmpty { "Kein Verlauf" } }
        showHistory()
        button("Verlauf löschen") { store.clearHistory(); showHistory() }

        heading("Diktat")
        // Assigned here before showMicrophone reads it; onRequestPermissionsResult also depends on
        // this assignment.
        microphone = note()
        showMicrophone()
        // Request code 1 is never checked; any permission result just refreshes the microphone
        // note.
        button("Mikrofon erlauben") { requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 1) }
        val localNote = note()
        localNote.text = if (WhisperModelStore.modelFile(this) != null) "Lokales Whisper-Modell: bereit" else "Lokales Whisper-Modell: keins"
        val packs = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        button("Modellkatalog laden") {
            // Each load replaces the previous pack buttons, and the catalog count replaces the
            // wait text in localNote.
            inBackground(localNote, WhisperModelStore::fetchCatalog) { catalog ->
                packs.removeAllViews()
                catalog.forEach { pack ->
                    packs.addView(Button(this).apply {
                        // The size is shown in whole kilobytes by integer division, e.g. 75 000
                        // 000 bytes shows as 73242 KB.
                        text = "${pack.name} · ${pack.bytes / 1024} KB · ${pack.languages.joinToString()}"
                        // Downloads report into the same localNote as the catalog load, so
                        // whichever task finishes last sets the text.
                        setOnClickListener { inBackground(localNote, { WhisperModelStore.download(this@SettingsActivity, pack) }) { "Lokales Whisper-Modell: ${pack.name} bereit" } }
                    })
                }
                "${catalog.size} Modelle im Katalog"
            }
        }
        // Added after the catalog button, so pack buttons appear below it.
        column.addView(packs)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) = showMicrophone()

    private fun showMicrophone() {
        val granted = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        microphone.text = if (granted) "Mikrofon erlaubt" else "Mikrofon nicht erlaubt"
    }

    /** Runs [work] off the main thread and shows what [done] makes of its result, or its error. */
    private fun <T> inBackground(target: TextView, work: () -> T, done: (T) -> String) {
        target.text = "Bitte warten …"
        // Each call starts its own thread with no cancellation; done runs on the UI thread, and an
        // error without a message falls back to its toString.
        Thread {
            val result = runCatching(work)
            runOnUiThread { target.text = result.fold(done) { it.message ?: it.toString() } }
        }.start()
    }

    /**
     * heading, note, editor, button and dropdown all append to column at call time.
     */
    private fun heading(text: String) = column.addView(TextView(this).apply {
        this.text = text; textSize = 20f; setTypeface(typeface, Typeface.BOLD); setPadding(0, 32, 0, 8)
    })

    private fun note() = TextView(this).also(column::addView)

    private fun editor(text: String) = EditText(this).apply { setText(text) }.also(column::addView)

    private fun button(text: String, onClick: () -> Unit) = column.addView(Button(this).apply {
        this.text = text; setOnClickListener { onClick() }
    })

    /** A labelled dropdown; [onSelect] runs when the user picks an entry other than the one shown. */
    private fun dropdown(label: String, labels: List<String>, selected: Int, onSelect: (Int) -> Unit): Spinner {
        column.addView(TextView(this).apply { text = label })
        return Spinner(this).apply {
            adapter = ArrayAdapter(this@SettingsActivity, android.R.layout.simple_spinner_dropdown_item, labels)
            setSelection(selected)
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                var shown = selected
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // setSelection runs before the listener is attached, and this check skips
                    // events for the position already passed on, so opening the screen or a
                    // repeated event for the same entry saves nothing.
                    if (position != shown) { shown = position; onSelect(position) }
                }
                override fun onNothingSelected(parent: AdapterView<*>?) = Unit
            }
        }.also(column::addView)
    }
}
