/*
 * Four visualizer styles, each carrying its human-readable display label.
 */
package art.dinkel.littlewhisperkeyboard

enum class VisualizerStyle(val label: String) {
    WAVE("Wave"),
    BARS("Bars"),
    PULSE("Pulse"),
    LINE("Line")
}
