/*
 * Kinds of rows the keyboard can show above its keys.
 */
package art.dinkel.littlewhisperkeyboard

enum class KeyboardTopRow { VOICE_CONTROLS, QUICK_ACTIONS, GROQ_ACTIONS }
