/*
 * Starts a Python test server as a child process, reads the port it chose from its output, and
 * talks to it over HTTP or HTTPS with the credentials it was started with. Model and workflow
 * files are written before launch, and their folders are passed to the process as arguments.
 * restart relaunches on the remembered port, so clients keep the same address. certificate reads
 * the PEM file in certDir each time, so deleting that folder before a restart brings a new
 * certificate. close stops the process and removes the whole temp tree.
 */
package sh.hnet.comfychair.testing

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONObject

/**
 * Runs the ComfyUI stand-in (stubs/comfyui/server.py, relative to the project dir) for a test, on a free
 * loopback port. Its models folder (a few empty model files, [models]), workflows folder ([workflows]) and
 * data folder (input/, output/, temp/) live in a temp dir that [close] deletes. Its state is read through
 * its own HTTP API ([get], [post], [bytes], [queue], [awaitIdle]).
 *
 * ```
 * StubServer(tls = true, basicAuth = "user" to "secret").start().use { stub -> ... stub.baseUrl ... }
 * ```
 */
class StubServer(
    tls: Boolean = false,
    val basicAuth: Pair<String, String>? = null,
    val bearerToken: String? = null,
    /** Answer GET /users as a multi-user server (default: single-user, 404). */
    val multiUser: Boolean = false,
    /** Sleep per sampler step, so a test can watch progress or interrupt. */
    val stepDelayMs: Long = 0,
    /** Model files to create: models folder name (checkpoints, diffusion_models, vae, ...) → file names. */
    val models: Map<String, List<String>> = DEFAULT_MODELS,
    /** Workflow files to create under the workflows folder: relative path → JSON text. */
    val workflows: Map<String, String> = emptyMap(),
) : AutoCloseable {
    /**
     * Changed only by restart, which may switch between HTTP and HTTPS, and baseUrl and
     * certificate read it on every access.
     */
    var tls: Boolean = tls
        private set
    val root: File = Files.createTempDirectory("comfyui-stub").toFile()
    val modelsDir = File(root, "models")
    val workflowsDir = File(root, "workflows")
    val dataDir = File(root, "data")
    val inputDir get() = File(dataDir, "input")
    val outputDir get() = File(dataDir, "output")
    private val certDir = File(root, "cert")

    val host = "127.0.0.1"
    /**
     * Zero until the first launch, which passes 0 so the server picks a free port. Later launches
     * pass back the port it reported, so a restart keeps the same address.
     */
    var port: Int = 0
        private set
    val baseUrl: String get() = "${if (tls) "https" else "http"}://$host:$port"

    /** The server's current certificate (null without TLS). */
    val certificate: X509Certificate?
        get() = if (!tls) null else File(certDir, "cert.pem").inputStream().use {
            // The file is read again on every access, so after a restart with a new certificate
            // this returns the new one.
            CertificateFactory.getInstance("X.509").generateCertificate(it) as X509Certificate
        }

    /** The Authorization header value the server requires, or null. */
    val authorization: String?
        get() = bearerToken?.let { "Bearer $it" }
            ?: basicAuth?.let { (user, password) ->
                "Basic " + Base64.getEncoder().encodeToString("$user:$password".toByteArray())
            }

    private var process: Process? = null
    /**
     * A StringBuffer, because the reader thread appends to it while launch may read it for the
     * failure message.
     */
    private val output = StringBuffer()

    fun start(): StubServer {
        // A name with a subfolder, such as style/ink.safetensors, gets that folder created first.
        models.forEach { (folder, names) ->
            names.forEach { File(modelsDir, "$folder/$it").apply { parentFile.mkdirs() }.writeText("stand-in model") }
        }
        workflows.forEach { (path, json) -> File(workflowsDir, path).apply { parentFile.mkdirs() }.writeText(json) }
        // Created even when no workflow files are given, so the folder passed to the server always
        // exists.
        workflowsDir.mkdirs()
        launch()
        return this
    }

    /**
     * Stops and starts the server again on the same port (keeping its state folders but not its queue or
     * history), optionally without or with TLS, and with a new certificate if [newCertificate].
     */
    fun restart(tls: Boolean = this.tls, newCertificate: Boolean = false) {
        // The old process has to exit before the new one binds the same port.
        stop()
        this.tls = tls
        if (newCertificate) certDir.deleteRecursively()
        launch()
    }

    fun stop() {
        process?.let {
            it.destroy()
            // destroy asks the process to end, and if it has not exited within five seconds it is
            // killed and awaited.
            if (!it.waitFor(5, TimeUnit.SECONDS)) it.destroyForcibly().waitFor()
        }
        process = null
    }

    override fun close() {
        stop()
        // Models, workflows, data and certificates all live under root, so one recursive delete
        // removes them together.
        root.deleteRecursively()
    }

    private fun launch() {
        // The script is found under the basedir system property when that is set, and otherwise
        // under the working directory.
        val script = File(System.getProperty("basedir") ?: ".", "stubs/comfyui/server.py")
        // --step-delay is given in seconds, so a stepDelayMs of 100 becomes 0.1.
        val command = mutableListOf(
            "python3", script.absolutePath, "--port", port.toString(),
            "--models", modelsDir.path, "--workflows", workflowsDir.path, "--data", dataDir.path,
            "--step-delay", (stepDelayMs / 1000.0).toString(),
        )
        if (tls) command += listOf("--tls", "--cert-dir", certDir.path)
        basicAuth?.let { command += listOf("--basic", "${it.first}:${it.second}") }
        bearerToken?.let { command += listOf("--bearer", it) }
        if (multiUser) command += listOf("--users", "tester")
        // Merging stderr into stdout lets one reader see every line, and it keeps the process from
        // blocking on an error pipe that nobody reads.
        val started = ProcessBuilder(command).redirectErrorStream(true).start()
        process = started
        val portLine = LinkedBlockingQueue<Int>()
        // A daemon thread drains the output for the whole life of the process. It copies every
        // line into output and hands the port of each matching listening line to the queue.
        Thread {
            started.inputStream.bufferedReader().forEachLine { line ->
                output.append(line).append('\n')
                Regex("^listening https?://[^:]+:(\\d+)$").find(line)?.let { portLine.put(it.groupValues[1].toInt()) }
            }
        }.apply { isDaemon = true }.start()
        // Blocks up to 30 seconds for the first reported port. On timeout the process is stopped
        // and the exception carries everything it printed.
        port = portLine.poll(30, TimeUnit.SECONDS)
            ?: throw IllegalStateException("ComfyUI stand-in did not start:\n$output").also { stop() }
    }

    /**
     * Holds the status code and the raw body, and text decodes the body with the platform's
     * default charset.
     */
    class Response(val code: Int, val body: ByteArray) {
        val text: String get() = String(body)
    }

    /** A request to the server with its credentials; [body] is sent as JSON when given. */
    fun request(method: String, path: String, body: String? = null): Response {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        // HTTPS connections trust only this server's current certificate and not the system store.
        if (connection is HttpsURLConnection) connection.sslSocketFactory = trustingContext().socketFactory
        connection.requestMethod = method
        // A bearer token takes precedence over basic credentials, and with neither set no
        // Authorization header is sent.
        authorization?.let { connection.setRequestProperty("Authorization", it) }
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        val code = connection.responseCode
        // A code of 400 or above has its body on errorStream, which may be null; a null stream
        // gives an empty body.
        val bytes = (if (code < 400) connection.inputStream else connection.errorStream)?.use { it.readBytes() }
        connection.disconnect()
        return Response(code, bytes ?: ByteArray(0))
    }

    fun get(path: String): String = request("GET", path).text
    fun post(path: String, json: String): Response = request("POST", path, json)
    fun bytes(path: String): ByteArray = request("GET", path).body

    /** Queues [graph] (API format) through POST /prompt, as the client [clientId] when given; its prompt id. */
    fun queue(graph: String, clientId: String? = null): String {
        // client_id is added only when given.
        val body = JSONObject().put("prompt", JSONObject(graph)).apply { clientId?.let { put("client_id", it) } }
        val response = post("/prompt", body.toString())
        // Any status other than 200 fails, with the server's answer as the message.
        check(response.code == 200) { response.text }
        return JSONObject(response.text).getString("prompt_id")
    }

    /** Waits until nothing runs or waits in the server's queue; false on timeout. */
    fun awaitIdle(timeoutMs: Long = 10_000): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            // Compares text rather than parsed JSON, with only spaces removed, so the body must
            // otherwise be exactly the two empty lists in this key order.
            if (get("/queue").replace(" ", "") == "{\"queue_running\":[],\"queue_pending\":[]}") return true
            Thread.sleep(50)
        }
        return false
    }

    private fun trustingContext(): SSLContext {
        val store = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            // load(null) creates an empty store, which then holds only the server's certificate.
            load(null)
            setCertificateEntry("stub", certificate)
        }
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
        // No key managers are passed, so the client presents no certificate of its own.
        return SSLContext.getInstance("TLS").apply { init(null, factory.trustManagers, null) }
    }

    companion object {
        /** Writes to [file] a real MP4 (64 x 48, 9 frames at 8 fps) with the stand-in's own writer (stubs/comfyui/media.py). */
        fun writeVideo(file: File): File {
            val folder = File(System.getProperty("basedir") ?: ".", "stubs/comfyui")
            // Runs media.mp4 from the stubs folder in a one-off Python process, with the target
            // path as its only argument.
            val write = "import sys, media; open(sys.argv[1], 'wb').write(media.mp4(64, 48, 9, 8.0, (40, 90, 160), {}))"
            val process = ProcessBuilder("python3", "-c", write, file.absolutePath).directory(folder).redirectErrorStream(true).start()
            // A non-zero exit fails, with what the script printed as the message.
            check(process.waitFor() == 0) { process.inputStream.bufferedReader().readText() }
            return file
        }

        /**
         * The tests assert against these names, including the two checkpoints and the LoRA that
         * StandInGraph.PROMPT loads.
         */
        val DEFAULT_MODELS = mapOf(
            "checkpoints" to listOf("sd15.safetensors", "sdxl.safetensors"),
            "diffusion_models" to listOf("flux-dev.safetensors", "wan_high_noise.safetensors", "wan_low_noise.safetensors"),
            "vae" to listOf("ae.safetensors", "wan_vae.safetensors"),
            "text_encoders" to listOf("t5xxl.safetensors", "umt5_xxl.safetensors"),
            "clip" to listOf("clip_l.safetensors"),
            "loras" to listOf("detail.safetensors", "style/ink.safetensors"),
            "upscale_models" to listOf("4x-Upscaler.pth"),
            "latent_upscale_models" to listOf("latent_x2.safetensors"),
        )
    }
}
