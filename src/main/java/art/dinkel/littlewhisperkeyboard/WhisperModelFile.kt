/*
 * Holds one File reference, readable only within the module.
 */
package art.dinkel.littlewhisperkeyboard

import java.io.File

class WhisperModelFile(internal val file: File)
