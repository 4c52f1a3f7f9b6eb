package sh.hnet.comfychair.model

/** A saved prompt of the library, scoped to one [screenType]. */
data class PromptPreset(
    val id: String,
    val name: String,
    val prompt: String,
    val tags: List<String> = emptyList(),
    val isFavorite: Boolean = false,
    val screenType: ScreenType = ScreenType.TEXT_TO_IMAGE,
)
