/*
 * Checks generation metadata at two levels. The first test runs a graph through StandInGraph
 * against a StubServer and downloads the first and last outputs over /view. It pulls the embedded
 * prompt JSON out of the PNG or MP4 bytes, then compares that JSON and GenerationMetadataLoader's
 * parsed result with known values. The second test feeds prompt JSON to MetadataParser directly to
 * check how it follows conditioning through intermediate nodes, collects model names and treats a
 * zeroed negative. ConnectionManager is shared, so @After disconnects it after each test.
 */
package sh.hnet.comfychair.util

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sh.hnet.comfychair.connection.ConnectionManager
import sh.hnet.comfychair.testing.StandInGraph
import sh.hnet.comfychair.testing.StubServer

/** The generation details of a result: read from the PNG / MP4 the stand-in wrote, then parsed. */
@RunWith(RobolectricTestRunner::class)
class GenerationMetadataTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @After
    fun disconnect() = ConnectionManager.disconnect()

    @Test
    fun thePromptEmbeddedInAPngAndAnMp4GivesTheGenerationParameters() = runBlocking {
        StubServer().start().use { stub ->
            StandInGraph.connect(context, stub)
            // The second element of the run result holds the output files.
            val outputs = StandInGraph.run(stub).second
            val expected = GenerationMetadata(
                positivePrompt = "a lighthouse", negativePrompt = "blurry", seed = 7, steps = 2, cfg = 6.5,
                sampler = "euler", scheduler = "simple", models = listOf("sd15.safetensors"),
                loras = listOf(LoraInfo("detail.safetensors", 0.8)), width = 64, height = 48,
            )
            // Only the two ends of the output list are checked; each goes to the MP4 or PNG
            // extractor according to its isVideo flag.
            for (output in listOf(outputs.first(), outputs.last())) {
                val bytes = stub.bytes("/view?filename=${output.filename}&subfolder=${output.subfolder}&type=${output.type}")
                val json = if (output.isVideo) Mp4MetadataExtractor.extractPromptMetadata(bytes)
                else PngMetadataExtractor.extractPromptMetadata(bytes)
                // Both sides are reparsed and reserialised, so differences in whitespace and
                // layout of the embedded text cannot fail the comparison.
                assertEquals(JSONObject(StandInGraph.PROMPT).toString(), JSONObject(json!!).toString())
                // The filename is the assertion message, so a failure names the output whose
                // metadata differs.
                assertEquals(
                    output.filename, expected,
                    GenerationMetadataLoader.fromServerFile(output.filename, output.subfolder, output.type, output.isVideo)
                )
            }
        }
    }

    @Test
    fun conditioningIsFollowedThroughItsSlotAndAZeroedNegativeIsNone() {
        // A video graph: the samplers' conditioning passes a node with positive and negative inputs.
        val video = MetadataParser.parseWorkflowJson("""{
            "1": {"class_type": "UNETLoader", "inputs": {"unet_name": "high.safetensors"}},
            "2": {"class_type": "UNETLoader", "inputs": {"unet_name": "low.safetensors"}},
            "3": {"class_type": "VAELoader", "inputs": {"vae_name": "wan_vae.safetensors"}},
            "4": {"class_type": "CLIPTextEncode", "inputs": {"text": "waves"}},
            "5": {"class_type": "CLIPTextEncode", "inputs": {"text": "static"}},
            "6": {"class_type": "WanImageToVideo", "inputs": {"positive": ["4", 0], "negative": ["5", 0], "width": 320, "height": 240}},
            "7": {"class_type": "KSamplerAdvanced", "inputs": {"noise_seed": 11, "steps": 8, "cfg": 1.0,
                  "positive": ["6", 0], "negative": ["6", 1]}}
        }""")!!
        // The sampler's positive ["6", 0] and negative ["6", 1] both point at node 6. The parser
        // must use the slot to pick node 6's positive or negative input, giving "waves" and
        // "static", and take the size 320x240 from node 6 as well.
        assertEquals(listOf("waves", "static", "11", "320x240"), listOf(video.positivePrompt, video.negativePrompt, "${video.seed}", "${video.width}x${video.height}"))
        // Both UNETLoader names are kept in listing order, so a graph with two diffusion models
        // reports both.
        assertEquals(listOf("high.safetensors", "low.safetensors"), video.unets)
        assertEquals(listOf("wan_vae.safetensors"), video.vaes)

        val zeroed = MetadataParser.parseWorkflowJson("""{
            "1": {"class_type": "CLIPTextEncode", "inputs": {"text": "a cat"}},
            "2": {"class_type": "ConditioningZeroOut", "inputs": {"conditioning": ["1", 0]}},
            "3": {"class_type": "KSampler", "inputs": {"seed": 1, "steps": 4, "positive": ["1", 0], "negative": ["2", 0]}}
        }""")!!
        // The negative passes through ConditioningZeroOut, so the parser reports no negative
        // prompt instead of the "a cat" text behind it.
        assertEquals("a cat" to null, zeroed.positivePrompt to zeroed.negativePrompt)
        // Input that is not JSON yields null rather than an exception.
        assertEquals(null, MetadataParser.parseWorkflowJson("not json"))
    }
}
