/*
 * Defines loading, saving and clearing of API keys, where each has-method is true when the
 * matching load returns non-null.
 */
package art.dinkel.littlewhisperkeyboard

interface ApiKeySettingsStore {
    fun loadGroqApiKey(): String?
    fun hasGroqApiKey(): Boolean = loadGroqApiKey() != null
    fun saveGroqApiKey(value: String)
    fun clearGroqApiKey()
    /**
     * With these defaults a store can support only the Groq key: provider loads return null and
     * provider writes throw UnsupportedOperationException.
     */
    fun loadProviderApiKey(provider: LlmProvider): String? = null

    fun hasProviderApiKey(provider: LlmProvider): Boolean = loadProviderApiKey(provider) != null

    fun saveProviderApiKey(provider: LlmProvider, value: String) {
        throw UnsupportedOperationException("Provider-Schlüssel nicht unterstützt")
    }

    fun clearProviderApiKey(provider: LlmProvider) {
        throw UnsupportedOperationException("Provider-Schlüssel nicht unterstützt")
    }
}
