/*
 * Turns a JSON model catalog into WhisperModelPack values, and rejects the whole catalog at the
 * first failed check. parse checks the size limit, schema version and entry count, then field
 * rules for each entry. It leaves download-URL checks to isTrustedModelUrl. Failed requires throw
 * IllegalArgumentException, and missing or mistyped fields throw JSONException, so callers get a
 * complete list or an exception.
 */
package art.dinkel.littlewhisperkeyboard

import java.net.URI
import org.json.JSONException
import org.json.JSONObject

object WhisperModelCatalog {
    const val CANONICAL_CATALOG_URL = "https://models.example/catalog.json"
    internal const val MAX_CATALOG_BYTES = 256 * 1024
    private val sha256 = Regex("[a-f0-9]{64}")
    /**
     * matches needs the whole string: 1 to 64 characters, the first a lowercase letter or digit.
     */
    private val id = Regex("[a-z0-9][a-z0-9._-]{0,63}")

    @Throws(JSONException::class)
    fun parse(json: String): List<WhisperModelPack> {
        // The limit counts UTF-8 bytes (262144), so multi-byte text hits it with fewer characters.
        require(json.toByteArray(Charsets.UTF_8).size <= MAX_CATALOG_BYTES) { "Catalog is too large" }
        val root = JSONObject(json)
        require(root.getInt("schemaVersion") == 1) { "Unsupported catalog schema" }
        val models = root.getJSONArray("models")
        require(models.length() <= 20) { "Too many models" }
        val ids = linkedSetOf<String>()
        val hashes = linkedSetOf<String>()
        return (0 until models.length()).map { index ->
            val entry = models.getJSONObject(index)
            require(entry.getString("engine") == "whisper.cpp")
            require(entry.getString("type") == "asr")
            require(entry.getString("format") == "ggml")
            val modelId = entry.getString("id")
            val hash = entry.getString("sha256")
            // add returns false on a repeat, so the second entry reusing an ID fails. Because &&
            // short-circuits, a malformed ID is never added to the set.
            require(id.matches(modelId) && ids.add(modelId)) { "Invalid or duplicate model ID" }
            require(sha256.matches(hash) && hashes.add(hash)) { "Invalid or duplicate model hash" }
            val size = entry.getLong("sizeBytes")
            require(size in 1..999_999_999) { "Invalid model size" }
            val url = entry.getString("url")
            require(isTrustedModelUrl(url)) { "Untrusted model URL" }
            val languageArray = entry.getJSONArray("languages")
            require(languageArray.length() in 1..100)
            // Repeated language strings collapse here, after the 1..100 count check, so the set
            // can hold fewer entries.
            val languages = (0 until languageArray.length()).map { languageArray.getString(it) }.toSet()
            WhisperModelPack(
                id = modelId,
                name = entry.getString("name").also { require(it.length in 1..120) },
                url = url,
                bytes = size,
                sha256 = hash,
                license = entry.getString("license").also { require(it.length in 1..200) },
                sourceUrl = entry.getString("sourceUrl").also { require(it.length in 1..2000) },
                languages = languages
            )
        }
    }

    /**
     * URI parsing errors are caught and yield false.
     */
    fun isTrustedModelUrl(raw: String): Boolean = runCatching {
        val uri = URI(raw)
        uri.scheme == "https"
            && uri.host == "models.example"
            && uri.port == -1
            && uri.userInfo == null
            && uri.query == null
            && uri.fragment == null
            && uri.path == uri.rawPath
            && uri.normalize().path.startsWith("/models/")
    }.getOrDefault(false)
}
