/*
 * Lists the supported LLM providers, each with an id, a display label and its suggested models,
 * the first of which is the default.
 */
package art.dinkel.littlewhisperkeyboard

enum class LlmProvider(val id: String, val label: String, val models: List<String>) {
    GROQ("groq", "Groq", listOf("openai/gpt-oss-20b", "llama-3.1-8b-instant", "llama-3.3-70b-versatile")),
    OPENAI("openai", "OpenAI", listOf("gpt-4o-mini", "gpt-4o")),
    OPENROUTER("openrouter", "OpenRouter", listOf("openai/gpt-4o-mini", "google/gemini-2.5-flash", "meta-llama/llama-3.3-70b-instruct")),
    ANTHROPIC("anthropic", "Anthropic", listOf("claude-haiku-4-5", "claude-sonnet-4-5")),
    GEMINI("gemini", "Google Gemini", listOf("gemini-2.5-flash", "gemini-2.5-pro"));

    val defaultModel: String get() = models.first()

    companion object {
        // A null or unknown id falls back to OPENROUTER, so lookup never fails.
        fun fromId(id: String?): LlmProvider = entries.firstOrNull { it.id == id } ?: OPENROUTER
    }
}
