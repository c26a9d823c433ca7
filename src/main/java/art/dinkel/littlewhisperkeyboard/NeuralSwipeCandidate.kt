package art.dinkel.littlewhisperkeyboard

/**
 * One glide-typing candidate with its combined score and the trace and context parts behind it.
 */
data class NeuralSwipeCandidate(
    val word: String,
    val score: Float,
    val traceScore: Float,
    val contextScore: Float,
)
