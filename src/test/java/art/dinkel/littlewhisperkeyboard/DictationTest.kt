/*
 * Tests dictation end to end. Holding the mic key records from a scripted ShadowAudioRecord
 * source, and the audio is transcribed either locally with a downloaded Whisper model or through
 * OpenRouter when a key is stored. Holding space uses the platform SpeechRecognizer, whose shadow
 * the tests answer directly. Speech clips are made at run time with espeak-ng and sox, so both
 * tools must be installed. Results are checked against refineDictation and against the history
 * entry in its RAW/REFINED form.
 */
package art.dinkel.littlewhisperkeyboard

import android.Manifest
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.view.MotionEvent
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class DictationTest {
    @Before
    fun standIns() {
        AndroidKeyStoreStandIn.register()
        StandInServer.start()
        // The OpenRouter test destructures the request list, so each test starts with an empty
        // log.
        StandInServer.requests.clear()
    }

    @After
    fun clearMicrophone() = ShadowAudioRecord.clearSource()

    /** Speech made with espeak-ng, as 16 kHz mono 16-bit samples. */
    private fun speech(text: String): ShortArray {
        // The file names are fixed, so each call overwrites the previous clip.
        val dir = File("target/speech").apply { mkdirs() }
        val wav = File(dir, "espeak.wav")
        val raw = File(dir, "speech.raw")
        for (command in listOf(
            listOf("espeak-ng", "-v", "en-us", "-w", wav.path, text),
            listOf("sox", wav.path, "-r", "16000", "-c", "1", "-b", "16", "-e", "signed-integer", "-t", "raw", raw.path, "pad", "0.5", "0.5"),
        )) check(ProcessBuilder(command).inheritIO().start().waitFor() == 0) { "$command failed" }
        // The samples are little-endian, and the short view turns every two bytes into one sample.
        val buffer = ByteBuffer.wrap(raw.readBytes()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        return ShortArray(buffer.remaining()).also(buffer::get)
    }

    /** Holds the mic key while the microphone plays [samples], then lets go and waits for the commit. */
    private fun dictate(ime: ImeHarness, samples: ShortArray, whileProcessing: () -> Unit = {}) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Atomic because the recording thread advances it while the test thread polls it in
        // waitFor.
        val played = AtomicInteger()
        val source = object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                val at = played.get()
                // Once every sample has been played, the source reports no data and sleeps 5 ms,
                // so the recorder keeps polling without a busy loop and the recording does not end
                // by itself.
                if (at >= samples.size) return 0.also { Thread.sleep(5) }
                // Copies at most the requested size, so a long clip is handed over across several
                // reads.
                val n = minOf(sizeInShorts, samples.size - at)
                System.arraycopy(samples, at, audioData, offsetInShorts, n)
                played.addAndGet(n)
                return n
            }
        }
        ShadowAudioRecord.setSourceProvider { source }
        val mic = ime.key("🎤")
        ime.touch(mic, MotionEvent.ACTION_DOWN)
        // Recording starts only after the hold delay, so the looper clock is moved past it before
        // the check.
        ime.advance(KeyboardUiPlanner.HOLD_TO_RECORD_DELAY_MILLIS)
        assertTrue(ime.service.isListening && ime.service.visualizerView.parent != null)
        ime.waitFor { played.get() >= samples.size }
        // The status string is the assertion message, so a failure shows what the keyboard
        // displayed.
        assertTrue(ime.status, ime.status.endsWith("loslassen zum Verarbeiten"))
        ime.touch(mic, MotionEvent.ACTION_UP)
        // Runs after the release while transcription is still in progress, before the wait for the
        // commit.
        whileProcessing()
        // Waits up to 60 seconds, because local transcription can take long.
        ime.waitFor(60) { ime.text.isNotEmpty() }
    }

    @Test
    fun holdingMicWithoutKeyTranscribesLocallyRefinesAndKeepsHistory() {
        val ime = ImeHarness()
        // The catalog must hold exactly one pack, which is downloaded with its size and hash
        // checks before any dictation.
        WhisperModelStore.download(ime.service, WhisperModelStore.fetchCatalog().single())
        val mic = ime.key("🎤")
        // A hold while the dictation is still processed records nothing, and the next one records.
        dictate(ime, speech("hello world")) {
            ime.touch(mic, MotionEvent.ACTION_DOWN)
            ime.advance(KeyboardUiPlanner.HOLD_TO_RECORD_DELAY_MILLIS)
        }
        ime.touch(mic, MotionEvent.ACTION_UP)
        val entry = ime.service.settingsStore.history().single()
        // The history entry holds the raw transcript between "RAW: " and the REFINED line, and the
        // committed text must equal its local refinement.
        val raw = entry.substringAfter("RAW: ").substringBefore("\nREFINED: ")
        assertTrue(raw.isNotBlank())
        assertEquals(LittleWhisperProcessor.refineDictation(raw, ime.service.settings), ime.text)
        assertEquals("RAW: $raw\nREFINED: ${ime.text}", entry)
        assertEquals("Eingefügt", ime.status)
        ime.touch(ime.key("🎤"), MotionEvent.ACTION_DOWN)
        ime.advance(KeyboardUiPlanner.HOLD_TO_RECORD_DELAY_MILLIS)
        // Once processing has ended, a new hold starts recording again, and the test then waits
        // for it to stop.
        assertTrue(ime.service.isListening)
        ime.touch(ime.key("🎤"), MotionEvent.ACTION_UP)
        ime.waitFor(60) { !ime.service.isListening }
    }

    @Test
    fun holdingMicWithKeyTranscribesAndRefinesThroughOpenRouter() {
        val ime = ImeHarness()
        ime.service.apiKeys.saveProviderApiKey(LlmProvider.OPENROUTER, "sk-or-test")
        ime.service.settingsStore.saveOpenRouterTranscriptionModel("openai/gpt-4o-audio-preview")
        dictate(ime, speech("hello world"))
        // Takes the first two recorded requests: the audio transcription, then the text
        // refinement.
        val (transcription, refine) = StandInServer.requests.map { JSONObject(it.body) }
        assertEquals("openai/gpt-4o-audio-preview", transcription.getString("model"))
        assertTrue(transcription.toString().contains("\"input_audio\""))
        // messages[1] carries the raw transcript as the user content.
        val raw = refine.getJSONArray("messages").getJSONObject(1).getString("content")
        assertTrue(raw.isNotBlank())
        // The LLM stand-in answers with the user text, so the commit is its answer, not the local refinement.
        assertEquals(raw, ime.text)
        assertEquals("RAW: $raw\nREFINED: $raw", ime.service.settingsStore.history().single())
    }

    /**
     * Holds space past the delay so recognition starts, picks up the newest recognizer shadow and
     * releases; the tests trigger results after the release.
     */
    private fun holdSpace(ime: ImeHarness): ShadowSpeechRecognizer {
        val space = ime.key("Leertaste")
        ime.touch(space, MotionEvent.ACTION_DOWN)
        ime.advance(KeyboardUiPlanner.HOLD_TO_RECORD_DELAY_MILLIS)
        val recognizer = Shadow.extract<ShadowSpeechRecognizer>(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        ime.touch(space, MotionEvent.ACTION_UP)
        return recognizer
    }

    @Test
    fun holdingSpaceCommitsTheRecognizedText() {
        val ime = ImeHarness()
        val recognizer = holdSpace(ime)
        // The recognizer result goes through the same refineDictation as the mic path.
        recognizer.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("ähm hallo komma welt")) })
        ime.waitFor { ime.text.isNotEmpty() }
        assertEquals(LittleWhisperProcessor.refineDictation("ähm hallo komma welt", ime.service.settings), ime.text)
    }

    @Test
    fun aSpokenSnippetTriggerCommitsItsExpansion() {
        val ime = ImeHarness()
        holdSpace(ime).triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("/todo")) })
        ime.waitFor { ime.text.isNotEmpty() }
        // The trigger text is replaced by its expansion instead of being refined.
        assertEquals("TODO:\n- \n- \n- ", ime.text)
        // The history chip pastes the whole refined text again, all of its lines.
        ime.tap("🕘 Letztes")
        assertEquals("TODO:\n- \n- \n- TODO:\n- \n- \n-", ime.text)
    }

    @Test
    fun noMatchAfterReleaseWithNothingHeardShowsNoSpeech() {
        val ime = ImeHarness()
        holdSpace(ime).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        ime.idle()
        // A no-match after a release with nothing heard shows the speech-timeout message.
        assertEquals(speechErrorMessage(SpeechRecognizer.ERROR_SPEECH_TIMEOUT), ime.status)
        assertEquals("", ime.text)
    }
}
