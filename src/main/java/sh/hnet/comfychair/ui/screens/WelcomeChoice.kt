package sh.hnet.comfychair.ui.screens

// User's choice on the welcome wizard's first page.
internal enum class WelcomeChoice { ADD_SERVER, RESTORE }
