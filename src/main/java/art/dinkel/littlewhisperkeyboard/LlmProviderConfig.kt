/*
 * Pairs a provider with a model name, defaulting to the provider's first model, and throws
 * IllegalArgumentException on construction if the name fails isValidModel.
 */
package art.dinkel.littlewhisperkeyboard

data class LlmProviderConfig(
    val provider: LlmProvider = LlmProvider.OPENROUTER,
    val model: String = provider.defaultModel
) {
    init {
        require(isValidModel(provider, model)) { "Ungültige Modell-ID" }
    }

    companion object {
        /**
         * Checks format only: 1 to 160 characters, starting alphanumeric. Gemini names may not
         * contain ':' or '/', so "openai/gpt-4o-mini" fails for Gemini.
         */
        fun isValidModel(provider: LlmProvider, model: String): Boolean {
            if (model.length !in 1..160) return false
            val pattern = if (provider == LlmProvider.GEMINI) "[A-Za-z0-9][A-Za-z0-9._-]*" else "[A-Za-z0-9][A-Za-z0-9._:/-]*"
            return model.matches(Regex(pattern))
        }
    }
}
