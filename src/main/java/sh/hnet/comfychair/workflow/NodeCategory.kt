package sh.hnet.comfychair.workflow

/**
 * Broad categories a workflow node can belong to.
 */
enum class NodeCategory {
    LOADER,     // Loader* class types, CheckpointLoader etc.
    ENCODER,    // CLIPTextEncode etc — prompt inputs
    SAMPLER,    // KSampler etc
    LATENT,     // EmptyLatentImage, LatentUpscale
    PROCESS,    // VAEDecode, VAEEncode, ImageScale, etc
    INPUT,      // LoadImage, LoadAudio, etc
    OUTPUT,     // SaveImage, PreviewImage, SaveAudio, VHS_VideoCombine, etc
    SUBGRAPH,   // Subgraph wrappers around a group of other nodes
    OTHER,      // Fallback
}
