/*
 * Drives TranslationConversationActivity under Robolectric, from the keyboard's "Übersetzen" key
 * through speech input, translation, spoken output and insertion. Speech results are fed into the
 * shadow SpeechRecognizer. The network's transport is set on the shadow ConnectivityManager. The
 * text-to-speech engine is made ready by hand in open. Translations come from the com.google.mlkit
 * Translator classes, whose model store is shared by the whole process and starts with English
 * only.
 */
package art.dinkel.littlewhisperkeyboard

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class TranslationConversationTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun recognisedEnglishIsTranslatedToSpanishSpokenAndInsertedIntoTheSameApp() {
        val ime = ImeHarness()
        network(NetworkCapabilities.TRANSPORT_WIFI)
        // Tapping the key starts the activity; its intent is taken from the shadow application and
        // opened.
        ime.tap("Übersetzen")
        val activity = open(shadowOf(app).nextStartedActivity, "en", "es")
        recognise(activity, "I have a black cat")
        click(activity, "Übersetzen")
        // Translator works on its own thread, so ime.waitFor polls until the last text-to-speech
        // instance has spoken.
        ime.waitFor { ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).lastSpokenText } != null }
        assertEquals("Tengo un gato negro", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
        click(activity, "Einfügen")
        assertTrue(activity.isFinishing)
        // Starting input again on the same editor, as on return from the activity, must leave the
        // translation in the editor text.
        ime.service.onStartInput(ime.editorInfo, false)
        ime.service.onStartInputView(ime.editorInfo, false)
        assertEquals("Tengo un gato negro", ime.text)
    }

    @Test
    fun withoutWifiAndWithoutModelTheWifiMessageShows() {
        network(NetworkCapabilities.TRANSPORT_CELLULAR)
        // German is never added to the model store in this class; with only a cellular transport,
        // the Wi-Fi message is expected instead of a translation.
        val activity = open(Intent(app, TranslationConversationActivity::class.java), "en", "de")
        recognise(activity, "I have a cat")
        click(activity, "Übersetzen")
        assertTrue(views(activity).any { it.text.toString() == TranslationDownloadPolicy.WIFI_REQUIRED_MESSAGE })
    }

    @Test
    fun aTranslationAnsweringAnOlderRevisionIsDropped() {
        network(NetworkCapabilities.TRANSPORT_WIFI)
        val activity = open(Intent(app, TranslationConversationActivity::class.java), "en", "es")
        recognise(activity, "I have a cat")
        // This click skips the looper drain, so the text changes right after the first request;
        // only the newer text's translation may be spoken.
        views(activity).first { it.text.toString() == "Übersetzen" }.performClick()
        all<EditText>(activity).single().setText("I have a dog")
        click(activity, "Übersetzen")
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        val end = System.currentTimeMillis() + 20_000
        // Waits up to 20 seconds without failing on its own; the assertion below decides.
        while (tts.spokenTextList.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(listOf("Tengo un perro"), tts.spokenTextList)

        // With the same language on both sides, or no text, nothing is translated or inserted.
        val spinners = all<Spinner>(activity)
        // With the target set to the source language, Einfügen must not finish the activity.
        spinners[1].setSelection(spinners[0].selectedItemPosition)
        all<EditText>(activity).single().setText("I have a bird")
        click(activity, "Einfügen")
        assertFalse(activity.isFinishing)
        // Back to Spanish but with an empty text, the prompt to speak first appears instead of a
        // translation.
        spinners[1].setSelection(MlKitTranslationLanguages.codes.indexOf(TranslationLanguageCode.of("es")))
        all<EditText>(activity).single().setText("")
        click(activity, "Übersetzen")
        assertTrue(views(activity).any { it.text.toString() == "Zuerst sprechen." })
    }

    @Test
    fun theEntryIsDisabledInAPasswordField() {
        // A password variation disables the key, and a tap starts no activity.
        val ime = ImeHarness(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        assertFalse(ime.key("Übersetzen").isEnabled)
        ime.tap("Übersetzen")
        assertNull(shadowOf(app).nextStartedActivity)
    }

    private fun network(transport: Int) {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        // Replaces the active network's capabilities with ones that have only the given transport.
        val capabilities = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(transport) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /** Opens the conversation as the keyboard's intent does, with the host's speech output ready. */
    private fun open(intent: Intent, source: String, target: String): Activity {
        val activity = Robolectric.buildActivity(TranslationConversationActivity::class.java, intent).setup().get()
        val spinners = all<Spinner>(activity)
        // Spinner positions are taken to follow MlKitTranslationLanguages.codes; a code missing
        // there gives -1.
        spinners[0].setSelection(MlKitTranslationLanguages.codes.indexOf(TranslationLanguageCode.of(source)))
        spinners[1].setSelection(MlKitTranslationLanguages.codes.indexOf(TranslationLanguageCode.of(target)))
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag(target))
        // Fires the last text-to-speech instance's init listener with SUCCESS after the target
        // locale was marked available, so speech output counts as ready.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        return activity
    }

    private fun recognise(activity: Activity, text: String) {
        // Speaking is started by the button; then the recogniser's listener receives the text as
        // the single recognition result.
        click(activity, "Sprechen")
        val results = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results)
    }

    private fun click(activity: Activity, label: String) {
        views(activity).first { it.text.toString() == label }.performClick()
        // Drains the main looper so work posted by the click has run before the next step.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun views(activity: Activity) = all<TextView>(activity)

    private inline fun <reified T : View> all(activity: Activity): List<T> = tree(activity.window.decorView).filterIsInstance<T>()

    /**
     * Pre-order list of the view and all its descendants, each ViewGroup's children in index
     * order.
     */
    private fun tree(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { tree(view.getChildAt(it)) } else emptyList()
}
