package sh.hnet.comfychair.ui.screens.settings

/**
 * One selectable in-app language: its [localeTag] and the string resource [nameRes]
 * holding its display name.
 */
class LanguageOption(val localeTag: String, val nameRes: Int)
