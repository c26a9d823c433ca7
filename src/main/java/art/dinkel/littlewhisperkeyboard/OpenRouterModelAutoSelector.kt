/*
 * Downloads the OpenRouter model catalog and picks one model id each for text chat, text-to-audio
 * voice output and audio transcription. fetch sends an authorized GET and passes the response body
 * to select. select turns each usable catalog entry into a Candidate, filters the candidates by
 * input and output modalities, and orders them by a preference list, then by total price, then by
 * id. A text model is required, while voice and transcription may be null.
 */
package art.dinkel.littlewhisperkeyboard

import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class OpenRouterModelAutoSelector {
    private data class Candidate(val id: String, val input: Set<String>, val output: Set<String>, val prompt: Double?, val completion: Double?) {
        /**
         * A missing price counts as 1,000,000, so unpriced models sort after priced ones; a prompt
         * price of 0.5 with no completion price totals 1000000.5.
         */
        val totalPrice: Double get() = (prompt ?: UNKNOWN_PRICE) + (completion ?: UNKNOWN_PRICE)
    }

    fun fetch(apiKey: String): OpenRouterModelSelection {
        require(apiKey.isNotBlank()) { "OpenRouter-Schlüssel fehlt" }
        val connection = (URL(MODELS_ENDPOINT).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15_000
            readTimeout = 15_000
            setRequestProperty("Authorization", "Bearer $apiKey")
            setRequestProperty("X-Title", "Little Whisper Keyboard")
        }
        try {
            require(connection.responseCode == HttpURLConnection.HTTP_OK) { "OpenRouter-Modellliste nicht verfügbar" }
            // A length of -1 means the server sent no length and is accepted; only a declared size
            // above 1,000,000 bytes is rejected.
            require(connection.contentLengthLong in -1L..1_000_000L) { "OpenRouter-Antwort zu groß" }
            return select(connection.inputStream.bufferedReader().use { it.readText() })
        } finally { connection.disconnect() }
    }

    internal fun select(json: String): OpenRouterModelSelection {
        val data = JSONObject(json).getJSONArray("data")
        val candidates = (0 until data.length()).mapNotNull { index ->
            val item = data.optJSONObject(index) ?: return@mapNotNull null
            // An entry whose id is empty, longer than 160 characters or starts with punctuation is
            // dropped instead of failing the whole parse.
            val id = item.optString("id").trim().takeIf { MODEL_ID.matches(it) } ?: return@mapNotNull null
            val architecture = item.optJSONObject("architecture") ?: return@mapNotNull null
            val input = architecture.stringSet("input_modalities")
            val output = architecture.stringSet("output_modalities")
            val pricing = item.optJSONObject("pricing")
            Candidate(id, input, output, pricing?.decimal("prompt"), pricing?.decimal("completion"))
        }
        val text = candidates.filter { "text" in it.input && "text" in it.output }
            .minWithOrNull(compareBy<Candidate>({ textRank(it.id) }, { it.totalPrice }, { it.id }))?.id
            ?: error("Kein nutzbares Textmodell im OpenRouter-Katalog")
        val voice = candidates.filter { "text" in it.input && "audio" in it.output }
            .minWithOrNull(compareBy<Candidate>({ voiceRank(it.id) }, { it.totalPrice }, { it.id }))?.id
        val transcription = candidates.filter { "audio" in it.input && "text" in it.output }
            .minWithOrNull(compareBy<Candidate>({ transcriptionRank(it.id) }, { it.totalPrice }, { it.id }))?.id
        return OpenRouterModelSelection(text, voice, transcription)
    }

    private fun JSONObject.stringSet(name: String): Set<String> {
        val values = optJSONArray(name) ?: return emptySet()
        // Values are lowercased so that "Text" still matches the "text" filters.
        return (0 until values.length()).map { values.optString(it).lowercase(Locale.ROOT) }.filter { it.isNotBlank() }.toSet()
    }

    /**
     * Prices come as strings; a non-numeric or negative value becomes null and is then priced as
     * UNKNOWN_PRICE.
     */
    private fun JSONObject.decimal(name: String): Double? = optString(name).toDoubleOrNull()?.takeIf { it >= 0 }
    /**
     * Every unlisted id shares the rank equal to the list size, so it sorts after each listed id.
     */
    private fun textRank(id: String) = TEXT_BALANCED.indexOf(id).takeIf { it >= 0 } ?: TEXT_BALANCED.size
    private fun voiceRank(id: String) = VOICE_BALANCED.indexOf(id).takeIf { it >= 0 } ?: VOICE_BALANCED.size
    private fun transcriptionRank(id: String) = TRANSCRIPTION_BALANCED.indexOf(id).takeIf { it >= 0 } ?: TRANSCRIPTION_BALANCED.size

    companion object {
        private const val MODELS_ENDPOINT = "https://openrouter.ai/api/v1/models"
        private const val UNKNOWN_PRICE = 1_000_000.0
        private val MODEL_ID = Regex("[A-Za-z0-9][A-Za-z0-9._:/-]{0,159}")
        private val TEXT_BALANCED = listOf("google/gemini-2.5-flash", "openai/gpt-4o-mini", "openai/gpt-4.1-mini")
        private val VOICE_BALANCED = listOf("openai/gpt-audio-mini", "openai/gpt-4o-audio-preview")
        private val TRANSCRIPTION_BALANCED = listOf("openai/gpt-4o-audio-preview", "openai/gpt-audio-mini")
    }
}
