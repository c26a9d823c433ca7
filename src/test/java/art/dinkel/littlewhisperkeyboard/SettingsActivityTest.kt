/*
 * Drives SettingsActivity under Robolectric and checks what each control leaves in SettingsStore,
 * AndroidApiKeySettingsStore and WhisperModelStore. Before each test, the keystore provider and
 * StandInServer's HTTPS server are installed. Views are found through the all and button helpers.
 * Work that finishes on another thread is awaited with waitFor, which keeps draining the main
 * looper.
 */
package art.dinkel.littlewhisperkeyboard

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import java.io.File
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * Runs before every test; both calls return early when their provider or server from this
     * class loader is already in place.
     */
    @Before
    fun standIns() {
        AndroidKeyStoreStandIn.register()
        StandInServer.start()
    }

    @Test
    fun switchAndDropdownChangeSettingsAndTheOpenKeyboardRebuilds() {
        val keyboard = ImeHarness()
        keyboard.key("1")
        val settings = open()
        settings.button("Zahlenreihe").performClick()
        // The theme dropdown is the spinner whose second item is "Hell"; spinner selection
        // callbacks arrive through the main looper, so idle() below lets them run before the store
        // is read.
        settings.all<Spinner>().first { it.adapter.getItem(1) == "Hell" }.setSelection(1)
        idle()
        val loaded = SettingsStore(context).load()
        assertFalse(loaded.layout.numberRow)
        assertEquals(KeyboardTheme.LIGHT, loaded.layout.theme)
        // The keyboard opened before the change no longer shows a "1" key, so its view was rebuilt
        // without the number row.
        assertTrue(keyboard.views().none { it.text.toString() == "1" })
    }

    @Test
    fun badSnippetLineShowsItsErrorAndKeepsTheOldSnippets() {
        val settings = open()
        // The second snippet line, "kaputt", has no " = ", so saving is refused and the stored
        // list stays at the defaults.
        settings.all<EditText>().first { it.text.startsWith("/mail") }.setText("/ok = gut\nkaputt")
        settings.button("Snippets speichern").performClick()
        assertTrue(settings.all<TextView>().any { it.text == "Ungültiges Snippet in Zeile 2. Format: /trigger = Text" })
        assertEquals(KeyboardSettings.defaultSnippets, SettingsStore(context).load().snippets)
        // An expansion that holds "=>" stays whole after "/trigger = ", and the screen shows it again.
        settings.all<EditText>().first { it.text.startsWith("/ok") }.setText("/pfeil = a => b")
        settings.button("Snippets speichern").performClick()
        assertEquals(listOf(Snippet("/pfeil", "a => b")), SettingsStore(context).load().snippets)
        // A fresh activity reads the stored snippet and shows it again with trigger and expansion
        // joined by " = ".
        assertTrue(open().all<EditText>().any { it.text.toString() == "/pfeil = a => b" })
    }

    @Test
    fun storedKeyAndAutomaticChoiceStoreTheThreeModels() {
        val settings = open()
        settings.all<EditText>().first { it.hint == "API-Schlüssel" }.setText("sk-or-test-0123456789")
        settings.button("Schlüssel speichern").performClick()
        // The key is shown masked: of "sk-or-test-0123456789" only the first six characters and
        // the last four remain, giving "sk-or-…6789".
        assertTrue(settings.all<TextView>().any { it.text == "OpenRouter-Schlüssel: sk-or-…6789" })
        assertEquals("sk-or-test-0123456789", AndroidApiKeySettingsStore(context).loadProviderApiKey(LlmProvider.OPENROUTER))
        val prefsDir = File(context.applicationInfo.dataDir, "shared_prefs")
        // The key is readable through AndroidApiKeySettingsStore, yet no shared_prefs file holds
        // it as plain text.
        assertTrue(prefsDir.listFiles()!!.none { "sk-or-test" in it.readText() })

        settings.button("Modelle automatisch wählen").performClick()
        waitFor { settings.all<TextView>().any { it.text.startsWith("Text:") } }
        val store = SettingsStore(context)
        // The expected ids depend on stubs/host/openrouter-models.json, which StandInServer serves
        // as the models list.
        assertEquals("google/gemini-2.5-flash", store.loadProviderConfig().model)
        assertEquals("openai/gpt-audio-mini", store.loadOpenRouterVoiceModel())
        assertEquals("openai/gpt-4o-audio-preview", store.loadOpenRouterTranscriptionModel())
        // StandInServer answers /api/v1/models with 401 unless a non-empty Bearer header is sent,
        // so this shows the saved key was used.
        assertEquals("Bearer sk-or-test-0123456789", StandInServer.requests.last { it.path == "/api/v1/models" }.authorization)
    }

    @Test
    fun downloadedPackIsVerifiedAndKeptAsTheModelFile() {
        val settings = open()
        settings.button("Modellkatalog laden").performClick()
        // The pack button appears only after the catalog from StandInServer has arrived; its label
        // starts with the catalog's name.
        waitFor { settings.all<Button>().any { it.text.startsWith("Stand-in Deutsch") } }
        settings.all<Button>().first { it.text.startsWith("Stand-in Deutsch") }.performClick()
        waitFor { settings.all<TextView>().any { it.text.endsWith("bereit") && it.text.contains("Stand-in") } }
        // The kept file must equal StandInServer.modelBytes, the bytes whose SHA-256 the catalog
        // lists.
        assertTrue(WhisperModelStore.modelFile(context)!!.file.readBytes().contentEquals(StandInServer.modelBytes))
    }

    @Test
    fun wrongSha256LeavesNoModelFile() {
        val pack = WhisperModelStore.fetchCatalog().single()
        // Only the expected digest differs from the catalog's; the download must throw, and
        // neither a model file nor anything else may stay in filesDir.
        val failure = assertThrows(IOException::class.java) { WhisperModelStore.download(context, pack.copy(sha256 = "0".repeat(64))) }
        assertTrue(failure.message!!.startsWith("Prüfsumme falsch"))
        assertNull(WhisperModelStore.modelFile(context))
        assertTrue(context.filesDir.listFiles()!!.isEmpty())
    }

    private fun open(): Activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls every 20 ms for up to 20 seconds and runs queued main-looper work each round, so
     * results posted from other threads reach the views; past the deadline, check throws
     * IllegalStateException "timed out".
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            idle()
        }
    }

    /**
     * Breadth-first walk from the decor view that collects every view of type T, the root
     * included; reified T lets the is-check work at run time.
     */
    private inline fun <reified T : View> Activity.all(): List<T> {
        val found = mutableListOf<T>()
        val pending = ArrayDeque<View>(listOf(window.decorView))
        while (pending.isNotEmpty()) {
            val view = pending.removeFirst()
            if (view is T) found += view
            if (view is ViewGroup) (0 until view.childCount).forEach { pending += view.getChildAt(it) }
        }
        return found
    }

    private fun Activity.button(text: String) = all<Button>().first { it.text == text }
}
