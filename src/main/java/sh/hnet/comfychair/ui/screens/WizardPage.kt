package sh.hnet.comfychair.ui.screens

// What one screen of the welcome wizard is.
internal enum class WizardPage { WELCOME, ADD_SERVER, RESTORE }
