/*
 * The five categories of clipboard candidate: URL, phone, date, address or plain text.
 */
package art.dinkel.littlewhisperkeyboard

enum class ClipboardCandidateType { URL, PHONE, DATE, ADDRESS, TEXT }
