package sh.hnet.comfychair

/**
 * Every value needs an entry in WorkflowTypeDisplay.allTypes, or its lookup throws.
 */
enum class WorkflowType {
    TTI, // Text to Image
    ITI_INPAINTING, // Image to Image (Inpainting)
    ITI_EDITING, // Image to Image (Editing)
    TTV, // Text to Video
    ITV, // Image to Video
    V2V, // Video to Video
}
