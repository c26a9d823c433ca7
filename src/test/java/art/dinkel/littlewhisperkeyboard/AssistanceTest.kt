/*
 * Drives the assistance actions through ImeHarness and checks the chat requests that StandInServer
 * records as well as the text left in the field. Setup stores an OpenRouter key and calls
 * setShowGroqActions(true) before each test. Each test counts requests before acting and looks
 * only at the new ones, so earlier traffic does not disturb the assertions.
 */
package art.dinkel.littlewhisperkeyboard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Polishing through OpenRouter and assistance on the edited text, against the server stand-in
 * with a stored OpenRouter key.
 */
@RunWith(RobolectricTestRunner::class)
class AssistanceTest {
    @Before
    fun keyAndServer() {
        AndroidKeyStoreStandIn.register()
        StandInServer.start()
        val context = RuntimeEnvironment.getApplication()
        AndroidApiKeySettingsStore(context).saveProviderApiKey(LlmProvider.OPENROUTER, "sk-or-test-key")
        SettingsStore(context).setShowGroqActions(true)
    }

    /**
     * Sets the text and the selection first, then taps "KI"; the tests then tap the actions by
     * label.
     */
    private fun harnessWith(text: String, selectionStart: Int, selectionEnd: Int = selectionStart) = ImeHarness().apply {
        editText.setText(text)
        editText.setSelection(selectionStart, selectionEnd)
        tap("KI")
    }

    /**
     * Only chat-completion calls count; requests to other paths are ignored.
     */
    private fun chatRequests() = StandInServer.requests.filter { it.path == "/api/v1/chat/completions" }

    @Test
    fun rewritesTheSelectionAndAppliesTheDraft() {
        // Offsets 8 to 21 select "  das passt  ", the 13 characters after "Antwort:", spaces
        // included.
        val ime = harnessWith("Antwort:  das passt  ", 8, 21)
        val before = chatRequests().size
        ime.tap("Umformulieren")
        ime.waitFor { ime.service.preview != null }
        // single() fails unless the tap added exactly one chat request.
        val sent = chatRequests().drop(before).single()
        assertEquals("Bearer sk-or-test-key", sent.authorization)
        // The body is JSON, so the newlines appear as \n and the slash in the closing tag as \/;
        // the selection is sent with its outer spaces.
        assertTrue(sent.body.contains("<quelltext>\\n  das passt  \\n<\\/quelltext>"))
        ime.tap("Übernehmen")
        // After the draft is applied, the selected range is replaced and the result has no spaces
        // around "das passt".
        assertEquals("Antwort:das passt", ime.text)
    }

    @Test
    fun anEditWhileTheRequestRunsDiscardsTheDraft() {
        val ime = harnessWith("Antwort:  das passt  ", 8, 21)
        ime.tap("Kürzen")
        // The append happens before the looper delivers the answer, so the field no longer matches
        // the text the request was built from.
        ime.editText.append("!")
        ime.waitFor { ime.status.startsWith("Entwurf verworfen") }
        assertNull(ime.service.preview)
        assertEquals("Antwort:  das passt  !", ime.text)
    }

    @Test
    fun replyNeedsAnInstructionAndIsInsertedAfterTheParagraph() {
        val ime = harnessWith("Kommst du morgen?", 17)
        val before = chatRequests().size
        ime.tap("Antwort")
        // Without an instruction the action only sets the status, and the unchanged count shows
        // that no request went out.
        assertEquals("Antwort: Anweisung fehlt", ime.status)
        assertEquals(before, chatRequests().size)

        ime.tap("Anweisung (antippen zum Tippen)")
        ime.type("ja gern")
        // Enter confirms the instruction and leaves the field unchanged.
        ime.tap("⏎")
        assertEquals("Kommst du morgen?", ime.text)
        ime.tap("Antwort")
        ime.waitFor { ime.service.preview != null }
        // The typed instruction arrives capitalized, because auto-capital also applies to the
        // instruction.
        assertTrue(chatRequests().last().body.contains("Nutzeranweisung: Ja gern"))
        ime.tap("Übernehmen")
        // The draft goes on a new line after the paragraph; here it reads the same as the
        // paragraph.
        assertEquals("Kommst du morgen?\nKommst du morgen?", ime.text)
    }

    @Test
    fun refineChipGoesThroughOpenRouterWhenAKeyIsStored() {
        val ime = ImeHarness()
        // A text model chosen while the keyboard is open is the one the next request uses.
        SettingsStore(ime.service).saveProviderModel(LlmProvider.OPENROUTER, "meta-llama/llama-3.3-70b-instruct")
        ime.editText.setText("Gut. ähm hallo komma welt")
        ime.editText.setSelection(25)
        val before = chatRequests().size
        ime.tap("✨ Polieren")
        ime.waitFor { ime.status == "Poliert" }
        val sent = chatRequests().drop(before).single().body
        // With the cursor at 25, the end, only the text after "Gut. " is sent as content.
        assertTrue(sent.contains("\"content\":\"ähm hallo komma welt\""))
        assertTrue(sent.contains("\"model\":\"meta-llama\\/llama-3.3-70b-instruct\""))
        // After "Poliert" the field is expected to be unchanged.
        assertEquals("Gut. ähm hallo komma welt", ime.text)
    }
}
