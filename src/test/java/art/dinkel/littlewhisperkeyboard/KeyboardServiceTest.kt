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
        assertEquals("Hallo welt", ime.text)
        ime.tap("⇧")
        ime.tap("⇧")
        ime.type("ok")
        assertEquals("Hallo weltOK", ime.text)
        ime.tap("⇪")
        ime.tap("⌫")
        val a = ime.key("a")
        ime.touch(a, MotionEvent.ACTION_DOWN)
        ime.advance(ViewConfiguration.getLongPressTimeout() + 50L)
        ime.touch(a, MotionEvent.ACTION_UP)
        ime.tap("⏎")
        assertEquals("Hallo weltOä\n", ime.text)
    }

    @Test
    fun swipeOnBackspaceDeletesWordsAndSwipingBackTakesItBack() {
        val ime = ImeHarness()
        ime.editText.setText("eins zwei drei ")
        ime.editText.setSelection(15)
        val backspace = ime.key("⌫")
        val step = ime.service.dp(24).toFloat()
        val startX = 2000f
        ime.touch(backspace, MotionEvent.ACTION_DOWN, startX)
        ime.touch(backspace, MotionEvent.ACTION_MOVE, startX - 2.5f * step)
        assertEquals("Löscht: zwei drei · zurückwischen nimmt zurück", ime.status)
        ime.touch(backspace, MotionEvent.ACTION_MOVE, startX - 0.5f * step)
        ime.touch(backspace, MotionEvent.ACTION_UP, startX - 0.5f * step)
        assertEquals("eins zwei drei ", ime.text)
        ime.touch(backspace, MotionEvent.ACTION_DOWN, startX)
        ime.touch(backspace, MotionEvent.ACTION_MOVE, startX - 2.5f * step)
        ime.touch(backspace, MotionEvent.ACTION_UP, startX - 2.5f * step)
        assertEquals("eins  ", ime.text)

        val secret = ImeHarness(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        secret.editText.setText("geheim wort")
        secret.editText.setSelection(11)
        val hidden = secret.key("⌫")
        secret.touch(hidden, MotionEvent.ACTION_DOWN, startX)
        secret.touch(hidden, MotionEvent.ACTION_MOVE, startX - 2.5f * step)
        secret.touch(hidden, MotionEvent.ACTION_UP, startX - 2.5f * step)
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
        val threshold = KeyboardTouchPolicy.SPACE_CURSOR_MOVE_THRESHOLD_DP * space.resources.displayMetrics.density
        ime.touch(space, MotionEvent.ACTION_DOWN, 500f)
        ime.touch(space, MotionEvent.ACTION_MOVE, 500f - 2.2f * threshold)
        assertEquals(5, ime.editText.selectionStart)
        ime.touch(space, MotionEvent.ACTION_MOVE, 500f - 1.2f * threshold)
        ime.touch(space, MotionEvent.ACTION_UP, 500f - 1.2f * threshold)
        assertEquals(9, ime.editText.selectionStart)
        assertEquals("eins zwei drei", ime.text)
    }

    @Test
    fun glidingOverLetterKeysCommitsTheWord() {
        val ime = ImeHarness()
        ime.type("ok ")
        val h = ime.key("h")
        val origin = IntArray(2).also(h::getLocationOnScreen)
        ime.touch(h, MotionEvent.ACTION_DOWN)
        "halo".forEach { letter ->
            val key = ime.key(letter.toString())
            val at = IntArray(2).also(key::getLocationOnScreen)
            ime.touch(h, MotionEvent.ACTION_MOVE, at[0] - origin[0] + key.width / 2f, at[1] - origin[1] + key.height / 2f)
        }
        ime.touch(h, MotionEvent.ACTION_UP, 0f, 0f)
        assertEquals("Ok hallo ", ime.text)
    }

    @Test
    fun suggestionChipsInsertWordsAndOpenGifSearchButNeverInPasswordFields() {
        val ime = ImeHarness()
        ime.type("ich bin")
        ime.tap("bitte")
        assertEquals("Ich bin bitte ", ime.text)
        ime.tap("GIF")
        val browse = shadowOf(ime.service).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browse.action)
        assertTrue(browse.dataString!!.startsWith("https://giphy.com/search/"))

        (ime.service.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("x", "www.example.org"))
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
        assertEquals("Gut. Hallo, welt", ime.text)
    }
}
