/*
 * StandInGraph connects ConnectionManager to a StubServer, submits API-format graphs through the
 * app's own client and reads their outputs back from history. submit blocks until the server's
 * queue is idle, so run can fetch history knowing the prompt has finished. The free functions pick
 * inputs out of JSON graphs and deal with FileProvider, whose static root cache has to be cleared
 * because each test has its own data folders.
 */
package sh.hnet.comfychair.testing

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import sh.hnet.comfychair.connection.ConnectionManager
import sh.hnet.comfychair.model.AuthCredentials
import sh.hnet.comfychair.util.GenerationOutput
import sh.hnet.comfychair.util.GenerationOutputs

/** Connects the app to the stand-in and runs small graphs on it: [PROMPT] saves a PNG and an MP4 (with a LoRA). */
object StandInGraph {
    /**
     * Inputs refer to other nodes as a pair of node id and output index. The batch_size of 2 at
     * node 5 feeds through the VAEDecode at node 7 into both SaveImage and CreateVideo.
     */
    const val PROMPT = """{
        "1": {"class_type": "CheckpointLoaderSimple", "inputs": {"ckpt_name": "sd15.safetensors"}},
        "2": {"class_type": "LoraLoader", "inputs": {"model": ["1", 0], "clip": ["1", 1], "lora_name": "detail.safetensors",
              "strength_model": 0.8, "strength_clip": 1.0}},
        "3": {"class_type": "CLIPTextEncode", "inputs": {"text": "a lighthouse", "clip": ["2", 1]}},
        "4": {"class_type": "CLIPTextEncode", "inputs": {"text": "blurry", "clip": ["2", 1]}},
        "5": {"class_type": "EmptyLatentImage", "inputs": {"width": 64, "height": 48, "batch_size": 2}},
        "6": {"class_type": "KSampler", "inputs": {"model": ["2", 0], "seed": 7, "steps": 2, "cfg": 6.5,
              "sampler_name": "euler", "scheduler": "simple", "positive": ["3", 0], "negative": ["4", 0],
              "latent_image": ["5", 0], "denoise": 1.0}},
        "7": {"class_type": "VAEDecode", "inputs": {"samples": ["6", 0], "vae": ["1", 2]}},
        "8": {"class_type": "SaveImage", "inputs": {"images": ["7", 0], "filename_prefix": "test"}},
        "9": {"class_type": "CreateVideo", "inputs": {"images": ["7", 0], "fps": 8.0}},
        "10": {"class_type": "SaveVideo", "inputs": {"video": ["9", 0], "filename_prefix": "video/test", "format": "auto", "codec": "auto"}}
    }"""

    /** A graph that saves one 64 x 64 image in two steps, with [text] as its prompt and an empty negative one. */
    fun imagePrompt(text: String = "a lighthouse") = """{
        "1": {"class_type": "CheckpointLoaderSimple", "inputs": {"ckpt_name": "sd15.safetensors"}},
        "2": {"class_type": "CLIPTextEncode", "inputs": {"text": "$text", "clip": ["1", 1]}},
        "3": {"class_type": "CLIPTextEncode", "inputs": {"text": "", "clip": ["1", 1]}},
        "4": {"class_type": "EmptyLatentImage", "inputs": {"width": 64, "height": 64, "batch_size": 1}},
        "5": {"class_type": "KSampler", "inputs": {"model": ["1", 0], "seed": 7, "steps": 2, "cfg": 7.0,
              "sampler_name": "euler", "scheduler": "simple", "positive": ["2", 0], "negative": ["3", 0],
              "latent_image": ["4", 0], "denoise": 1.0}},
        "6": {"class_type": "VAEDecode", "inputs": {"samples": ["5", 0], "vae": ["1", 2]}},
        "7": {"class_type": "SaveImage", "inputs": {"images": ["6", 0], "filename_prefix": "test"}}
    }"""

    /**
     * Connects over plain HTTP with no credentials, and the default id s1 is the one the
     * offline-cache tests look up.
     */
    fun connect(context: Context, stub: StubServer, serverId: String = "s1") =
        ConnectionManager.connect(context, serverId, stub.host, stub.port, "http", AuthCredentials.None)

    /** Submits [prompt] through the app's client, waits until the stand-in has run it, and returns its prompt id. */
    fun submit(stub: StubServer, prompt: String = PROMPT): String {
        val id = CompletableFuture<String?>()
        // The callback's second argument is the prompt id, which may be null, and get waits at
        // most 20 seconds for it.
        ConnectionManager.clientOrNull!!.submitPrompt(prompt) { _, promptId, _, _, _ -> id.complete(promptId) }
        // A null id throws NullPointerException, and check throws IllegalStateException if the
        // queue is not idle within awaitIdle's 10 seconds.
        return id.get(20, TimeUnit.SECONDS)!!.also { check(stub.awaitIdle()) }
    }

    /** Runs [PROMPT] and returns the prompt id with its outputs (images first, then the video). */
    fun run(stub: StubServer): Pair<String, List<GenerationOutput>> {
        val promptId = submit(stub)
        val history = CompletableFuture<JSONObject?>()
        // Fetches the history of this prompt only, and a null from the callback is passed on to
        // fromHistory.
        ConnectionManager.clientOrNull!!.fetchHistory(promptId) { history.complete(it) }
        // sortedBy is stable and false sorts before true, so the images keep their order and come
        // before the video.
        return promptId to GenerationOutputs.fromHistory(history.get(20, TimeUnit.SECONDS), promptId).sortedBy { it.isVideo }
    }
}

/** The inputs of the first node of [classType] in this graph (API format). */
fun JSONObject.inputsOf(classType: String): JSONObject =
    keys().asSequence().map { getJSONObject(it) }.first { it.getString("class_type") == classType }.getJSONObject("inputs")

/**
 * FileProvider keeps the roots it resolved from the first context in a static cache, while each
 * Robolectric test has its own data folders: tests that make FileProvider URIs clear it first.
 */
fun clearFileProviderRoots() {
    // Reflection on FileProvider's static sCache field, read with a null receiver. Clearing it
    // makes the next URI lookup resolve roots from the current test's context.
    val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
    (cache.get(null) as HashMap<*, *>).clear()
}

/** The file behind a content URI of the app's FileProvider (roots "cache" and "files" of res/xml/file_paths). */
fun providedFile(context: Context, uri: Uri): File {
    // A path of /cache/a/b.png maps to cacheDir/a/b.png, and any first segment other than cache
    // maps under filesDir.
    val root = if (uri.pathSegments[0] == "cache") context.cacheDir else context.filesDir
    return File(root, uri.pathSegments.drop(1).joinToString("/"))
}
