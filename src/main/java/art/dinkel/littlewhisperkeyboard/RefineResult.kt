/*
 * Refines raw text with a client chosen from the settings' provider configuration.
 */
package art.dinkel.littlewhisperkeyboard

suspend fun refineResult(
    settings: KeyboardSettings,
    raw: String,
    apiKey: String,
): String = RefinementClientFactory.create(settings.providerConfig).refine(raw, settings, apiKey)
