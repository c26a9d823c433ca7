/*
 * Stores API keys in encrypted shared preferences, keeping the outcome of opening them as a Result
 * so that a failure during construction does not throw. When the store could not be opened, reads
 * return null, while saves and clears rethrow the opening error through getOrThrow. Every write
 * first trims the value, removes the entry when it is blank, and throws if the synchronous commit
 * reports failure. Construction also runs a one-time copy of the legacy Groq key into the
 * per-provider slot, guarded by a migration flag.
 */
package art.dinkel.littlewhisperkeyboard

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class AndroidApiKeySettingsStore(
    private val prefs: Result<SharedPreferences>,
) : ApiKeySettingsStore {
    /**
     * Both encryption schemes are fixed here, and any exception from MasterKey or create is caught
     * in the Result instead of escaping the constructor.
     */
    constructor(context: Context) : this(
        kotlin.runCatching {
            val masterKey = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                context,
                "little_whisper_secure_settings",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        },
    )

    /**
     * Stored values are normalized again on read, so a blank stored string comes back as null and
     * hasGroqApiKey then reports false.
     */
    override fun loadGroqApiKey(): String? =
        prefs.getOrNull()?.getString(KEY_GROQ_API_KEY, null)?.let(ApiKeySanitizer::normalizeGroqApiKey)

    override fun saveGroqApiKey(value: String) {
        // Example: "  gsk_1 " is trimmed to "gsk_1" and stored, while "a b" keeps its inner space
        // (code 32) and fails the require before the store is touched.
        val key = ApiKeySanitizer.normalizeGroqApiKey(value)
        // A blank value removes the key; otherwise only printable ASCII without spaces is accepted.
        require(key == null || (key.length <= 4096 && key.all { it.code in 33..126 })) { "Ungültiger API-Schlüssel" }
        val edit = prefs.getOrThrow().edit()
        if (key == null) edit.remove(KEY_GROQ_API_KEY) else edit.putString(KEY_GROQ_API_KEY, key)
        // commit writes synchronously and returns false on failure, which check turns into an
        // IllegalStateException.
        check(edit.commit()) { "Schlüssel konnte nicht sicher gespeichert werden" }
    }

    override fun clearGroqApiKey() {
        check(prefs.getOrThrow().edit().remove(KEY_GROQ_API_KEY).commit()) { "Schlüssel konnte nicht gelöscht werden" }
    }

    override fun loadProviderApiKey(provider: LlmProvider): String? =
        prefs.getOrNull()?.getString("llm_api_key_" + provider.id, null)?.let(ApiKeySanitizer::normalizeGroqApiKey)

    override fun saveProviderApiKey(provider: LlmProvider, value: String) {
        val key = ApiKeySanitizer.normalizeGroqApiKey(value)
        // A blank value removes the key; otherwise only printable ASCII without spaces is accepted.
        require(key == null || (key.length <= 4096 && key.all { it.code in 33..126 })) { "Ungültiger API-Schlüssel" }
        val edit = prefs.getOrThrow().edit()
        val id = provider.id
        if (key == null) edit.remove("llm_api_key_$id") else edit.putString("llm_api_key_$id", key)
        check(edit.commit()) { "Schlüssel konnte nicht sicher gespeichert werden" }
    }

    override fun clearProviderApiKey(provider: LlmProvider) {
        // Setting the migration flag in the same commit keeps the init step from later copying the
        // legacy Groq key back into the slot that was just cleared.
        check(
            prefs.getOrThrow().edit()
                .remove("llm_api_key_" + provider.id)
                .putBoolean("text_key_migration_v1", true)
                .commit(),
        ) { "Schlüssel konnte nicht gelöscht werden" }
    }

    init {
        // One-time copy of the legacy Groq key into the provider-specific slot.
        val store = prefs.getOrNull()
        if (store != null && !store.getBoolean("text_key_migration_v1", false)) {
            val legacy = store.getString(KEY_GROQ_API_KEY, null)
            store.edit().apply {
                // An existing groq provider key is never overwritten and a blank legacy value is
                // never copied; the flag is set either way, so after a successful commit this
                // block is skipped.
                if (!legacy.isNullOrBlank() && store.getString("llm_api_key_groq", null) == null) {
                    putString("llm_api_key_groq", legacy)
                }
                putBoolean("text_key_migration_v1", true)
            }.commit()
        }
    }

    companion object {
        /**
         * The legacy entry name, used by the Groq-specific methods and by the migration.
         */
        private const val KEY_GROQ_API_KEY = "groq_api_key"
    }
}
