package sh.hnet.comfychair.viewmodel

/** Marker prefix for match-type connections. */
private const val MATCH_TYPE_PREFIX = "COMFY_MATCHTYPE"

/** Input types that hold plain values. */
private val VALUE_INPUT_TYPES = setOf("INT", "FLOAT", "STRING", "BOOLEAN")
