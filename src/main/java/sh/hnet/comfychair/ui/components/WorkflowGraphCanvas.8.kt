package sh.hnet.comfychair.ui.components
