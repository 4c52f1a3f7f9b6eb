/*
 * Runs the first-run flow, in which the user either saves a first server or restores a backup, and
 * then calls onFinished. The wizard keeps a saveable stack of pages. The visible page is always
 * the last entry, and one SeekableTransitionState animates or seeks toward it. The goingBack flag
 * has to be set before the stack changes, because the transition spec reads it to pick the slide
 * direction. The add-server page validates the hoisted form, then stores the server, its
 * credentials and the selection. The restore page reads a picked JSON file with readBackupFile,
 * shows either a summary card or a refusal, and runs restoreChosenBackup only on a second press.
 */
package sh.hnet.comfychair.ui.screens

import android.icu.text.ListFormatter
import androidx.activity.compose.BackHandler
import androidx.activity.compose.PredictiveBackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.SeekableTransitionState
import androidx.compose.animation.core.rememberTransition
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.FolderOpen
import androidx.compose.material.icons.rounded.KeyOff
import androidx.compose.material.icons.rounded.SettingsBackupRestore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import sh.hnet.comfychair.R
import sh.hnet.comfychair.model.AuthCredentials
import sh.hnet.comfychair.model.Server
import sh.hnet.comfychair.storage.BackupCheck
import sh.hnet.comfychair.storage.CredentialStorage
import sh.hnet.comfychair.storage.ServerStorage
import sh.hnet.comfychair.ui.components.AppLogo
import sh.hnet.comfychair.ui.components.ErrorDetailsDialog
import sh.hnet.comfychair.ui.components.ServerFormFields
import sh.hnet.comfychair.ui.components.ServerFormState
import sh.hnet.comfychair.ui.components.rememberServerFormMessages
import sh.hnet.comfychair.ui.components.dialogs.FormPage
import sh.hnet.comfychair.ui.components.settings.SettingsGroup
import sh.hnet.comfychair.ui.components.settings.SettingsRadioRow
import sh.hnet.comfychair.util.AppError

/**
 * Horizontal inset for the welcome page's logo and headings.
 */
private val TITLE_INSET = 8.dp

/**
 * First-run wizard: the user either adds a server or restores a backup.
 *
 * Pages are kept as a saveable stack. Back (the predictive gesture or an
 * in-page back arrow) pops the top page; the gesture seeks the page
 * transition as it progresses.
 */
@Composable
fun WelcomeWizard(onFinished: () -> Unit) {
    val context = LocalContext.current
    // The stack always starts with WELCOME alone and is saved through pagesSaver, so the current
    // page survives recreation. Every pop is guarded by a stack size above one, so the stack is
    // never emptied.
    var pages by rememberSaveable(stateSaver = pagesSaver) {
        mutableStateOf(listOf(WizardPage.WELCOME))
    }
    // Saved like pages so the picked option survives recreation. It stays null until a radio row
    // is tapped, which keeps Next disabled.
    var choice by rememberSaveable { mutableStateOf<WelcomeChoice?>(null) }
    // Held at wizard level and not inside AddServerPage, so typed fields outlive the page leaving
    // composition when the user backs out to the welcome page and returns. It uses plain remember,
    // unlike pages and choice.
    val state = remember { ServerFormState(null, AuthCredentials.None) }
    // A MutableState and not a plain var, so the transitionSpec lambda can read its current value
    // when a transition starts. Push clears it and every back path sets it before the stack
    // changes.
    val goingBack = remember { mutableStateOf(false) }

    // Created once with the page on top at first composition, which after a restore can be a page
    // other than WELCOME. Later targets come only from animateTo, seekTo and snapTo.
    val transitionState = remember { SeekableTransitionState(pages.last()) }
    val transition = rememberTransition(transitionState, label = "wizard")
    val scope = rememberCoroutineScope()

    // Clears goingBack before the stack grows, so the next transition slides forward even straight
    // after a back.
    fun push(page: WizardPage) {
        goingBack.value = false
        pages = pages + page
    }

    // Animate to the page on top of the stack whenever it changes.
    LaunchedEffect(pages.last()) { transitionState.animateTo(pages.last()) }

    // Enabled only while a page lies beneath the top one. On the welcome page alone the gesture
    // passes to other back handlers.
    PredictiveBackHandler(enabled = pages.size > 1) { progress ->
        val preview = pages[pages.size - 2]
        // Set before the first seek, so the spec built for the preview already slides backward.
        goingBack.value = true
        try {
            // Each gesture event moves the transition to that fraction of the way toward the page
            // beneath; for example, a progress of 0.4 shows the swap 40 percent done. The collect
            // returns only once the gesture is committed.
            progress.collect { transitionState.seekTo(it.progress, preview) }
            // Popping makes the preview the new top page, which restarts the LaunchedEffect, and
            // animateTo finishes the swap from wherever the seek left it.
            pages = pages.dropLast(1)
        } catch (cancel: CancellationException) {
            // Gesture cancelled: put the transition back on the current page.
            scope.launch { transitionState.snapTo(pages.last()) }
            // The handler's own coroutine is being cancelled, so the snap back runs in the
            // composition scope instead. Rethrowing keeps the cancellation propagating.
            throw cancel
        }
    }

    // Read here because MaterialTheme.motionScheme can only be read in composition, and the
    // transitionSpec lambda is not a composable scope.
    val motionScheme = MaterialTheme.motionScheme
    // Slide offsets take pixels, so 30 dp is converted once; at a density of 2.0 this gives 60 px.
    val distance = with(LocalDensity.current) { 30.dp.roundToPx() }

    // Built on the same transition that the back gesture seeks, so the content follows the gesture
    // frame by frame.
    transition.AnimatedContent(
        transitionSpec = {
            // Forward pages enter from the end; going back reverses the direction.
            val backwards = goingBack.value
            (slideInHorizontally(motionScheme.defaultSpatialSpec()) {
                // Forward, the new page starts 30 dp toward positive x and the old page leaves
                // toward negative x. Going back flips both signs.
                if (backwards) -distance else distance
            } + fadeIn(motionScheme.defaultEffectsSpec())) togetherWith
                (slideOutHorizontally(motionScheme.defaultSpatialSpec()) {
                    if (backwards) distance else -distance
                } + fadeOut(motionScheme.fastEffectsSpec())) using SizeTransform(clip = false)
        },
    ) { page ->
        when (page) {
            // Next routes to a page by the current choice, and each branch pushes exactly one
            // page.
            WizardPage.WELCOME -> WelcomePage(
                choice = choice,
                onChoose = { choice = it },
                onNext = {
                    when (choice) {
                        WelcomeChoice.ADD_SERVER -> push(WizardPage.ADD_SERVER)
                        WelcomeChoice.RESTORE -> push(WizardPage.RESTORE)
                        null -> Unit // the button only arms once one is chosen
                    }
                },
            )
            // Saving calls onFinished without popping, so the wizard ends on this page. Back sets
            // the direction before it pops.
            WizardPage.ADD_SERVER -> AddServerPage(
                state = state,
                onBack = { goingBack.value = true; pages = pages.dropLast(1) },
                onSaved = onFinished,
            )
            // Same pattern as the add-server page: back pops with reverse motion, and a restore
            // hands over to onFinished.
            WizardPage.RESTORE -> RestorePage(
                onBack = { goingBack.value = true; pages = pages.dropLast(1) },
                onRestored = onFinished,
            )
        }
    }
}

/**
 * Saves each page as its enum name so the list fits in saved state, and maps each name back with
 * valueOf on restore, keeping the stack order.
 */
private val pagesSaver: Saver<List<WizardPage>, Any> = listSaver(
    save = { pages -> pages.map { it.name } },
    restore = { saved -> saved.map { WizardPage.valueOf(it) } },
)

/**
 * Stateless: the choice and both callbacks belong to WelcomeWizard, so the selection lives in
 * saved wizard state.
 */
@Composable
private fun WelcomePage(
    choice: WelcomeChoice?,
    onChoose: (WelcomeChoice) -> Unit,
    onNext: () -> Unit,
) {
    // The title is null; the logo and headline drawn in the content take its place.
    FormPage(
        title = null,
        confirmText = stringResource(R.string.button_next),
        onConfirm = onNext,
        // Enabled once an option is chosen.
        confirmEnabled = choice != null,
        contentSpacing = 0.dp,
    ) {
        Spacer(Modifier.height(16.dp))
        // Given the same inset as the headings below, so the logo and the text line up.
        AppLogo(TITLE_INSET)

        // Marked as a heading so screen readers can jump to it.
        Text(
            stringResource(R.string.title_welcome),
            modifier = Modifier
                .padding(horizontal = TITLE_INSET)
                .semantics { heading() },
            style = MaterialTheme.typography.headlineLarge,
        )
        Text(
            stringResource(R.string.label_welcome_intro),
            modifier = Modifier.padding(start = TITLE_INSET, top = 12.dp, end = TITLE_INSET),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge,
        )

        // A second heading introduces the two options, which lets screen readers navigate straight
        // to the question.
        Text(
            stringResource(R.string.label_welcome_question),
            modifier = Modifier
                .padding(start = TITLE_INSET, top = 32.dp, end = TITLE_INSET, bottom = 12.dp)
                .semantics { heading() },
            style = MaterialTheme.typography.titleMedium,
        )

        // selectableGroup marks the two radio rows as one group of choices for accessibility
        // services.
        Column(modifier = Modifier.selectableGroup()) {
            SettingsGroup {
                // Each row passes the shapes it receives from SettingsGroup to its radio row.
                row {
                    SettingsRadioRow(
                        shapes = it,
                        title = stringResource(R.string.label_welcome_add_server),
                        description = stringResource(R.string.desc_welcome_add_server),
                        selected = choice == WelcomeChoice.ADD_SERVER,
                        onSelect = { onChoose(WelcomeChoice.ADD_SERVER) },
                    ) {
                        // The icon is decorative; the row's title and description carry the
                        // meaning.
                        Icon(Icons.Rounded.Add, contentDescription = null)
                    }
                }
                row {
                    SettingsRadioRow(
                        shapes = it,
                        title = stringResource(R.string.label_welcome_restore),
                        description = stringResource(R.string.desc_welcome_restore),
                        selected = choice == WelcomeChoice.RESTORE,
                        onSelect = { onChoose(WelcomeChoice.RESTORE) },
                    ) {
                        Icon(Icons.Rounded.SettingsBackupRestore, contentDescription = null)
                    }
                }
            }
        }

        Spacer(Modifier.height(16.dp))
    }
}

/**
 * Uses the form state owned by WelcomeWizard and writes to storage only when that state validates.
 */
@Composable
private fun AddServerPage(
    state: ServerFormState,
    onBack: () -> Unit,
    onSaved: () -> Unit,
) {
    val context = LocalContext.current
    val messages = rememberServerFormMessages()
    // Built on the application context and remembered, so one instance serves every recomposition.
    val storage = remember { ServerStorage(context.applicationContext) }

    FormPage(
        title = stringResource(R.string.title_welcome_add_server),
        confirmText = stringResource(R.string.button_save),
        onConfirm = {
            if (state.validate(messages, storage::isServerNameTaken)) {
                // Reached only when validate passes, and the check for a taken name runs against
                // storage. Fields are trimmed before use, so the port's toInt relies on validate
                // having accepted it.
                val server = Server.create(
                    name = state.name.trim(),
                    hostname = state.hostname.trim(),
                    port = state.port.trim().toInt(),
                    authType = state.authType,
                )
                // The server is stored first, then its credentials are saved under the new
                // server's id, and then it becomes the selected server. Only after all three is
                // the wizard ended.
                storage.addServer(server)
                CredentialStorage(context.applicationContext)
                    .saveCredentials(server.id, state.buildCredentials())
                storage.setSelectedServerId(server.id)
                onSaved()
            }
        },
        onBack = onBack,
        backIcon = Icons.AutoMirrored.Rounded.ArrowBack,
        backDescription = stringResource(R.string.content_description_back),
    ) {
        // The same fields as the server dialog.
        ServerFormFields(state)
    }
}

/**
 * Keeps its own step, busy and error state, which is lost when the page leaves composition.
 */
@Composable
private fun RestorePage(
    onBack: () -> Unit,
    onRestored: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A picked file is described first; restoring it takes a second press.
    val step = remember { mutableStateOf<RestoreStep>(RestoreStep.NoFile) }
    // True while a file is read or a restore runs. It is passed to FormPage, turns on the back
    // swallowing below and disables the card's Change button.
    var busy by remember { mutableStateOf(false) }
    // A non-null value opens ErrorDetailsDialog, and dismissing the dialog clears it.
    var error by remember { mutableStateOf<AppError?>(null) }
    // Evaluated out here: composable lookups cannot run inside the callback
    // below, which is not a composable scope.
    val unnamedFile = stringResource(R.string.label_backup_unnamed_file)

    // Opens the system content picker. A null uri means the picker was dismissed, and the page
    // stays as it was.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Set before the read is launched, so back and the buttons are held for the whole read.
        busy = true
        scope.launch {
            val file = readBackupFile(context, uri, unnamedFile)
            val contents = file.contents
            // Only a Valid check leads to Ready. Anything else, including null contents for a file
            // that could not be read, becomes Refused, with the unnamed label used when the file
            // has no display name.
            step.value = if (contents is BackupCheck.Valid) {
                RestoreStep.Ready(file, contents)
            } else {
                RestoreStep.Refused(file.displayName ?: unnamedFile, contents)
            }
            // Cleared only after the new step is set, so the page never shows an idle state with a
            // stale step.
            busy = false
        }
    }
    // Limits the picker to JSON files. The same lambda serves the confirm button and the card's
    // Change button.
    val pickFile = { picker.launch("application/json") }

    // Back is swallowed while a file is being read or restored.
    BackHandler(enabled = busy) { }

    // Non-null only in the Ready step. It decides the confirm action, which restores if set and
    // picks a file otherwise, and the confirm icon.
    val ready = step.value as? RestoreStep.Ready

    FormPage(
        title = stringResource(R.string.title_welcome_restore),
        confirmText = stringResource(
            when (step.value) {
                RestoreStep.NoFile -> R.string.button_backup_choose_file
                is RestoreStep.Ready -> R.string.button_restore
                // Refused or failed: offer another file.
                else -> R.string.button_backup_choose_another
            }
        ),
        confirmIcon = if (ready != null) Icons.Rounded.SettingsBackupRestore else Icons.Rounded.FolderOpen,
        onConfirm = {
            if (ready == null) pickFile()
            else {
                // Busy is set before the restore launches. The failure callback moves the page to
                // Failed and clears busy, so the user can choose another file.
                busy = true
                scope.launch {
                    restoreChosenBackup(
                        context = context,
                        file = ready.file,
                        unnamedFile = unnamedFile,
                        onRestored = onRestored,
                        onFailure = { details ->
                            step.value = RestoreStep.Failed(details)
                            busy = false
                        },
                    )
                }
            }
        },
        onBack = onBack,
        busy = busy,
        backIcon = Icons.AutoMirrored.Rounded.ArrowBack,
        backDescription = stringResource(R.string.content_description_back),
        contentSpacing = 16.dp,
    ) {
        // Shown in every step, above the card that describes the picked file.
        Text(
            stringResource(R.string.label_backup_brings_back),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge,
        )

        BackupContentsCard()
        NoCredentialsNote()

        // Content is keyed by step class, so a new Ready file replaces an old one without a fade,
        // while moving between kinds of step animates.
        val motionScheme = MaterialTheme.motionScheme
        // The file card and the error cards swap in place.
        AnimatedContent(
            targetState = step.value,
            transitionSpec = {
                fadeIn(motionScheme.defaultEffectsSpec()) +
                    expandVertically(motionScheme.defaultSpatialSpec()) togetherWith
                    fadeOut(motionScheme.fastEffectsSpec())
            },
            contentKey = { it::class },
        ) { current ->
            when (current) {
                // Nothing is shown until a file has been picked.
                RestoreStep.NoFile -> Unit
                is RestoreStep.Ready -> BackupFileCard(
                    name = current.file.displayName ?: unnamedFile,
                    contents = current.contents,
                    enabled = !busy,
                    onChange = pickFile,
                )
                is RestoreStep.Refused -> {
                    // Each refusal names what is wrong with the file.
                    val (title, body) = when (current.check) {
                        // A null check means the file could not be read, so it shares the
                        // unreadable message. Valid is grouped with NoServers only to keep the
                        // when exhaustive, because the picker sends Valid files to Ready.
                        null, BackupCheck.Unreadable ->
                            R.string.error_backup_unreadable_title to
                                R.string.error_backup_unreadable_body

                        BackupCheck.NotBackup ->
                            R.string.error_backup_not_backup_title to
                                R.string.error_backup_not_backup_body

                        BackupCheck.UnsupportedVersion ->
                            R.string.error_backup_unsupported_title to
                                R.string.error_backup_unsupported_body

                        // No servers to restore.
                        BackupCheck.NoServers, is BackupCheck.Valid ->
                            R.string.error_backup_no_servers_title to
                                R.string.error_backup_no_servers_body
                    }
                    // The body string is formatted with the file's name, so the card says which
                    // file was refused.
                    RestoreErrorCard(
                        title = stringResource(title),
                        body = stringResource(body, current.fileName),
                    )
                }
                is RestoreStep.Failed -> {
                    // The title is read once and reused for the dialog, so the card and the
                    // details dialog share a heading.
                    val title = stringResource(R.string.error_backup_failed_title)
                    val body = stringResource(R.string.error_backup_failed_body)
                    // Without details onShow is null, so the card shows no View button.
                    RestoreErrorCard(
                        title = title,
                        body = body,
                        // The failure's details open in a dialog.
                        onShow = current.details?.let { details ->
                            { error = AppError(title, details) }
                        },
                    )
                }
            }
        }
    }

    // Shown over the page while an error is set; dismissing the dialog clears it.
    error?.let { shown -> ErrorDetailsDialog(error = shown, onDismiss = { error = null }) }
}

/**
 * What the restore page currently shows.
 */
private sealed interface RestoreStep {
    /** No file picked yet. */
    data object NoFile : RestoreStep

    /** A readable backup, waiting for confirmation. */
    data class Ready(val file: ChosenBackup, val contents: BackupCheck.Valid) : RestoreStep

    /**
     * A picked file that can't be restored. [check] is null for a file that
     * could not be read.
     */
    data class Refused(val fileName: String, val check: BackupCheck?) : RestoreStep

    /**
     * The restore itself failed. [details], when present, can be shown in a
     * dialog.
     */
    data class Failed(val details: String?) : RestoreStep
}

/**
 * Summary of what a backup restores.
 */
@Composable
private fun BackupContentsCard() {
    // Drawn with the same shape and container color as the file card.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surfaceContainer,
    ) {
        backupContentsList()
    }
}

/**
 * One line inside [BackupContentsCard]: an icon, a title and an optional
 * supporting line underneath.
 */
@Composable
internal fun BackupContentsRow(
    icon: ImageVector,
    title: String,
    supporting: String? = null,
) {
    // The empty semantics block with mergeDescendants makes the icon, title and supporting line
    // one accessibility node.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            // Read by a screen reader as one item.
            .semantics(mergeDescendants = true) { },
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Decorative: the title text is what gets announced.
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Column {
            Text(title, style = MaterialTheme.typography.bodyLarge)
            // The second line is drawn only when it is given, so a row can hold a single line.
            if (supporting != null) {
                Text(
                    supporting,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/**
 * Note that backups carry no credentials.
 */
@Composable
private fun NoCredentialsNote() {
    // Merged into one node so the title and body are read together.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .semantics(mergeDescendants = true) { },
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(
            Icons.Rounded.KeyOff,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // One Text with a styled span keeps the title and body wrapping as a single paragraph.
        Text(
            buildAnnotatedString {
                // This span overrides the Text's onSurfaceVariant color, so only the title stands
                // out.
                withStyle(
                    SpanStyle(
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.Medium,
                    )
                ) {
                    append(stringResource(R.string.label_backup_no_credentials_title))
                }
                append(" ")
                append(stringResource(R.string.label_backup_no_credentials_body))
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * The chosen file, what it holds, and a button to pick another one.
 */
@Composable
private fun BackupFileCard(
    name: String,
    contents: BackupCheck.Valid,
    enabled: Boolean,
    onChange: () -> Unit,
) {
    // Read from composition to resolve plural strings for the counts below.
    val resources = LocalResources.current

    // Plural-aware counts of what the backup holds, joined for the locale.
    val parts = buildList {
        // Counts of zero are left out. For example, 2 servers, 0 workflows and 5 prompts produce
        // two parts.
        if (contents.servers > 0) add(
            resources.getQuantityString(
                R.plurals.label_backup_servers_count, contents.servers, contents.servers
            )
        )
        if (contents.workflows > 0) add(
            resources.getQuantityString(
                R.plurals.label_backup_workflows_count, contents.workflows, contents.workflows
            )
        )
        if (contents.prompts > 0) add(
            resources.getQuantityString(
                R.plurals.label_backup_prompts_count, contents.prompts, contents.prompts
            )
        )
    }
    // With all three counts at zero the list is empty, and the card shows the settings-only
    // summary instead.
    val summary = if (parts.isEmpty()) {
        // A backup without any of these still restores settings.
        stringResource(R.string.label_backup_settings_only)
    } else {
        // Joins the parts in the default locale's style; in English, the two parts above would
        // read as 2 servers and 5 prompts.
        ListFormatter.getInstance().format(parts)
    }
    // Combines the name and the summary into the single description that replaces the column's
    // semantics below.
    val description = stringResource(R.string.content_description_backup_file_contents, name, summary)

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surfaceContainer,
    ) {
        Row(
            modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 8.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 40 dp tile with rounded corners holds the file icon.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(MaterialTheme.colorScheme.secondaryContainer),
                contentAlignment = Alignment.Center,
            ) {
                // Decorative: the file's name and summary are the point of
                // this card.
                Icon(
                    Icons.Rounded.Description,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSecondaryContainer,
                )
            }
            // Weight gives the text all the width left over, which keeps the Change button at the
            // end of the row.
            Column(
                modifier = Modifier
                    .weight(1f)
                    // Name and contents are announced as one description.
                    .clearAndSetSemantics { contentDescription = description },
            ) {
                Text(name, style = MaterialTheme.typography.bodyLarge)
                Text(
                    summary,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // Disabled while a restore runs, so the file cannot be swapped mid-restore.
            TextButton(onClick = onChange, enabled = enabled) {
                Text(stringResource(R.string.button_backup_change))
            }
        }
    }
}

/**
 * An error card with a title, a body and, when [onShow] is given, a button
 * that shows the details.
 */
@Composable
private fun RestoreErrorCard(title: String, body: String, onShow: (() -> Unit)? = null) {
    // Uses the error container colors; content color is set once for the icon and both texts.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            // Announced as soon as it appears.
            .semantics { liveRegion = LiveRegionMode.Assertive },
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.errorContainer,
        contentColor = MaterialTheme.colorScheme.onErrorContainer,
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Icon(
                Icons.Rounded.ErrorOutline,
                contentDescription = null,
            )
            // Takes the width left after the icon, so long bodies wrap instead of pushing the icon
            // away.
            Column(modifier = Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                Text(body, style = MaterialTheme.typography.bodyMedium)
                // The View button appears only when details exist, which the caller signals by
                // passing onShow.
                if (onShow != null) {
                    // Offset so the button's label lines up with the text above.
                    TextButton(onClick = onShow, modifier = Modifier.offset(x = (-12).dp)) {
                        Text(stringResource(R.string.button_view))
                    }
                }
            }
        }
    }
}
