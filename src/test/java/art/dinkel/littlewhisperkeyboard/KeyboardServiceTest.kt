/*
 * Checks the keyboard's own touch handling through ImeHarness: typing with auto-capitals, shift
 * and caps lock, and long-press alternates. It also covers backspace swipes and holds with their
 * word preview, cursor moves by dragging space, gliding over letters, suggestion chips and the
 * local refine chip. Each assertion reads the field text, the cursor or the status line after
 * synthetic touches. Two tests open a second harness with a password input type to check that word
 * previews and chips stay off there.
 */
package art.dinkel.littlewhisperkeyboard

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.text.InputType
import android.view.MotionEvent
import android.view.ViewConfiguration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KeyboardServiceTest {
    @Test
    fun typesWithAutoCapitalShiftLongPressEnterAndBackspace() {
        val ime = ImeHarness()
        ime.type("hallo welt")
        // The first letter is capitalized automatically, and "welt" stays lower case.
        assertEquals("Hallo welt", ime.text)
        ime.tap("⇧")
        // A second shift tap switches to caps lock, so both letters of "ok" come out upper case
        // and the key then shows ⇪.
        ime.tap("⇧")
        ime.type("ok")
        assertEquals("Hallo weltOK", ime.text)
        // Tapping ⇪ ends caps lock; the long press on "a" then gives a lower-case "ä" in place of
        // the deleted "K".
        ime.tap("⇪")
        ime.tap("⌫")
        ime.longPress("a")
        ime.tap("⏎")
        assertEquals("Hallo weltOä\n", ime.text)
    }

    @Test
    fun swipeOnBackspaceDeletesWordsAndSwipingBackTakesItBack() {
        val ime = ImeHarness()
        ime.editText.setText("eins zwei drei ")
        ime.editText.setSelection(15)
        val backspace = ime.key("⌫")
        // One word step is 24 dp in pixels, and the x values are relative to the key.
        val step = ime.service.dp(24).toFloat()
        val startX = 2000f
        fun swipe(harness: ImeHarness, steps: Float) {
            val key = harness.key("⌫")
            harness.touch(key, MotionEvent.ACTION_DOWN, startX)
            harness.touch(key, MotionEvent.ACTION_MOVE, startX - steps * step)
            harness.touch(key, MotionEvent.ACTION_UP, startX - steps * step)
        }
        ime.touch(backspace, MotionEvent.ACTION_DOWN, startX)
        // Moving 2.5 steps left previews two words, "zwei drei", in the status without deleting
        // them yet.
        ime.touch(backspace, MotionEvent.ACTION_MOVE, startX - 2.5f * step)
        assertEquals("Löscht: zwei drei · zurückwischen nimmt zurück", ime.status)
        ime.touch(backspace, MotionEvent.ACTION_MOVE, startX - 0.5f * step)
        // Swiping back to half a step before the release deletes nothing.
        ime.touch(backspace, MotionEvent.ACTION_UP, startX - 0.5f * step)
        assertEquals("eins zwei drei ", ime.text)
        swipe(ime, 2.5f)
        // "zwei drei" is removed but the trailing space after it stays, so two spaces follow
        // "eins".
        assertEquals("eins  ", ime.text)

        val secret = ImeHarness(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        secret.editText.setText("geheim wort")
        secret.editText.setSelection(11)
        swipe(secret, 2.5f)
        // In a password field the status never names the word, and the swipe removes only one
        // character.
        assertFalse(secret.status.contains("wort"))
        assertEquals("geheim wor", secret.text)
    }

    @Test
    fun holdingBackspacePreviewsWordsAndDeletesThemOnRelease() {
        val ime = ImeHarness()
        ime.editText.setText("eins zwei drei")
        ime.editText.setSelection(14)
        val backspace = ime.key("⌫")
        ime.touch(backspace, MotionEvent.ACTION_DOWN)
        // Holding 600 ms past the long-press timeout reaches a two-word preview.
        ime.advance(ViewConfiguration.getLongPressTimeout() + 600L)
        assertEquals("Löscht: zwei drei · zurückwischen nimmt zurück", ime.status)
        ime.touch(backspace, MotionEvent.ACTION_UP)
        assertEquals("eins ", ime.text)
    }

    @Test
    fun dragOnSpaceMovesTheCursorByWords() {
        val ime = ImeHarness()
        ime.editText.setText("eins zwei drei")
        ime.editText.setSelection(14)
        val space = ime.key("Leertaste")
        // The threshold in dp is converted to pixels with the display density.
        val threshold = KeyboardTouchPolicy.SPACE_CURSOR_MOVE_THRESHOLD_DP * space.resources.displayMetrics.density
        ime.touch(space, MotionEvent.ACTION_DOWN, 500f)
        ime.touch(space, MotionEvent.ACTION_MOVE, 500f - 2.2f * threshold)
        // Moving 2.2 thresholds left goes two words back from 14, to the start of "zwei" at 5.
        assertEquals(5, ime.editText.selectionStart)
        ime.touch(space, MotionEvent.ACTION_MOVE, 500f - 1.2f * threshold)
        ime.touch(space, MotionEvent.ACTION_UP, 500f - 1.2f * threshold)
        // Returning to 1.2 thresholds leaves one word step, so the cursor ends at 9, right after
        // "zwei".
        assertEquals(9, ime.editText.selectionStart)
        assertEquals("eins zwei drei", ime.text)
    }

    @Test
    fun glidingOverLetterKeysCommitsTheWord() {
        val ime = ImeHarness()
        ime.type("ok ")
        fun glide(trace: String) {
            val start = ime.key(trace.take(1))
            // Screen positions become offsets from the start key, because every move is sent to
            // that key's view.
            val origin = IntArray(2).also(start::getLocationOnScreen)
            ime.touch(start, MotionEvent.ACTION_DOWN)
            trace.forEach { letter ->
                val key = ime.key(letter.toString())
                val at = IntArray(2).also(key::getLocationOnScreen)
                ime.touch(start, MotionEvent.ACTION_MOVE, at[0] - origin[0] + key.width / 2f, at[1] - origin[1] + key.height / 2f)
            }
            ime.touch(start, MotionEvent.ACTION_UP, 0f, 0f)
        }
        glide("halo")
        // The trace "halo" commits "hallo" with a trailing space, and the earlier "ok" has its
        // capital.
        assertEquals("Ok hallo ", ime.text)
        // A listed word with an umlaut is committed as it is spelled, not in its folded form.
        glide("andern")
        assertEquals("Ok hallo ändern ", ime.text)
    }

    @Test
    fun suggestionChipsInsertWordsAndOpenGifSearchButNeverInPasswordFields() {
        val ime = ImeHarness()
        ime.type("ich bin")
        // "bitte" is offered as the next word after "ich bin" and committed with a space.
        ime.tap("bitte")
        assertEquals("Ich bin bitte ", ime.text)
        // Words from the text and the list keep their umlauts and ß, as next word and as completion.
        ime.editText.setText("Bitte schließen. Bitte")
        ime.editText.setSelection(22)
        ime.type(" ")
        // After a space, "schließen" is offered as the next word, taken from the text.
        ime.tap("schließen")
        ime.tap("l")
        // A long press on "o" gives "ö", so the prefix "lö" completes to "löschen".
        ime.longPress("o")
        ime.tap("löschen")
        assertEquals("Bitte schließen. Bitte schließen löschen ", ime.text)
        ime.tap("GIF")
        // The GIF chip starts an ACTION_VIEW activity for a GIF search page.
        val browse = shadowOf(ime.service).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browse.action)
        assertTrue(browse.dataString!!.startsWith("https://giphy.com/search/"))

        (ime.service.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("x", "www.example.org"))
        // A clipboard entry is set so that a clipboard chip could appear, yet the password field
        // must show none of the chips checked below.
        val secret = ImeHarness(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        secret.type("ich bin")
        val labels = secret.views().map { it.text.toString() }
        assertFalse(labels.any { it == "bitte" || it.startsWith("📋") || it == "GIF" || it == "✨ Polieren" })
    }

    @Test
    fun refineChipReplacesTheLastSentenceWithItsLocalRefinement() {
        val ime = ImeHarness()
        ime.editText.setText("Gut. ähm hallo komma welt")
        ime.editText.setSelection(25)
        ime.tap("✨ Polieren")
        // Only the last sentence is refined: the filler goes, "komma" becomes a comma and the
        // first letter is capitalized.
        assertEquals("Gut. Hallo, welt", ime.text)
        // A dot inside a web address ends no sentence, and a selection after the cursor stays.
        ime.editText.setText("schau auf www.example.org nach komma bitte und mehr")
        // Offsets 42 to 51 select " und mehr"; the text before the cursor is refined and the
        // selection is kept as it is.
        ime.editText.setSelection(42, 51)
        ime.tap("✨ Polieren")
        assertEquals("Schau auf www.example.org nach, bitte und mehr", ime.text)
        // With lists on, the spoken cues "punkt eins" and "punkt zwei" become items, not periods.
        SettingsStore(ime.service).setAutoLists(true)
        ime.editText.setText("Einkauf punkt eins milch punkt zwei brot")
        ime.editText.setSelection(40)
        ime.tap("✨ Polieren")
        // Each "punkt" followed by a number becomes a new line starting with "- ", and each item
        // word is capitalized.
        assertEquals("Einkauf \n- Milch \n- Brot", ime.text)
    }
}
