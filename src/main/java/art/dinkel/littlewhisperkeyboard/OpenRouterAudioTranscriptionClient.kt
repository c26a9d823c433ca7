/*
 * Sends one recording to the OpenRouter endpoint from ProviderRefinementClient and returns the
 * transcript text. transcribe first checks the key and the samples. It then packs the samples into
 * a WAV file with wav and Base64-encodes it into a single user message beside a fixed prompt. It
 * posts that message and reads the content of the first choice. Every failure inside the try
 * block, including a failed require check on the answer, reaches the caller as an IOException that
 * carries the cause.
 */
package art.dinkel.littlewhisperkeyboard

import android.util.Base64
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONArray
import org.json.JSONObject

/** Transkribiert eine Aufnahme (16 kHz mono) über OpenRouters Chat-Completions mit einem input_audio-Teil. */
class OpenRouterAudioTranscriptionClient {
    fun transcribe(apiKey: String, model: String, samples: FloatArray): String {
        val key = apiKey.trim()
        // Only printable ASCII without spaces (codes 33..126) is accepted, so the key cannot carry
        // whitespace or control characters into the Authorization header; these checks throw
        // IllegalArgumentException before the try block and are not wrapped.
        require(key.isNotEmpty() && key.length <= 4096 && key.all { it.code in 33..126 }) { "Ungültiger API-Schlüssel" }
        require(samples.isNotEmpty()) { "Keine Aufnahme" }
        val audio = Base64.encodeToString(wav(samples), Base64.NO_WRAP)
        val payload = JSONObject().put("model", model).put("temperature", 0.0).put(
            "messages",
            JSONArray().put(
                JSONObject().put("role", "user").put(
                    "content",
                    JSONArray()
                        .put(JSONObject().put("type", "text").put("text", PROMPT))
                        .put(JSONObject().put("type", "input_audio").put("input_audio", JSONObject().put("data", audio).put("format", "wav"))),
                ),
            ),
        ).toString().toByteArray(Charsets.UTF_8)
        var connection: HttpURLConnection? = null
        try {
            // Redirects are not followed, so the key is sent to OpenRouter only.
            connection = (URL(ProviderRefinementClient.endpoint(LlmProviderConfig(LlmProvider.OPENROUTER, model))).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; instanceFollowRedirects = false; connectTimeout = 15_000; readTimeout = 60_000; doOutput = true
                setRequestProperty("Accept", "application/json"); setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Authorization", "Bearer $key"); setRequestProperty("X-Title", "Little Whisper Keyboard")
            }
            // The fixed length is the UTF-8 byte count of the payload, so the body is streamed
            // unbuffered and must be written exactly once.
            connection.setFixedLengthStreamingMode(payload.size); connection.outputStream.use { it.write(payload) }
            if (connection.responseCode !in 200..299) throw IOException("OpenRouter-Transkription: HTTP ${connection.responseCode}")
            if (connection.contentLengthLong > ProviderRefinementClient.MAX_RESPONSE_BYTES) throw IOException("KI-Antwort ist zu groß")
            val choice = JSONObject(connection.inputStream.use(ProviderRefinementClient::readBounded)).getJSONArray("choices").getJSONObject(0)
            // Only a finish_reason of stop counts as complete; any other reason rejects the answer
            // instead of returning part of it.
            require(choice.optString("finish_reason") == "stop") { "Unvollständige KI-Antwort" }
            val text = choice.getJSONObject("message").getString("content").trim()
            require(text.length <= ProviderRefinementClient.MAX_TEXT_CHARS) { "Transkript zu lang" }
            return text
        } catch (e: Exception) {
            throw IOException("OpenRouter: Keine gültige Transkription erhalten.", e)
        } finally {
            connection?.disconnect()
        }
    }

    companion object {
        const val SAMPLE_RATE = 16_000
        private const val PROMPT = "Transkribiere die Aufnahme wörtlich in ihrer Sprache. Gib nur den gesprochenen Text zurück, ohne Erklärungen."

        /** 16-bit-PCM-WAV (mono) aus Float-Samples im Bereich -1..1. */
        fun wav(samples: FloatArray, sampleRate: Int = SAMPLE_RATE): ByteArray {
            // Two bytes per 16-bit sample: 16 000 samples give 32 000 data bytes, a 32 044-byte
            // buffer and a RIFF size of 32 036.
            val size = samples.size * 2
            return ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN).apply {
                put("RIFF".toByteArray()); putInt(36 + size); put("WAVEfmt ".toByteArray())
                // fmt chunk: size 16, PCM format 1, one channel, the sample rate, a byte rate of
                // rate × 2, block align 2 and 16 bits per sample.
                putInt(16); putShort(1); putShort(1); putInt(sampleRate); putInt(sampleRate * 2); putShort(2); putShort(16)
                put("data".toByteArray()); putInt(size)
                // Scaling by 32768 maps 0.5 to 16384; 1.0 gives 32768, which is clamped to 32767,
                // while -1.0 stays -32768.
                samples.forEach { putShort((it * 32768f).toInt().coerceIn(-32768, 32767).toShort()) }
            }.array()
        }
    }
}
