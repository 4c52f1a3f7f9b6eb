package sh.hnet.comfychair

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The packaged resources: a string and a plural formatted with the arguments their callers pass. */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun formatsStringAndPluralFromPackagedResources() {
        // ServerSettingsScreen passes used and total memory as doubles.
        assertEquals("3.5 / 24.0 GB", context.getString(R.string.label_memory_usage, 3.5, 24.0))
        // AboutSettingsScreen passes the count twice: to pick the form, then the version and count.
        val res = context.resources
        assertEquals("v0.9.6 · 1 change", res.getQuantityString(R.plurals.whats_new_row_supporting, 1, "v0.9.6", 1))
        assertEquals("v0.9.6 · 4 changes", res.getQuantityString(R.plurals.whats_new_row_supporting, 4, "v0.9.6", 4))
    }
}
