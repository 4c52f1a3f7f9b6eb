package sh.hnet.comfychair.ui.navigation

import sh.hnet.comfychair.navigation.MainRoute

/** A generation source within an [OutputTab] (text / image / video input). */
class ScreenSource(
    val labelRes: Int,
    val route: MainRoute,
)
