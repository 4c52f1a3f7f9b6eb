/*
 * Value holder for system details: OS, three version strings, total and free RAM, and a GPU list.
 */
package sh.hnet.comfychair.viewmodel

data class SystemStats(
    val os: String,
    val comfyuiVersion: String,
    val pythonVersion: String,
    val pytorchVersion: String,
    val ramTotalGB: Double,
    val ramFreeGB: Double,
    val gpus: List<GpuInfo>
)
