/*
 * Fetches the model catalog and downloads one model into the app's files directory, where it is
 * kept as the single model file. Both network paths use get, which sends a plain HTTP GET without
 * following redirects, and copy, which caps the byte count and can feed a SHA-256 digest. download
 * writes to a ".part" file beside the model. It renames that file over the model only after the
 * byte count and the hex digest equal the pack's values, and modelFile then reports the model
 * file.
 */
package art.dinkel.littlewhisperkeyboard

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/** Lädt das lokale Whisper-Modell aus dem Katalog und hält es als die eine Modelldatei der App. */
object WhisperModelStore {
    /** The downloaded model, or null while none is there. */
    fun modelFile(context: Context): WhisperModelFile? = file(context).takeIf { it.isFile }?.let(::WhisperModelFile)

    /**
     * The catalog is read fully into memory, capped at MAX_CATALOG_BYTES and with no digest, then
     * decoded as UTF-8 for WhisperModelCatalog.parse.
     */
    fun fetchCatalog(): List<WhisperModelPack> {
        val bytes = ByteArrayOutputStream()
        get(WhisperModelCatalog.CANONICAL_CATALOG_URL) { copy(it, bytes, WhisperModelCatalog.MAX_CATALOG_BYTES.toLong(), null) }
        return WhisperModelCatalog.parse(bytes.toString("UTF-8"))
    }

    /** Downloads [pack] beside the model file and replaces it only once size and sha256 match. */
    fun download(context: Context, pack: WhisperModelPack): WhisperModelFile {
        // Fails with IllegalArgumentException before any network access when the catalog's URL
        // check rejects pack.url.
        require(WhisperModelCatalog.isTrustedModelUrl(pack.url)) { "Modellquelle nicht vertrauenswürdig" }
        val partial = File(file(context).path + ".part")
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            val size = get(pack.url) { input -> partial.outputStream().use { copy(input, it, pack.bytes, digest) } }
            // copy returns normally at end of stream, so a short body arrives here with a smaller
            // count; a longer body has already thrown inside copy.
            if (size != pack.bytes) throw IOException("Modell unvollständig: $size von ${pack.bytes} Bytes")
            // Two lowercase hex digits per byte, so byte 0x0a gives "0a" and -1 gives "ff"; the
            // comparison below is case-sensitive.
            val sha = digest.digest().joinToString("") { "%02x".format(it) }
            if (sha != pack.sha256) throw IOException("Prüfsumme falsch: SHA-256 $sha statt ${pack.sha256}")
            // The part file sits in the same directory as the target, so this is a rename within
            // filesDir.
            if (!partial.renameTo(file(context))) throw IOException("Modell konnte nicht gespeichert werden")
            return WhisperModelFile(file(context))
        } finally {
            // After a successful rename the part file no longer exists; on any failure this
            // removes the partial download.
            partial.delete()
        }
    }

    private fun file(context: Context) = File(context.filesDir, "whisper-model.bin")

    private fun <T> get(url: String, read: (InputStream) -> T): T {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            // With redirects off, any 3xx answer fails the OK check below; the read timeout
            // applies to each read.
            instanceFollowRedirects = false; connectTimeout = 15_000; readTimeout = 60_000
        }
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IOException("Download fehlgeschlagen: HTTP ${connection.responseCode}")
            // use closes the stream before the finally block disconnects the connection.
            return connection.inputStream.use(read)
        } finally {
            connection.disconnect()
        }
    }

    /** Copies until the end or until more than [max] bytes came; returns the count. */
    private fun copy(input: InputStream, out: OutputStream, max: Long, digest: MessageDigest?): Long {
        val buffer = ByteArray(64 * 1024)
        var total = 0L
        while (true) {
            val n = input.read(buffer)
            if (n < 0) return total
            total += n
            // The check comes before the write, so an overflowing chunk is never written. With max
            // 100000, the first read brings the total to 65536 and the second to 131072, which
            // throws.
            if (total > max) throw IOException("Download größer als erwartet ($max Bytes)")
            out.write(buffer, 0, n)
            digest?.update(buffer, 0, n)
        }
    }
}
