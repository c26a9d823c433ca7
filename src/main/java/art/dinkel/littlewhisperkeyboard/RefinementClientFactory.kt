package art.dinkel.littlewhisperkeyboard

/** Erzeugt den Refinement-Client aus der Provider-Konfiguration. */
internal object RefinementClientFactory {
    /**
     * Without an argument, a default LlmProviderConfig is used.
     */
    fun create(config: LlmProviderConfig = LlmProviderConfig()): ProviderRefinementClient =
        ProviderRefinementClient(config)
}
