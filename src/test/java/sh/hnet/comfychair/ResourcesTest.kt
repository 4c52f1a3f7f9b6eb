/*
 * Checks the packaged resources against their callers and their translations. Formatted strings
 * and plurals are rendered through the app's resources. Each translation folder is parsed as XML
 * and its format specifiers are compared with English. The light colour scheme is read back
 * against the system colours.
 */
package sh.hnet.comfychair

import android.content.Context
import android.icu.text.PluralRules
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sh.hnet.comfychair.ui.screens.settings.appLanguages
import java.io.File
import java.util.Locale
import javax.xml.parsers.DocumentBuilderFactory

/**
 * The packaged resources: a string and a plural formatted with the arguments their callers pass, and the
 * translations of the languages that the language page offers.
 */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun formatsStringAndPluralFromPackagedResources() {
        // ServerSettingsScreen passes used and total memory as doubles.
        assertEquals("3.5 / 24.0 GB", context.getString(R.string.label_memory_usage, 3.5, 24.0))
        // AboutSettingsScreen passes the count twice: to pick the form, then the version and count.
        val res = context.resources
        // The count passed first picks the one or other form; the trailing arguments fill in the
        // text.
        assertEquals("v0.9.6 · 1 change", res.getQuantityString(R.plurals.whats_new_row_supporting, 1, "v0.9.6", 1))
        assertEquals("v0.9.6 · 4 changes", res.getQuantityString(R.plurals.whats_new_row_supporting, 4, "v0.9.6", 4))
    }

    /** The format arguments of each string (by name) and plural item (by name/quantity) in res/[folder]. */
    private fun formatsIn(folder: String): Map<String, List<String>> {
        val formats = HashMap<String, List<String>>()
        // Collects each format specifier, such as %1$s, %.1f or %%, and sorts them so a
        // translation may place its arguments in another order.
        fun argumentsOf(text: String) = Regex("""%(\d+\$)?[-#+ 0,(]*\d*(\.\d+)?[a-zA-Z%]""").findAll(text).map { it.value }.sorted().toList()
        for (file in listOf("strings.xml", "plurals.xml")) {
            // Paths are relative to the working directory, which must be the module directory
            // holding src/main/res.
            val document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(File("src/main/res/$folder/$file"))
            val strings = document.getElementsByTagName("string")
            for (i in 0 until strings.length) {
                formats[strings.item(i).attributes.getNamedItem("name").nodeValue] = argumentsOf(strings.item(i).textContent)
            }
            val items = document.getElementsByTagName("item")
            for (i in 0 until items.length) {
                val item = items.item(i)
                // An item's parent element carries the plural's name, so keys read like name/one
                // and name/other.
                val name = item.parentNode.attributes.getNamedItem("name").nodeValue
                formats[name + "/" + item.attributes.getNamedItem("quantity").nodeValue] = argumentsOf(item.textContent)
            }
        }
        return formats
    }

    @Test
    fun everyOfferedLanguageHasEveryStringAndPluralWithTheSameFormatArguments() {
        val english = formatsIn("values")
        // Every English plural has an "other" item, so those keys name all the plurals.
        val plurals = english.keys.filter { it.endsWith("/other") }.map { it.substringBefore('/') }
        for (language in appLanguages.map { it.localeTag }.filter { it.isNotEmpty() && it != "en" }) {
            val translated = formatsIn("values-$language")
            // A string missing from the translation reads as null and fails the comparison.
            for ((name, arguments) in english.filterKeys { '/' !in it }) assertEquals("$language: $name", arguments, translated[name])
            // Each plural has every quantity the language uses, each with the arguments of English's "other".
            for (name in plurals) for (quantity in PluralRules.forLocale(Locale(language)).keywords) {
                // A language with one, few, many and other forms must carry all four items for
                // each plural.
                assertEquals("$language: $name/$quantity", english["$name/other"], translated["$name/$quantity"])
            }
        }
    }

    @Test
    fun theLightColourSchemeHasTheSystemsColoursNotBlack() {
        // ComfyChairTheme's light scheme, read from material3's resources for API 31 and up.
        val surface = dynamicLightColorScheme(context).surface.toArgb()
        assertEquals(context.getColor(android.R.color.system_surface_light), surface)
        // Also fails should the system colour itself resolve to black.
        assertNotEquals(Color.Black.toArgb(), surface)
    }
}
