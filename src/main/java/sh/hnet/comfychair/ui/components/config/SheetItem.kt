/*
 * Defines the block kinds a configuration panel is assembled from; each kind builds its string key
 * from a fixed prefix plus its own contents.
 */
package sh.hnet.comfychair.ui.components.config

/**
 * One logical block of a configuration panel.
 */
sealed interface SheetItem {
    val key: String

    data class Header(val section: OptionsSection, val collapsible: Boolean) : SheetItem {
        override val key: String get() = "header-$section"
    }

    data class Choices(val fields: List<OptionField>) : SheetItem {
        override val key: String get() = "choices-" + fields.joinToString()
    }

    data class Fields(val row: List<OptionField>, val index: Int) : SheetItem {
        /**
         * The index is appended so two rows holding the same fields still get different keys.
         */
        override val key: String get() = "row-" + row.joinToString() + "-$index"
    }

    data object CustomHeader : SheetItem {
        override val key: String get() = "header-custom"
    }

    data class Custom(val entries: List<CustomFieldEntry>) : SheetItem {
        /**
         * Only each entry's field id goes into the key, so entries differing in anything else
         * share a key.
         */
        override val key: String get() = "custom-" + entries.joinToString { it.field.id }
    }

    data class Summary(val section: OptionsSection) : SheetItem {
        override val key: String get() = "summary-$section"
    }

    data object CustomSummary : SheetItem {
        override val key: String get() = "summary-custom"
    }
}
