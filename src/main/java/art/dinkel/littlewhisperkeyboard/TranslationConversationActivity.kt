/*
 * Runs one spoken translation turn. On-device speech recognition fills an editable text, ML Kit
 * translates it on the device, text-to-speech reads the result aloud, and insert hands it to the
 * keyboard and then finishes. A TranslationSession is created only by a recognition result; it
 * holds the reviewed text, the language pair and any accepted translation. sync keeps the session
 * matched to the spinners and the text field, and both translate and insert call sync first.
 * readiness collects the model and speech states that decide whether to translate, download or
 * speak.
 */
package art.dinkel.littlewhisperkeyboard

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.translate.TranslateRemoteModel
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.Translator
import com.google.mlkit.nl.translate.TranslatorOptions
import java.util.Locale

/**
 * Translation conversation opened from the keyboard: on-device speech, reviewed text, on-device
 * translation, spoken target, handed back to the keyboard for the editor's app.
 */
class TranslationConversationActivity : Activity() {
    private val codes = MlKitTranslationLanguages.codes
    private lateinit var sourceSpinner: Spinner
    private lateinit var targetSpinner: Spinner
    private lateinit var reviewed: EditText
    private lateinit var targetView: TextView
    private lateinit var status: TextView
    private lateinit var tts: TextToSpeech
    /**
     * Set by the TextToSpeech init callback, which arrives later; until then speak treats the
     * target voice as unavailable.
     */
    private var ttsInitialized = false
    private var recognizer: SpeechRecognizer? = null
    /**
     * Stays null until a recognition result arrives, so typed text alone never creates a session
     * and translate answers Zuerst sprechen.
     */
    private var session: TranslationSession? = null
    private var readiness = TranslationOfflineReadiness()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sourceSpinner = languageSpinner("de")
        targetSpinner = languageSpinner("en")
        reviewed = EditText(this).apply { hint = "Erkannter Text" }
        targetView = TextView(this).apply { textSize = 20f }
        status = TextView(this)
        val attribution = ImageView(this).apply {
            setImageResource(R.drawable.google_translate_attribution)
            contentDescription = "Übersetzt mit Google ML Kit"
        }
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }
        listOf(
            sourceSpinner, targetSpinner, button("Sprechen") { listen() }, reviewed,
            button("Übersetzen") { translate() }, targetView, attribution, status, button("Einfügen") { insert() },
        ).forEach(root::addView)
        setContentView(ScrollView(this).apply { addView(root) })
        reviewed.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { sync() }
        })
        tts = TextToSpeech(this) { ttsInitialized = it == TextToSpeech.SUCCESS }
    }

    override fun onDestroy() {
        recognizer?.destroy()
        tts.shutdown()
        super.onDestroy()
    }

    private fun languageSpinner(selected: String) = Spinner(this).apply {
        // Each entry shows the German language name and the code, e.g. Deutsch (de); positions
        // match codes, which selectedPair relies on when it indexes by position.
        adapter = ArrayAdapter(
            this@TranslationConversationActivity, android.R.layout.simple_spinner_dropdown_item,
            codes.map { "${Locale.forLanguageTag(it.value).getDisplayLanguage(Locale.GERMAN)} (${it.value})" },
        )
        // de and en are both in the list, so neither index is -1.
        setSelection(codes.indexOf(TranslationLanguageCode.of(selected)))
        onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Any language change runs sync; choosing the same language on both sides puts the
            // warning in status.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) { sync() }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    private fun button(label: String, onTap: () -> Unit) = Button(this).apply {
        text = label
        setOnClickListener { onTap() }
    }

    private fun selectedPair(): TranslationLanguagePair? {
        val source = codes[sourceSpinner.selectedItemPosition]
        val target = codes[targetSpinner.selectedItemPosition]
        // Equal languages give no pair; the warning goes to status and every caller stops.
        if (source != target) return TranslationLanguagePair(source, target)
        status.text = "Quell- und Zielsprache müssen verschieden sein."
        return null
    }

    /** Brings the session to the shown text and languages; a changed input drops the translation. */
    private fun sync(): Boolean {
        val pair = selectedPair() ?: return false
        // Only an existing session is updated; without one, session stays null and the target view
        // is emptied.
        session = session?.updateReviewedText(reviewed.text.toString())?.updateLanguagePair(pair)
        targetView.text = session?.translation?.targetText.orEmpty()
        return true
    }

    private fun listen() {
        // isOnDeviceRecognitionAvailable and createOnDeviceSpeechRecognizer need Android 12 (S),
        // so older devices stop here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !SpeechRecognizer.isOnDeviceRecognitionAvailable(this)) {
            status.text = "Spracherkennung auf dem Gerät nicht verfügbar."
            return
        }
        // The source language is read once here and recorded in the provenance, even if the
        // spinner changes before the result arrives.
        val language = selectedPair()?.source ?: return
        // Any earlier recognizer is destroyed first, so only one listener at a time can start a
        // session.
        recognizer?.destroy()
        recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(this).apply {
            setRecognitionListener(object : RecognitionListener {
                override fun onResults(results: Bundle?) {
                    val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull() ?: return
                    val pair = selectedPair() ?: return
                    // Each result starts a fresh session and drops any earlier text and
                    // translation; only the first hypothesis is used.
                    session = TranslationSession.start(RecognizedSource(text, RecognitionProvenance.OnDeviceSpeech(RECOGNIZER_ID, language)), pair)
                    // setText fires afterTextChanged and therefore sync, which feeds the same text
                    // back into the new session.
                    reviewed.setText(text)
                    status.text = ""
                }

                override fun onError(error: Int) {
                    status.text = speechErrorMessage(error)
                }

                override fun onReadyForSpeech(params: Bundle?) {}
                override fun onBeginningOfSpeech() {}
                override fun onRmsChanged(rmsdB: Float) {}
                override fun onBufferReceived(buffer: ByteArray?) {}
                override fun onEndOfSpeech() {}
                override fun onPartialResults(partialResults: Bundle?) {}
                override fun onEvent(eventType: Int, params: Bundle?) {}
            })
            startListening(
                Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE, language.value),
            )
        }
        status.text = "Sprechen …"
    }

    private fun translate() {
        if (!sync()) return
        // A missing session and blank text both give no request and show the same hint.
        val request = session?.translationRequest()?.takeIf { it.sourceText.isNotBlank() }
        if (request == null) {
            status.text = "Zuerst sprechen."
            return
        }
        val pair = request.languagePair
        // A new translator is made for each call; it is closed when the translation completes or
        // when the download fails.
        val translator = Translation.getClient(
            TranslatorOptions.Builder().setSourceLanguage(pair.source.value).setTargetLanguage(pair.target.value).build(),
        )
        // Both codes must be among the downloaded models: de → en needs de and en, so having only
        // de on the device counts as not downloaded.
        RemoteModelManager.getInstance().getDownloadedModels(TranslateRemoteModel::class.java).addOnSuccessListener { models ->
            val present = models.map { it.language }.containsAll(listOf(pair.source.value, pair.target.value))
            modelState(if (present) TranslationComponentStatus.READY_OFFLINE else TranslationComponentStatus.NOT_DOWNLOADED)
            when {
                // readiness was just updated from the download check, so this branch decides on
                // the current pair's models.
                readiness.isReadyForTranslation -> translateWith(translator, request)
                // Without a Wi-Fi transport no download starts and the policy's message is shown.
                !TranslationDownloadPolicy.canStartWifiOnlyModelDownload(hasWifi()) ->
                    modelState(TranslationComponentStatus.NOT_DOWNLOADED, TranslationDownloadPolicy.WIFI_REQUIRED_MESSAGE)
                else -> {
                    modelState(TranslationComponentStatus.DOWNLOADING, "Übersetzungspaket wird geladen …")
                    // On success the state becomes ready, which clears the status line, and the
                    // same request is then translated.
                    translator.downloadModelIfNeeded()
                        .addOnSuccessListener { modelState(TranslationComponentStatus.READY_OFFLINE); translateWith(translator, request) }
                        .addOnFailureListener {
                            translator.close()
                            modelState(TranslationComponentStatus.UNAVAILABLE, "Kein Übersetzungspaket für ${pair.source.value} → ${pair.target.value}.")
                        }
                }
            }
        }
    }

    private fun modelState(state: TranslationComponentStatus, detail: String? = null) {
        // Only the translation-model part of readiness changes; a call without detail empties the
        // status line.
        readiness = readiness.copy(translationModel = TranslationComponentReadiness(state, detail))
        status.text = detail.orEmpty()
    }

    private fun hasWifi(): Boolean {
        val connectivity = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network or no capabilities gives false.
        return connectivity.getNetworkCapabilities(connectivity.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    }

    private fun translateWith(translator: Translator, request: TranslationRequest) {
        // The translator is closed once the task completes, after either the success handler or
        // the failure handler.
        translator.translate(request.sourceText)
            .addOnSuccessListener { text ->
                // A late answer for older text or languages leaves the session as it is.
                session = session?.acceptTranslation(request, text, TranslationEvidence.OnDeviceMlKit())
                // The equality shows whether acceptTranslation took this answer; only then is it
                // displayed and read aloud.
                if (session?.translation?.request == request) {
                    targetView.text = text
                    speak()
                }
            }
            .addOnFailureListener { status.text = "Übersetzung fehlgeschlagen." }
            .addOnCompleteListener { translator.close() }
    }

    private fun speak() {
        val payload = session?.targetTtsPayload() ?: return
        // setLanguage returns LANG_AVAILABLE or higher when the language is usable and negative
        // codes when it is missing or unsupported; before init succeeds the voice counts as
        // unavailable.
        val available = ttsInitialized && tts.setLanguage(Locale.forLanguageTag(payload.languageCode.value)) >= TextToSpeech.LANG_AVAILABLE
        readiness = readiness.copy(
            textToSpeech = TranslationComponentReadiness(if (available) TranslationComponentStatus.READY_OFFLINE else TranslationComponentStatus.UNAVAILABLE),
        )
        if (readiness.isReadyForTargetSpeech) {
            // QUEUE_FLUSH drops anything still being spoken, so a new translation cuts off the
            // previous one.
            tts.speak(payload.text, TextToSpeech.QUEUE_FLUSH, null, "translation")
        } else {
            status.text = "Keine Sprachausgabe für ${payload.languageCode.value}."
        }
    }

    private fun insert() {
        if (!sync()) return
        // sync has just run, so this translation still matches the shown text and languages, or is
        // null.
        val result = session?.translation
        if (result == null) {
            status.text = "Noch keine Übersetzung."
            return
        }
        // The package name comes from the launching intent and is empty when the extra is missing.
        KeyboardTranslationHandoff(this).save(
            PendingKeyboardTranslation(
                intent.getStringExtra(EXTRA_PACKAGE_NAME).orEmpty(), result.request.sourceText,
                result.targetText, result.request.languagePair.target.value,
            ),
        )
        // Closes the screen only after the pending translation has been saved.
        finish()
    }

    companion object {
        /**
         * Read by insert as the package of the app whose editor receives the translation.
         */
        const val EXTRA_PACKAGE_NAME = "art.dinkel.littlewhisperkeyboard.extra.PACKAGE_NAME"
        /**
         * Recorded as the recognizer in every session's provenance.
         */
        private const val RECOGNIZER_ID = "android-on-device"
    }
}
