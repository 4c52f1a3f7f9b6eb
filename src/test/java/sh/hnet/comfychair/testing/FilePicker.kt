/*
 * Answers every activity-result launch at once and shows no picker. It maps a content URI named
 * after file to that file through Robolectric's ContentResolver shadow, then dispatches RESULT_OK
 * with the URI as the intent's data. Reads and writes through the URI reach the file, so a test
 * can prepare the input or inspect the output. Set file before any launch, because a launch with
 * none throws.
 */
package sh.hnet.comfychair.testing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.app.ActivityOptionsCompat
import java.io.File
import org.robolectric.Shadows.shadowOf

/**
 * Stands in for the system's document pickers: every launch (create document, get content)
 * answers with a document whose content is [file] at that time, as if the user had chosen it.
 * Provide it as LocalActivityResultRegistryOwner.
 */
class FilePicker(private val context: Context, var file: File? = null) : ActivityResultRegistryOwner {
    override val activityResultRegistry = object : ActivityResultRegistry() {
        override fun <I, O> onLaunch(
            requestCode: Int,
            contract: ActivityResultContract<I, O>,
            input: I,
            options: ActivityOptionsCompat?,
        ) {
            val picked = file!!
            val uri = Uri.parse("content://picker/${picked.name}")
            shadowOf(context.contentResolver).apply {
                // The suppliers run on every open, so each read sees the file as it is at that
                // moment, and each write truncates it and replaces its content.
                registerInputStreamSupplier(uri) { picked.inputStream() }
                registerOutputStreamSupplier(uri) { picked.outputStream() }
            }
            // The registry hands this intent to the contract's parseResult, which turns it into
            // the launcher's result.
            dispatchResult(requestCode, Activity.RESULT_OK, Intent().setData(uri))
        }
    }
}
