/*
 * Builds each screen's default prompt from a fixed phrase plus the scene or motion text of the
 * current season. The season is read from the device's current month on every call.
 */
package sh.hnet.comfychair.util

import java.util.Calendar

/** The default prompts of the generation screens; the subject follows the season of today's date. */
object SeasonalPrompts {

    /**
     * scene fills the subject of the still-image prompts, and motion supplies the movement phrase
     * of the video prompts.
     */
    private enum class Season(val scene: String, val motion: String) {
        WINTER("a snowy mountain village at dusk, warm lights in the windows", "snow falling gently"),
        SPRING("a blooming cherry tree beside a quiet river, soft morning light", "petals drifting in the wind"),
        SUMMER("a sunny beach with turquoise water and palm trees", "waves rolling onto the sand"),
        AUTUMN("a forest path covered in red and golden leaves, misty light", "leaves falling slowly"),
    }

    /**
     * Seasons follow the meteorological northern-hemisphere months; September to November falls to
     * autumn through the else branch.
     */
    private fun season(): Season = when (Calendar.getInstance().get(Calendar.MONTH)) {
        Calendar.DECEMBER, Calendar.JANUARY, Calendar.FEBRUARY -> Season.WINTER
        Calendar.MARCH, Calendar.APRIL, Calendar.MAY -> Season.SPRING
        Calendar.JUNE, Calendar.JULY, Calendar.AUGUST -> Season.SUMMER
        else -> Season.AUTUMN
    }

    fun getTextToImagePrompt(): String = "A detailed photograph of ${season().scene}"

    fun getTextToVideoPrompt(): String = "A cinematic shot of ${season().scene}, ${season().motion}"

    fun getImageToImagePrompt(): String = "A detailed photograph of ${season().scene}"

    /**
     * name.lowercase() gives "winter", so in January this reads "Turn the scene into winter: a
     * snowy mountain village …".
     */
    fun getImageEditPrompt(): String = "Turn the scene into ${season().name.lowercase()}: ${season().scene}"

    fun getImageToVideoPrompt(): String = "The camera moves slowly forward, ${season().motion}"

    fun getVideoToVideoPrompt(): String = "The same scene in ${season().name.lowercase()}, ${season().motion}"
}
