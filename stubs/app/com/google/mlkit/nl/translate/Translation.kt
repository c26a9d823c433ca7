// Stand-in for ML Kit's on-device translation (com.google.mlkit.nl.translate of
// com.google.mlkit:translate, which is not served): Translation, TranslatorOptions, Translator and
// TranslateRemoteModel with only the members the translation activity calls. A model download
// succeeds when Debian's apertium has the pair (`apertium -l`); translate() hands the text to
// `apertium -u <src>-<tgt>` (ISO 639-3 codes, -u: no unknown-word marks), off the main thread.
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.RemoteModel
import com.google.mlkit.common.model.RemoteModelManager
import java.io.Closeable
import java.util.Locale
import java.util.concurrent.Executors

@ConsistentCopyVisibility
data class TranslateRemoteModel internal constructor(val language: String) : RemoteModel()

class TranslatorOptions private constructor(internal val source: String, internal val target: String) {
    class Builder {
        private var source = ""
        private var target = ""

        fun setSourceLanguage(language: String) = apply { source = language }

        fun setTargetLanguage(language: String) = apply { target = language }

        fun build() = TranslatorOptions(source, target)
    }
}

object Translation {
    @JvmStatic
    fun getClient(options: TranslatorOptions): Translator = Translator(options)
}

class Translator internal constructor(private val options: TranslatorOptions) : Closeable {
    private val models = listOf(TranslateRemoteModel(options.source), TranslateRemoteModel(options.target))
    private val mode = listOf(options.source, options.target).joinToString("-") { Locale.forLanguageTag(it).isO3Language }
    private val store = RemoteModelManager.getInstance().downloaded

    fun downloadModelIfNeeded(): Task<Void?> = Tasks.call(worker) {
        check(mode in apertium("-l").lines().map(String::trim)) { "No translation model for $mode" }
        store += models
        null
    }

    fun translate(text: String): Task<String> = Tasks.call(worker) {
        check(store.containsAll(models)) { "Translation model for $mode is not downloaded" }
        apertium("-u", mode, input = text).trim()
    }

    override fun close() {}

    private fun apertium(vararg args: String, input: String = ""): String {
        val process = ProcessBuilder(listOf("apertium") + args).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        process.outputStream.use { it.write(input.toByteArray()) }
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "apertium ${args.joinToString(" ")} failed" }
        return output
    }

    private companion object {
        val worker = Executors.newSingleThreadExecutor { Thread(it, "mlkit-translate").apply { isDaemon = true } }
    }
}
