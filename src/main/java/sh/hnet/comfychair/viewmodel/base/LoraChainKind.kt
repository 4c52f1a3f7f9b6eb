/*
 * Names three LoRA chain kinds: main, high-noise and low-noise.
 */
package sh.hnet.comfychair.viewmodel.base

enum class LoraChainKind { MAIN, HIGHNOISE, LOWNOISE }
