/*
 * Three shift modes for the keyboard: OFF, ONCE and LOCKED.
 */
package art.dinkel.littlewhisperkeyboard

enum class ShiftState { OFF, ONCE, LOCKED }
