package sh.hnet.comfychair.ui.navigation

import sh.hnet.comfychair.ui.components.SourceMedia

/**
 * Wraps an already loaded source as the loader [useAsSource] takes.
 */
internal fun sourceMediaLoader(
    media: SourceMedia?,
): suspend () -> SourceMedia? = { media }
