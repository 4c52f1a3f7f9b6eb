package sh.hnet.comfychair.navigation

/** The top-level destinations of the main screen: the generation screens, Gallery and Settings. */
sealed class MainRoute(val route: String) {
    data object TextToImage : MainRoute("text_to_image")
    data object ImageToImage : MainRoute("image_to_image")
    data object TextToVideo : MainRoute("text_to_video")
    data object ImageToVideo : MainRoute("image_to_video")
    data object VideoToVideo : MainRoute("video_to_video")
    data object Gallery : MainRoute("gallery")
    data object Settings : MainRoute("settings")
}
