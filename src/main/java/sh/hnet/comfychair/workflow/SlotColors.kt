package sh.hnet.comfychair.workflow

import androidx.compose.ui.graphics.Color

/** Colours for small graph renderings that draw nodes as plain shapes. */
object SlotColors {
    /** A node's colours: [body] fills its shape. */
    data class CategoryColors(val body: Color)

    /** The category's title tint, or a neutral grey for categories without one. */
    fun getCategoryColor(category: NodeCategory, isDark: Boolean): CategoryColors =
        CategoryColors(GraphColors.palette(isDark).categoryTint(category) ?: if (isDark) Color(0xFF5F6368) else Color(0xFFBDC1C6))
}
