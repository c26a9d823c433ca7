/*
 * Maps a recorder amplitude to a speech flag, a level from 0 to 7, and a twelve-bar text wave
 * followed by a status line.
 */
package art.dinkel.littlewhisperkeyboard

import kotlin.math.abs

/** Bildet die Aufnahme-Amplitude auf Pegel, Wellenanzeige und Statustext ab. */
internal object RecordingVisualizerPolicy {
    private val bars = listOf("▁", "▂", "▃", "▄", "▅", "▆", "▇", "█")

    fun speechDetected(amplitude: Int, threshold: Int = 1_800): Boolean =
        amplitude >= threshold

    fun level(amplitude: Int): Int = when {
        amplitude <= 0 -> 0
        // Levels step every 1,500 units: 4,500 gives 3, and anything at or above 12,000 is capped
        // at 7.
        amplitude >= 12_000 -> 7
        else -> (amplitude / 1_500).coerceIn(0, 7)
    }

    fun statusLabel(speechDetected: Boolean): String =
        (if (speechDetected) "Sprache erkannt" else "Höre zu") + " · loslassen zum Verarbeiten"

    fun render(amplitude: Int, speechDetected: Boolean): String {
        val centralLevel = level(amplitude)
        val wave = (0..11).joinToString(separator = "") { index ->
            val distance = abs(index - 5)
            // Bars drop one step for every two positions away from index 5, so level 4 yields
            // 2,2,3,3,4,4,4,3,3,2,2,1.
            val lift = centralLevel - (distance / 2)
            bars[lift.coerceIn(0, bars.lastIndex)]
        }
        val label = if (speechDetected) "Sprache erkannt" else "Höre zu"
        return "$wave\n$label · loslassen zum Verarbeiten"
    }
}
