/*
 * Submits a generation job in a fixed order: a blocker check, workflow preparation, capture of a
 * job description, then startGeneration on the view model. A failing step stops the remaining
 * steps and surfaces a message, and each State is read at call time so the latest lambda runs.
 */
package sh.hnet.comfychair.ui.components.generation

import android.content.Context
import android.content.res.Resources

import androidx.compose.runtime.State

import sh.hnet.comfychair.R
import sh.hnet.comfychair.queue.JobDescription
import sh.hnet.comfychair.queue.JobRegistry
import sh.hnet.comfychair.util.AppError
import sh.hnet.comfychair.util.AppErrors
import sh.hnet.comfychair.viewmodel.ContentType
import sh.hnet.comfychair.viewmodel.GenerationViewModel

/**
 * Runs blocker → prepare → describe → start and reports failures through [AppErrors].
 */
@Suppress("ReturnCount")
internal suspend fun submitJob(
    context: Context,
    generationViewModel: GenerationViewModel,
    ownerId: String?,
    contentType: ContentType,
    front: Boolean,
    blocker: State<() -> Int?>,
    prepare: State<suspend () -> String?>,
    describe: State<() -> JobDescription?>,
    resources: Resources,
) {
    // A non-null result is a message resource id meaning submission is blocked, so nothing is
    // prepared or sent.
    blocker.value()?.let {
        AppErrors.notify(context, it)
        return
    }
    // A null workflow reports a load failure and returns before startGeneration is ever called.
    val workflowJson =
        prepare.value() ?: run {
            AppErrors.report(context, R.string.error_failed_load_workflow)
            return
        }
    // The description is captured before starting and is registered only if the server returns a
    // prompt id.
    val description = describe.value()
    generationViewModel.startGeneration(
        workflowJson,
        ownerId,
        contentType,
        front,
    ) { success, promptId, responseBody ->
        if (success && promptId != null && description != null) {
            JobRegistry.describeJob(promptId, description)
        }
        if (!success) {
            // Keeps the trimmed, non-blank lines of the server response, so " bad node\n\n missing
            // input " becomes ["bad node", "missing input"], and a null body gives empty details.
            val serverMessage = responseBody?.lines()?.map { it.trim() }?.filter { it.isNotEmpty() }
            AppErrors.report(
                AppError(
                    message = resources.getString(R.string.error_submit_failed),
                    details = serverMessage.orEmpty(),
                ),
            )
        }
    }
}
