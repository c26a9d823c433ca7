/*
 * Allows a model download only over a Wi-Fi transport, and holds the German message for when Wi-Fi
 * is missing.
 */
package art.dinkel.littlewhisperkeyboard

object TranslationDownloadPolicy {
    const val WIFI_REQUIRED_MESSAGE =
        "Für das lokale Übersetzungspaket zuerst WLAN verbinden. Bereits geladene Pakete funktionieren danach offline."

    fun canStartWifiOnlyModelDownload(hasWifiTransport: Boolean): Boolean = hasWifiTransport
}
