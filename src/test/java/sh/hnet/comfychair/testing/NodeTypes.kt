package sh.hnet.comfychair.testing

import sh.hnet.comfychair.workflow.InputDefinition
import sh.hnet.comfychair.workflow.NodeTypeDefinition
import sh.hnet.comfychair.workflow.OutputSlot

/** A checkpoint loader, a text encoder and a sampler, as a server's node definitions describe them. */
val SAMPLER_NODE_TYPES = mapOf(
    "CheckpointLoaderSimple" to NodeTypeDefinition("CheckpointLoaderSimple", "loaders",
        listOf(InputDefinition("ckpt_name", "COMBO", true, options = listOf("m.safetensors"))),
        listOf(OutputSlot("MODEL", "MODEL"), OutputSlot("CLIP", "CLIP"))),
    "CLIPTextEncode" to NodeTypeDefinition("CLIPTextEncode", "conditioning",
        listOf(InputDefinition("text", "STRING", true, multiline = true), InputDefinition("clip", "CLIP", true)),
        listOf(OutputSlot("CONDITIONING", "CONDITIONING"))),
    "KSampler" to NodeTypeDefinition("KSampler", "sampling", listOf(
        InputDefinition("model", "MODEL", true), InputDefinition("seed", "INT", true, controlAfterGenerate = true),
        InputDefinition("steps", "INT", true), InputDefinition("positive", "CONDITIONING", true)),
        listOf(OutputSlot("LATENT", "LATENT"))),
)
