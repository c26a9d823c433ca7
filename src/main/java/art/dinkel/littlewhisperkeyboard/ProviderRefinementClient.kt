/*
 * Sends dictated text to one of several hosted language-model APIs for cleanup and returns the
 * refined text. refine checks the input, opens a POST connection through the injectable
 * openConnection factory, sets provider-specific auth headers, writes the body from buildPayload,
 * checks the status and size, and passes the bounded body to parseResponse. buildPayload starts
 * from GroqRefinementClient's chat payload and either reshapes it for Anthropic and Gemini or
 * adjusts it for certain models. parseResponse pulls the model text for each provider, reads a
 * JSON object from it and returns its trimmed "text" field. Every failure leaves refine as an
 * IOException.
 */
package art.dinkel.littlewhisperkeyboard

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

class ProviderRefinementClient(private val config: LlmProviderConfig, private val openConnection: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection }) {
    // Raw text must be non-blank and at most 16,000 characters; mode is passed straight through to
    // buildPayload.
    fun refine(raw: String, settings: KeyboardSettings, apiKey: String, mode: GroqRefinementMode = GroqRefinementMode.DICTATION_CLEANUP): String {
        // The API key must be non-empty printable ASCII without whitespace
        require(raw.isNotBlank() && raw.length <= MAX_TEXT_CHARS) { "Text ist leer oder zu lang" }; val key = apiKey.trim(); require(key.isNotEmpty() && key.length <= 4096 && key.all { it.code in 33..126 }) { "Ungültiger API-Schlüssel" }
        var connection: HttpURLConnection? = null
        // ProviderFailure is caught before Exception so its message survives; any other error,
        // including parse failures and readBounded's size error, becomes a generic message.
        try {
            // Redirects are not followed, so a 3xx reply fails at the status check below.
            connection = openConnection(URL(endpoint(config))).apply { requestMethod = "POST"; instanceFollowRedirects = false; connectTimeout = 15_000; readTimeout = 60_000; doOutput = true
                setRequestProperty("Accept", "application/json"); setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // Anthropic takes x-api-key plus a version header, Gemini takes x-goog-api-key,
                // and the remaining providers take a Bearer token.
                when (config.provider) { LlmProvider.ANTHROPIC -> { setRequestProperty("x-api-key", key); setRequestProperty("anthropic-version", "2023-06-01") }; LlmProvider.GEMINI -> setRequestProperty("x-goog-api-key", key); else -> setRequestProperty("Authorization", "Bearer $key") }
                if (config.provider == LlmProvider.OPENROUTER) setRequestProperty("X-Title", "Little Whisper Keyboard")
            }
            val payload = buildPayload(raw, settings, config, mode).toString().toByteArray(Charsets.UTF_8)
            // Fixed-length streaming needs the exact byte count, which is why the size comes from
            // the UTF-8 bytes rather than the string length.
            connection.setFixedLengthStreamingMode(payload.size); connection.outputStream.use { it.write(payload) }
            val code = connection.responseCode; if (code !in 200..299) throw ProviderFailure("${config.provider.label}: HTTP $code. Schlüssel, Modell und Kontingent prüfen.")
            // contentLengthLong is -1 when the length is not declared, so this passes and
            // readBounded enforces the cap while reading.
            if (connection.contentLengthLong > MAX_RESPONSE_BYTES) throw ProviderFailure("KI-Antwort ist zu groß")
            return parseResponse(config.provider, connection.inputStream.use(::readBounded))
        } catch (e: ProviderFailure) { throw IOException(e.message) } catch (e: Exception) { throw IOException("${config.provider.label}: Keine vollständige, gültige KI-Antwort erhalten.") } finally { connection?.disconnect() }
    }
    private class ProviderFailure(message: String) : IOException(message)
    companion object {
        const val MAX_TEXT_CHARS = 16_000; const val MAX_RESPONSE_BYTES = 256 * 1024
        /**
         * Only Gemini puts the model name in the URL path; the others carry it in the body.
         */
        fun endpoint(config: LlmProviderConfig) = when (config.provider) { LlmProvider.GROQ -> "https://api.groq.com/openai/v1/chat/completions"; LlmProvider.OPENAI -> "https://api.openai.com/v1/chat/completions"; LlmProvider.OPENROUTER -> "https://openrouter.ai/api/v1/chat/completions"; LlmProvider.ANTHROPIC -> "https://api.anthropic.com/v1/messages"; LlmProvider.GEMINI -> "https://generativelanguage.googleapis.com/v1beta/models/${config.model}:generateContent" }
        /**
         * The cap is checked before each chunk is written: with 262,000 bytes buffered, a
         * 4,096-byte read would exceed 262,144 and throws.
         */
        internal fun readBounded(input: InputStream): String = ByteArrayOutputStream().use { output -> val buffer = ByteArray(4096); while (true) { val n = input.read(buffer); if (n < 0) break; if (output.size() + n > MAX_RESPONSE_BYTES) throw IOException("KI-Antwort ist zu groß"); output.write(buffer, 0, n) }; output.toString("UTF-8") }
        fun buildPayload(raw: String, settings: KeyboardSettings, config: LlmProviderConfig, mode: GroqRefinementMode = GroqRefinementMode.DICTATION_CLEANUP): JSONObject {
            // The system prompt is read from the first message of the Groq-style payload.
            val base = GroqRefinementClient.buildPayload(raw, settings, config.model, mode); val system = base.getJSONArray("messages").getJSONObject(0).getString("content")
            return when (config.provider) {
                // Anthropic gets the system prompt as a top-level field and the raw text as the
                // only user message.
                LlmProvider.ANTHROPIC -> JSONObject().put("model", config.model).put("max_tokens", base.getInt("max_tokens")).put("temperature", base.getDouble("temperature")).put("system", system).put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", raw)))
                // Gemini asks for a JSON response with a fixed limit of 4,096 output tokens.
                LlmProvider.GEMINI -> JSONObject().put("systemInstruction", JSONObject().put("parts", JSONArray().put(JSONObject().put("text", system)))).put("contents", JSONArray().put(JSONObject().put("role", "user").put("parts", JSONArray().put(JSONObject().put("text", raw))))).put("generationConfig", JSONObject().put("temperature", base.getDouble("temperature")).put("maxOutputTokens", 4096).put("responseMimeType", "application/json"))
                else -> base.apply {
                    // Groq gpt-oss models get 2048 max_tokens and low reasoning effort.
                    if (config.provider == LlmProvider.GROQ && config.model.startsWith("openai/gpt-oss")) { put("max_tokens", 2048); put("reasoning_effort", "low") }
                    // Any OpenAI model whose name starts with "o" or "gpt-5" has temperature
                    // removed and uses max_completion_tokens of 4096 in place of max_tokens.
                    if (config.provider == LlmProvider.OPENAI && (config.model.startsWith("o") || config.model.startsWith("gpt-5"))) { remove("temperature"); put("max_completion_tokens", 4096); remove("max_tokens") }
                }
            }
        }
        fun parseResponse(provider: LlmProvider, body: String): String {
            // The limit is measured in UTF-8 bytes, matching readBounded.
            require(body.toByteArray(Charsets.UTF_8).size <= MAX_RESPONSE_BYTES) { "KI-Antwort ist zu groß" }
            // In the default case the first choice must finish with "stop", its refusal must be
            // absent or null, and it must have no tool_calls.
            val root = JSONObject(body); val content = when (provider) {
                // Only end_turn replies are accepted, and every content block must be text; the
                // blocks are joined without separators.
                LlmProvider.ANTHROPIC -> { require(root.optString("stop_reason") == "end_turn") { "Unvollständige KI-Antwort" }; root.getJSONArray("content").let { a -> require(a.length() > 0); (0 until a.length()).joinToString("") { i -> a.getJSONObject(i).also { require(it.getString("type") == "text") }.getString("text") } } }
                // A blocked prompt is rejected and the first candidate must finish with STOP; a
                // part flagged as thought fails the response rather than being skipped.
                LlmProvider.GEMINI -> { require(!root.has("promptFeedback") || !root.getJSONObject("promptFeedback").has("blockReason")); root.getJSONArray("candidates").getJSONObject(0).also { require(it.optString("finishReason") == "STOP") { "Unvollständige KI-Antwort" } }.getJSONObject("content").getJSONArray("parts").let { p -> (0 until p.length()).joinToString("") { i -> p.getJSONObject(i).also { require(!it.optBoolean("thought", false)) }.getString("text") } } }
                else -> root.getJSONArray("choices").getJSONObject(0).also { require(it.optString("finish_reason") == "stop") { "Unvollständige KI-Antwort" } }.getJSONObject("message").also { require(it.isNull("refusal") && !it.has("tool_calls")) }.getString("content")
            }
            // The reply must contain a JSON object whose "text" field holds the result.
            val text = JSONObject(GroqRefinementClient.extractJsonObject(content)).get("text")
            // The output gets the same 16,000-character limit as the input.
            require(text is String && text.isNotBlank() && text.length <= MAX_TEXT_CHARS) { "Ungültiger KI-Text" }
            return text.trim()
        }
    }
}
