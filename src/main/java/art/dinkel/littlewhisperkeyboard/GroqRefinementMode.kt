/*
 * Selects the prompt, temperature and token limit that GroqRefinementClient.buildPayload uses.
 */
package art.dinkel.littlewhisperkeyboard

enum class GroqRefinementMode {
    DICTATION_CLEANUP,
    INSTRUCTION,
}
