/*
 * Immutable pair of a trigger and its expansion, with data-class value equality.
 */
package art.dinkel.littlewhisperkeyboard

data class Snippet(val trigger: String, val expansion: String)
