/*
 * Configures the shared video generation base class for text-to-video. It supplies the tag, owner
 * id, workflow type, preference file name, video file prefix and media keys. It also supplies
 * extension accessors that read TextToVideoUiState fields or replace them through copies.
 * hasValidConfiguration and prepareWorkflow both read the current params from _uiState.
 */
package sh.hnet.comfychair.viewmodel

import sh.hnet.comfychair.WorkflowManager
import sh.hnet.comfychair.WorkflowType
import sh.hnet.comfychair.cache.MediaStateHolder
import sh.hnet.comfychair.util.SeasonalPrompts
import sh.hnet.comfychair.viewmodel.base.BaseVideoGenerationViewModel
import sh.hnet.comfychair.viewmodel.base.GenerationParams
import sh.hnet.comfychair.viewmodel.base.VideoResult

/**
 * ViewModel for text-to-video generation.
 */
class TextToVideoViewModel : BaseVideoGenerationViewModel<TextToVideoUiState>() {

    companion object {
        const val OWNER_ID = "TEXT_TO_VIDEO"
    }

    override fun getInitialState() = TextToVideoUiState()
    override val tag = "TextToVideo"
    override val ownerId = OWNER_ID
    override val workflowType = WorkflowType.TTV
    override val prefsName = "TextToVideoFragmentPrefs"
    override val videoFilePrefix = "last_generated_video_"
    override val previewKey = MediaStateHolder.MediaKey.TtvPreview

    /**
     * Each prompt id gets its own video media key, while the preview always uses the single
     * TtvPreview key.
     */
    override fun videoKey(promptId: String) = MediaStateHolder.MediaKey.TtvVideo(promptId)
    override fun currentVideoPromptId(): String? = MediaStateHolder.currentTtvPromptId
    override fun clearCurrentVideoPromptId() = MediaStateHolder.clearCurrentTtvPromptId()
    override fun defaultPositivePrompt(): String = SeasonalPrompts.getTextToVideoPrompt()

    /**
     * These accessors let the base class read and replace params, video and workflows without
     * knowing this state type. The with variants return copies rather than changing the state in
     * place.
     */
    override fun TextToVideoUiState.params() = params
    override fun TextToVideoUiState.withParams(params: GenerationParams) =
        copy(params = params)
    override fun TextToVideoUiState.video() = video
    override fun TextToVideoUiState.withVideo(video: VideoResult) =
        copy(video = video)
    override fun TextToVideoUiState.workflows() = availableWorkflows
    override fun TextToVideoUiState.withWorkflows(workflows: List<WorkflowItem>) =
        copy(availableWorkflows = workflows)

    override fun hasValidConfiguration(): Boolean = isReadyToGenerate(_uiState.value.params)

    fun prepareWorkflow(): String? {
        val params = _uiState.value.params
        // Params with errors yield null instead of a workflow, so callers must handle null.
        if (params.hasErrors) return null
        // The workflow is built from the selected workflow id and the params returned by
        // withSubmittedSeed.
        return WorkflowManager.prepareWorkflow(
            params.selectedWorkflowId, withSubmittedSeed(params)
        )
    }
}
