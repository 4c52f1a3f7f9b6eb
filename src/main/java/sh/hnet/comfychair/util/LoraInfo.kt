/*
 * Pairs a name with a strength value; data-class equality compares both fields.
 */
package sh.hnet.comfychair.util

data class LoraInfo(val name: String, val strength: Double)
