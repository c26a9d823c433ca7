// Stand-in for the servers openrouter.ai and models.example, which can't be reached here: one HTTPS
// server on 127.0.0.1:443. The JVM finds it through the hosts file stubs/host/hosts
// (-Djdk.net.hosts.file) and trusts it through target/stubs/truststore.p12; the build makes both
// key stores with keytool. It serves OpenRouter's models list from stubs/host/openrouter-models.json,
// chat completions (an input_audio part is transcribed by Debian's pocketsphinx through
// WhisperNative.pocketsphinx; text is answered as {"text": …} computed from the request), a Whisper
// model catalog and its one model file, generated here. Every request it gets is kept in [requests].
package art.dinkel.littlewhisperkeyboard

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Base64
import java.util.Collections
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object StandInServer {
    data class Request(val method: String, val path: String, val authorization: String?, val body: String)

    val requests: MutableList<Request> = Collections.synchronizedList(mutableListOf())
    const val MODEL_FILE = "ggml-standin-de.bin"
    val modelBytes = ByteArray(48 * 1024) { (it * 31 % 251).toByte() }
    private var server: HttpsServer? = null

    /** Starts the server once; one left running by another Robolectric sandbox's class loader is replaced. */
    @Synchronized
    fun start() {
        val running = System.getProperties()["standin.server"] as HttpsServer?
        if (running != null && running === server) return
        running?.stop(0)
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File("target/stubs/server.p12").inputStream().use { load(it, password) } }
        val tls = SSLContext.getInstance("TLS")
        tls.init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers, null, null)
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/", ::handle)
            start()
        }
        System.getProperties()["standin.server"] = server
    }

    private fun handle(it: HttpExchange) {
        val body = it.requestBody.readBytes().toString(Charsets.UTF_8)
        val path = it.requestURI.path
        val auth = it.requestHeaders.getFirst("Authorization")
        requests += Request(it.requestMethod, path, auth, body)
        val (code, reply) = runCatching {
            when {
                path == "/catalog.json" -> 200 to catalog().toByteArray()
                path == "/models/$MODEL_FILE" -> 200 to modelBytes
                !path.startsWith("/api/v1/") -> 404 to problem("Not found")
                auth == null || !auth.startsWith("Bearer ") || auth.length == 7 -> 401 to problem("No auth credentials found")
                path == "/api/v1/models" -> 200 to File("stubs/host/openrouter-models.json").readBytes()
                path == "/api/v1/chat/completions" && it.requestMethod == "POST" -> 200 to completion(JSONObject(body)).toByteArray()
                else -> 404 to problem("Not found")
            }
        }.getOrElse { failure -> 400 to problem(failure.toString()) }
        it.responseHeaders.set("Content-Type", "application/json")
        it.sendResponseHeaders(code, reply.size.toLong())
        it.responseBody.use { out -> out.write(reply) }
    }

    private fun problem(message: String) = JSONObject().put("error", JSONObject().put("message", message)).toString().toByteArray()

    private fun catalog(): String {
        val sha = MessageDigest.getInstance("SHA-256").digest(modelBytes).joinToString("") { "%02x".format(it) }
        val model = JSONObject().put("id", "standin-de").put("name", "Stand-in Deutsch (klein)")
            .put("engine", "whisper.cpp").put("type", "asr").put("format", "ggml")
            .put("url", "https://models.example/models/$MODEL_FILE").put("sizeBytes", modelBytes.size).put("sha256", sha)
            .put("license", "MIT").put("sourceUrl", "https://models.example/").put("languages", JSONArray().put("de").put("en"))
        return JSONObject().put("schemaVersion", 1).put("models", JSONArray().put(model)).toString()
    }

    /** The last user turn: audio is transcribed, text is answered as the refine JSON the app reads. */
    private fun completion(request: JSONObject): String {
        val messages = request.getJSONArray("messages")
        val user = (0 until messages.length()).map(messages::getJSONObject).last { it.getString("role") == "user" }
        val content = user.get("content")
        val parts = if (content is JSONArray) (0 until content.length()).map(content::getJSONObject)
        else listOf(JSONObject().put("type", "text").put("text", content.toString()))
        val audio = parts.firstOrNull { it.optString("type") == "input_audio" }
        val reply = if (audio != null) {
            WhisperNative.pocketsphinx(Base64.getDecoder().decode(audio.getJSONObject("input_audio").getString("data")))
        } else {
            val text = parts.filter { it.optString("type") == "text" }.joinToString("\n") { it.getString("text") }
            JSONObject().put("text", text.substringAfter("<quelltext>").substringBefore("</quelltext>").trim()).toString()
        }
        val message = JSONObject().put("role", "assistant").put("content", reply)
        val choice = JSONObject().put("index", 0).put("finish_reason", "stop").put("message", message)
        return JSONObject().put("id", "gen-standin-${requests.size}").put("model", request.optString("model"))
            .put("choices", JSONArray().put(choice)).toString()
    }
}
