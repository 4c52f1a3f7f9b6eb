/*
 * Supplies the app's shared dialog building blocks on Material 3: alert dialogs that offer
 * actions, confirm, inform or hold a small form, full-screen forms as a page or a dialog, and the
 * text, secret and dropdown fields placed inside them. Every dialog reports taps and dismissals
 * only through the callbacks it is given, so the caller decides when to stop showing it. Busy
 * flags work the same way throughout: the confirm button shows ButtonBusyIndicator, and the
 * controls that would close or change the form are disabled. Destructive variants use
 * destructiveButtonColors for filled buttons and the error colour for outlined and text buttons.
 */
package sh.hnet.comfychair.ui.components.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.TextObfuscationMode
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenu
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LoadingIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedSecureTextField
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import sh.hnet.comfychair.R
import sh.hnet.comfychair.ui.components.shared.TooltipIconButton

/** A small indicator for a button that is busy. */
@Composable
private fun ButtonBusyIndicator() {
    // Tinted with the current content colour, so it matches the text colour of whichever button
    // holds it, enabled or disabled.
    LoadingIndicator(modifier = Modifier.size(24.dp), color = LocalContentColor.current)
}

/** Error colours for a confirm button that destroys something. */
@Composable
private fun destructiveButtonColors() = ButtonDefaults.buttonColors(
    containerColor = MaterialTheme.colorScheme.error,
    contentColor = MaterialTheme.colorScheme.onError,
)

/**
 * A dialog offering [actions] as full-width buttons, the last one filled. A busy action shows a
 * loading indicator and takes no taps; [isError] gives the icon the error colour.
 */
@Composable
fun ActionDialog(
    icon: ImageVector,
    title: String,
    message: String,
    actions: List<DialogAction>,
    onDismiss: () -> Unit,
    isError: Boolean = false,
) {
    // All actions are stacked in the confirm slot and no dismiss button is set, so list order
    // alone decides the layout: for actions [Cancel, Delete], Cancel is an outlined button above a
    // filled Delete.
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Icon(icon, contentDescription = null) },
        iconContentColor = if (isError) MaterialTheme.colorScheme.error else AlertDialogDefaults.iconContentColor,
        title = { Text(title) },
        text = { Text(message) },
        confirmButton = {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                actions.forEachIndexed { index, action ->
                    val content: @Composable RowScope.() -> Unit = {
                        if (action.busy) {
                            // The label stays visible beside the indicator, unlike FormDialog, so
                            // the user can still tell which action is running.
                            ButtonBusyIndicator()
                            Spacer(Modifier.width(ButtonDefaults.IconSpacing))
                        }
                        Text(action.label)
                    }
                    // A busy action is disabled whatever its enabled flag says, so further taps
                    // can't call onClick again while it is running.
                    val enabled = action.enabled && !action.busy
                    // Only the last action gets the filled style; a single action is filled, and
                    // an empty list leaves the dialog with no buttons, so only back or an outside
                    // tap (both calling onDismiss) can close it.
                    if (index == actions.lastIndex) {
                        Button(
                            onClick = action.onClick,
                            modifier = Modifier.fillMaxWidth(),
                            enabled = enabled,
                            colors = if (action.destructive) destructiveButtonColors() else ButtonDefaults.buttonColors(),
                            content = content,
                        )
                    } else {
                        OutlinedButton(
                            onClick = action.onClick,
                            modifier = Modifier.fillMaxWidth(),
                            enabled = enabled,
                            colors = if (action.destructive) {
                                // A destructive secondary action keeps the outlined look and only
                                // turns its content the error colour, while a destructive last
                                // action gets the full error container from
                                // destructiveButtonColors.
                                ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error)
                            } else {
                                ButtonDefaults.outlinedButtonColors()
                            },
                            content = content,
                        )
                    }
                }
            }
        },
    )
}

/** Asks to confirm an action. The caller closes it, in [onConfirm] as in [onDismiss]. */
@Composable
fun ConfirmDialog(
    title: String,
    message: String,
    confirmText: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    icon: ImageVector? = null,
    isDestructive: Boolean = false,
) {
    // Back, outside taps and the cancel button all go to onDismiss. A null icon gives a null icon
    // slot, so no icon is shown; isDestructive colours both the icon and the confirm button.
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = icon?.let { { Icon(it, contentDescription = null) } },
        iconContentColor = if (isDestructive) MaterialTheme.colorScheme.error else AlertDialogDefaults.iconContentColor,
        title = { Text(title) },
        text = { Text(message) },
        confirmButton = {
            Button(
                onClick = onConfirm,
                colors = if (isDestructive) destructiveButtonColors() else ButtonDefaults.buttonColors(),
            ) { Text(confirmText) }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsAppDialogs.cancelButtonText) },
    )
}

/**
 * Shows information: [message], then [bulletItems] one a line (in a monospace font when
 * [monospaceItems]). [copyButtonLabel] with [onCopy] adds a copy button.
 */
@Composable
fun InfoDialog(
    icon: ImageVector,
    title: String,
    message: String = "",
    onDismiss: () -> Unit,
    bulletItems: List<String> = emptyList(),
    monospaceItems: Boolean = false,
    copyButtonLabel: String? = null,
    onCopy: (() -> Unit)? = null,
) {
    // Back, outside taps and the dismiss button all call onDismiss. The copy button appears only
    // when both copyButtonLabel and onCopy are given, and it calls only onCopy, so the dialog
    // stays up unless that handler hides it.
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Icon(icon, contentDescription = null) },
        title = { Text(title) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // isNotBlank skips a whitespace-only message as well as the empty default, so a
                // dialog showing only bullets gets no empty line and no extra 8dp gap above its
                // list.
                if (message.isNotBlank()) Text(message)
                // The bullet and its item share one style so they line up; monospace items also
                // drop to bodySmall, so each line fits more characters.
                val itemStyle = if (monospaceItems) {
                    MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace)
                } else {
                    MaterialTheme.typography.bodyMedium
                }
                // Each item is its own row with the bullet beside it, so a wrapped item continues
                // under its own text rather than under the bullet; an empty list shows nothing.
                bulletItems.forEach { item ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("•", style = itemStyle)
                        Text(item, style = itemStyle)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.button_dismiss)) } },
        dismissButton = if (copyButtonLabel != null && onCopy != null) {
            { TextButton(onClick = onCopy) { Text(copyButtonLabel) } }
        } else {
            // Without both a label and a handler there is no second button, only dismiss.
            null
        },
    )
}

/**
 * A dialog holding a small form. While [isConfirmLoading] the confirm button shows a loading
 * indicator and the dialog can't be dismissed. [destructiveText] with [onDestructive] adds a
 * button in the error colour beside cancel.
 */
@Composable
fun FormDialog(
    title: String,
    confirmText: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    confirmEnabled: Boolean = true,
    isConfirmLoading: Boolean = false,
    subtitle: String? = null,
    destructiveText: String? = null,
    onDestructive: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // While loading, back and outside taps are ignored here and both text buttons are disabled, so
    // a loading FormDialog stays open until the caller clears isConfirmLoading or stops showing
    // it.
    AlertDialog(
        onDismissRequest = { if (!isConfirmLoading) onDismiss() },
        title = {
            Column {
                // The subtitle sits in the title slot under the title, in a smaller muted style,
                // so it stays fixed above the scrolling form rather than scrolling with it.
                Text(title)
                subtitle?.let {
                    Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                content = content,
            )
        },
        confirmButton = {
            Button(onClick = onConfirm, enabled = confirmEnabled && !isConfirmLoading) {
                // Here the indicator replaces the text rather than sitting beside it as in
                // ActionDialog.
                if (isConfirmLoading) ButtonBusyIndicator() else Text(confirmText)
            }
        },
        dismissButton = {
            Row {
                // The destructive button needs both its text and its handler; it sits left of
                // cancel in the same row and, like cancel, is disabled while loading.
                if (destructiveText != null && onDestructive != null) {
                    TextButton(
                        onClick = onDestructive,
                        enabled = !isConfirmLoading,
                        colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                    ) { Text(destructiveText) }
                }
                TextButton(
                    onClick = onDismiss,
                    enabled = !isConfirmLoading,
                    content = ComposableSingletonsAppDialogs.secondaryCancelButtonText,
                )
            }
        },
    )
}

/**
 * A full-screen page of a flow (the first-run wizard): an optional back button, a scrolling
 * column under an optional [title], and the confirm button at the bottom. While [busy] the page
 * takes no input and the confirm button shows a loading indicator.
 */
@Composable
fun FormPage(
    title: String?,
    confirmText: String,
    onConfirm: () -> Unit,
    confirmEnabled: Boolean = true,
    confirmIcon: ImageVector? = null,
    onBack: (() -> Unit)? = null,
    backIcon: ImageVector? = null,
    backDescription: String? = null,
    busy: Boolean = false,
    contentSpacing: Dp = 16.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // FormPage is a plain column, not a dialog, so it pads itself for the system bars and the
    // keyboard; imePadding keeps the bottom confirm button above an open keyboard.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .imePadding()
            .padding(16.dp),
    ) {
        // The back button needs both onBack and backIcon; a missing backDescription becomes an
        // empty content description and does not hide the button.
        if (onBack != null && backIcon != null) {
            TooltipIconButton(
                icon = backIcon,
                contentDescription = backDescription.orEmpty(),
                onClick = onBack,
                enabled = !busy,
            )
        }
        // weight(1f) gives the scrolling area the height left over after the back and confirm
        // buttons, so the confirm button stays pinned at the bottom however long the content is.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(contentSpacing),
        ) {
            // The title is inside the scrolling column, so it scrolls away with the content. It is
            // marked as a heading for accessibility services and indented 8dp beyond the content.
            title?.let {
                Text(
                    text = it,
                    modifier = Modifier.padding(horizontal = 8.dp).semantics { heading() },
                    style = MaterialTheme.typography.headlineMedium,
                )
            }
            content()
        }
        // A fixed 16dp gap separates the content from the confirm button whatever contentSpacing
        // is.
        Spacer(Modifier.size(16.dp))
        // The button is at least 56dp tall, and confirmEnabled && !busy means a busy page can't be
        // confirmed a second time.
        Button(
            onClick = onConfirm,
            enabled = confirmEnabled && !busy,
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
        ) {
            // While busy, the indicator replaces both confirmIcon and the text.
            if (busy) {
                ButtonBusyIndicator()
            } else {
                confirmIcon?.let {
                    Icon(it, contentDescription = null, modifier = Modifier.size(ButtonDefaults.IconSize))
                    Spacer(Modifier.width(ButtonDefaults.IconSpacing))
                }
                Text(confirmText)
            }
        }
    }
}

/**
 * A full-screen dialog holding a form, with close and confirm in its top bar. Closing while
 * [isDirty] first asks whether to discard the changes; while [busy] nothing can be changed or
 * closed.
 */
@Composable
fun FullScreenFormDialog(
    title: String,
    confirmText: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    isDirty: Boolean = false,
    busy: Boolean = false,
    confirmEnabled: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    // rememberSaveable keeps the discard question open across configuration changes such as
    // rotation.
    var askDiscard by rememberSaveable { mutableStateOf(false) }
    // The single path for every close request: back, outside dismissal and the close icon. Order
    // matters: busy is checked first, so a busy dirty form neither closes nor asks; an idle dirty
    // form only raises the prompt; a clean one calls onDismiss at once.
    val requestClose = {
        when {
            busy -> Unit
            isDirty -> askDiscard = true
            else -> onDismiss()
        }
    }
    // usePlatformDefaultWidth = false lets the dialog fill the screen, and decorFitsSystemWindows
    // = false leaves the insets to this content. That is why the column below applies
    // systemBarsPadding and imePadding itself and the TopAppBar gets zero insets, so the insets
    // aren't counted twice.
    Dialog(
        onDismissRequest = requestClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
            Column(Modifier.fillMaxSize().systemBarsPadding().imePadding()) {
                TopAppBar(
                    title = { Text(title) },
                    navigationIcon = {
                        TooltipIconButton(
                            icon = Icons.Rounded.Close,
                            contentDescription = stringResource(R.string.content_description_close),
                            onClick = requestClose,
                            enabled = !busy,
                        )
                    },
                    actions = {
                        Button(
                            onClick = onConfirm,
                            enabled = confirmEnabled && !busy,
                            modifier = Modifier.padding(end = 8.dp),
                        ) {
                            if (busy) ButtonBusyIndicator() else Text(confirmText)
                        }
                    },
                    windowInsets = WindowInsets(0, 0, 0, 0),
                )
                // As in FormPage, weight(1f) keeps the top bar fixed while only the form content
                // scrolls.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    content = content,
                )
            }
            // The discard prompt is composed inside the Surface, over the form. Discard both hides
            // the prompt and calls onDismiss; keep editing, back or an outside tap only hide the
            // prompt and leave the form as it was.
            if (askDiscard) {
                AlertDialog(
                    onDismissRequest = { askDiscard = false },
                    title = { Text(stringResource(R.string.title_discard_changes)) },
                    text = { Text(stringResource(R.string.msg_discard_changes)) },
                    confirmButton = {
                        TextButton(
                            onClick = {
                                askDiscard = false
                                onDismiss()
                            },
                            colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                        ) { Text(stringResource(R.string.button_discard)) }
                    },
                    dismissButton = {
                        TextButton(onClick = { askDiscard = false }) { Text(stringResource(R.string.button_keep_editing)) }
                    },
                )
            }
        }
    }
}

/**
 * An outlined text field for dialogs. [error] replaces [supportingText] and adds an error icon;
 * an [optional] field without other supporting text says so. A single-line field runs [onDone]
 * from the keyboard's done action.
 */
@Composable
fun DialogTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    error: String? = null,
    placeholder: String? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    supportingText: String? = null,
    multiline: Boolean = false,
    optional: Boolean = false,
    enabled: Boolean = true,
    onDone: (() -> Unit)? = null,
    contentDescription: String? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
) {
    // A contentDescription is appended through then only when given; otherwise the modifier chain
    // is unchanged. A single-line field gets the Done IME action that triggers onDone, while a
    // multiline one keeps the default action and grows from 3 to 8 lines.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .fillMaxWidth()
            .then(contentDescription?.let { Modifier.semantics { this.contentDescription = it } } ?: Modifier),
        enabled = enabled,
        label = { Text(label) },
        placeholder = placeholder?.let { { Text(it) } },
        trailingIcon = if (error != null) ComposableSingletonsAppDialogs.errorIcon else trailingIcon,
        supportingText = when {
            // The error wins over everything else: with error "Too large" and supportingText
            // "Pixels", only "Too large" shows, in the error style, and the trailing slot takes
            // ComposableSingletonsAppDialogs.errorIcon instead of the caller's trailingIcon.
            error != null -> { { Text(error) } }
            supportingText != null -> { { Text(supportingText) } }
            // An optional field shows its hint only when neither an error nor supportingText fills
            // the slot.
            optional -> ComposableSingletonsAppDialogs.optionalHint
            else -> null
        },
        isError = error != null,
        keyboardOptions = KeyboardOptions(
            keyboardType = keyboardType,
            imeAction = if (multiline) ImeAction.Default else ImeAction.Done,
        ),
        keyboardActions = KeyboardActions(onDone = onDone?.let { done -> { done() } }),
        singleLine = !multiline,
        minLines = if (multiline) 3 else 1,
        maxLines = if (multiline) 8 else 1,
    )
}

/** A password or token field whose text is hidden until its eye button shows it. */
@Composable
fun DialogSecureField(
    state: TextFieldState,
    label: String,
    modifier: Modifier = Modifier,
    error: String? = null,
    supportingText: String? = null,
) {
    // Kept with remember, not rememberSaveable, so the text is hidden again after a configuration
    // change.
    var visible by remember { mutableStateOf(false) }
    // While hidden, RevealLastTyped briefly shows the last character typed. As in DialogTextField,
    // the error replaces supportingText, but no error icon is added, because the eye button owns
    // the trailing slot.
    OutlinedSecureTextField(
        state = state,
        modifier = modifier.fillMaxWidth(),
        label = { Text(label) },
        trailingIcon = {
            IconButton(onClick = { visible = !visible }) {
                // The icon and its description name what a tap will do: a crossed-out eye and the
                // hide description while the text is visible.
                Icon(
                    imageVector = if (visible) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
                    contentDescription = stringResource(
                        if (visible) R.string.content_description_hide_password else R.string.content_description_show_password,
                    ),
                )
            }
        },
        supportingText = (error ?: supportingText)?.let { { Text(it) } },
        isError = error != null,
        textObfuscationMode = if (visible) TextObfuscationMode.Visible else TextObfuscationMode.RevealLastTyped,
    )
}

/** A read-only field that picks one of [options] (value to label) from a menu. */
@Composable
fun <T> DialogDropdownField(
    label: String,
    options: List<Pair<T, String>>,
    selectedValue: T?,
    onValueChange: (T) -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // Every read of expanded is combined with enabled, so disabling the field hides an open menu,
    // and onExpandedChange ignores requests while disabled.
    var expanded by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(
        expanded = expanded && enabled,
        onExpandedChange = { if (enabled) expanded = it },
        modifier = modifier,
    ) {
        // Shows the label of the first option whose value equals selectedValue; a null or
        // unmatched selection shows empty text. For options [(1, "Low"), (2, "High")] and
        // selectedValue 2, it shows High.
        OutlinedTextField(
            value = options.firstOrNull { it.first == selectedValue }?.second.orEmpty(),
            onValueChange = {},
            modifier = Modifier
                .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, enabled)
                .fillMaxWidth(),
            enabled = enabled,
            readOnly = true,
            singleLine = true,
            label = { Text(label) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded && enabled) },
        )
        // Picking an item closes the menu before calling onValueChange; the field shows the new
        // label only once the caller passes it back as selectedValue.
        ExposedDropdownMenu(expanded = expanded && enabled, onDismissRequest = { expanded = false }) {
            options.forEach { (value, text) ->
                DropdownMenuItem(
                    text = { Text(text) },
                    onClick = {
                        expanded = false
                        onValueChange(value)
                    },
                    contentPadding = ExposedDropdownMenuDefaults.ItemContentPadding,
                )
            }
        }
    }
}
