package sh.hnet.comfychair.viewmodel

/**
 * Basic GPU information.
 */
data class GpuInfo(
    val name: String,
    val vramTotalGB: Double,
    val vramFreeGB: Double
)
