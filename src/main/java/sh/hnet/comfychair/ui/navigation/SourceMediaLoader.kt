package sh.hnet.comfychair.ui.navigation

import sh.hnet.comfychair.ui.components.SourceMedia

/**
 * Wraps an already loaded source as the loader [runUseAsSource] takes.
 */
internal fun sourceMediaLoader(
    media: SourceMedia?,
): suspend () -> SourceMedia? = { media }
