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
            val outputs = StandInGraph.run(stub).second
            val expected = GenerationMetadata(
                positivePrompt = "a lighthouse", negativePrompt = "blurry", seed = 7, steps = 2, cfg = 6.5,
                sampler = "euler", scheduler = "simple", models = listOf("sd15.safetensors"),
                loras = listOf(LoraInfo("detail.safetensors", 0.8)), width = 64, height = 48,
            )
            for (output in listOf(outputs.first(), outputs.last())) {
                val bytes = stub.bytes("/view?filename=${output.filename}&subfolder=${output.subfolder}&type=${output.type}")
                val json = if (output.isVideo) Mp4MetadataExtractor.extractPromptMetadata(bytes)
                else PngMetadataExtractor.extractPromptMetadata(bytes)
                assertEquals(JSONObject(StandInGraph.PROMPT).toString(), JSONObject(json!!).toString())
                assertEquals(
                    output.filename, expected,
                    GenerationMetadataLoader.fromServerFile(output.filename, output.subfolder, output.type, output.isVideo)
                )
            }
        }
    }
}
