/*
 * Lists how a quick action handles dictated text before insertion.
 */
package art.dinkel.littlewhisperkeyboard

enum class QuickActionProcessing { LOCAL_REFINEMENT, GROQ_REFINEMENT, DIRECT_INSERT }
