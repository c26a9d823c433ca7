/*
 * Turns Android SpeechRecognizer error codes into German messages for the user, and falls back to
 * a generic text holding the raw number for any code without its own branch.
 */
package art.dinkel.littlewhisperkeyboard

import android.speech.SpeechRecognizer

/**
 * A pure lookup: for example, an unmatched code 42 gives "Spracherkennung Fehler 42".
 */
fun speechErrorMessage(error: Int): String = when (error) {
    SpeechRecognizer.ERROR_AUDIO -> "Audiofehler bei der Aufnahme."
    SpeechRecognizer.ERROR_CLIENT -> "Spracherkennung abgebrochen."
    SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Mikrofonrechte fehlen."
    SpeechRecognizer.ERROR_NETWORK -> "Netzwerkfehler bei Android-Spracherkennung."
    SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "Spracherkennung: Netzwerk-Timeout."
    SpeechRecognizer.ERROR_NO_MATCH -> "Nichts verstanden – bitte nochmal sprechen."
    SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "Spracherkennung ist noch beschäftigt."
    SpeechRecognizer.ERROR_SERVER -> "Android-Spracherkennungsdienst antwortet nicht."
    SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "Keine Sprache erkannt."
    else -> "Spracherkennung Fehler $error"
}
