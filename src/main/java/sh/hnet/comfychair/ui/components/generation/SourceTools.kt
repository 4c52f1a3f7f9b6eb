/*
 * Builds the Compose overlays for a generation preview Box: a floating toolbar of source actions,
 * a mask badge, a dashed placeholder for picking a source, and a column of reference-image slots
 * with a filled-count badge. The BoxScope functions align themselves to a corner or edge of the
 * caller's Box, so they must be called inside it. Mask state and reference images come in through
 * MaskTools and ReferenceSlot, and every action is forwarded unchanged to their callbacks. The
 * only state kept here is whether each slot's menu is open.
 */
package sh.hnet.comfychair.ui.components.generation

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.AddPhotoAlternate
import androidx.compose.material.icons.rounded.Brush
import androidx.compose.material.icons.rounded.HideImage
import androidx.compose.material.icons.rounded.LayersClear
import androidx.compose.material.icons.rounded.VideoCall
import androidx.compose.material.icons.rounded.VideocamOff
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenuGroup
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.DropdownMenuPopup
import androidx.compose.material3.FloatingToolbarDefaults
import androidx.compose.material3.HorizontalFloatingToolbar
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import sh.hnet.comfychair.R
import sh.hnet.comfychair.ui.components.shared.TooltipIconButton
import sh.hnet.comfychair.ui.components.thumbnailFrame

/**
 * The reference badge's box also uses this width, so the count badge centres under the thumbnails.
 */
private val ReferenceSlotSize = 52.dp

val PreviewThumbnailInset = 20.dp
/**
 * Shared by thumbnailFrame and ReferenceSlotShape, so the frame and the clipped content have the
 * same rounding.
 */
private val ReferenceSlotCorner = 12.dp

private val ReferenceSlotShape = RoundedCornerShape(ReferenceSlotCorner)

/**
 * The source-image actions as floating icon buttons overlaid at the bottom edge of
 * the preview. Replace and remove are always present; when [maskTools] is supplied
 * an edit-mask FAB takes the leading slot, and clear/show-hide follow the buttons.
 */
@Composable
fun BoxScope.SourceToolbar(
	onReplace: () -> Unit,
	onRemove: () -> Unit,
	maskTools: MaskTools? = null,
	isVideo: Boolean = false,
) {
	// Both toolbar variants use this placement, so the toolbar sits at the same spot with or
	// without mask tools.
	val modifier = Modifier
		.align(Alignment.BottomCenter)
		.padding(bottom = 12.dp)

	// Defined once as lambdas so both toolbar branches show the same replace and remove buttons;
	// isVideo switches only the icon and the description.
	val replace: @Composable () -> Unit = {
		if (isVideo) {
			TooltipIconButton(
				Icons.Rounded.VideoCall,
				stringResource(R.string.content_description_replace_source_video),
				onReplace,
			)
		} else {
			TooltipIconButton(
				Icons.Rounded.AddPhotoAlternate,
				stringResource(R.string.content_description_replace_source),
				onReplace,
			)
		}
	}
	val remove: @Composable () -> Unit = {
		if (isVideo) {
			TooltipIconButton(
				Icons.Rounded.VideocamOff,
				stringResource(R.string.content_description_remove_source_video),
				onRemove,
			)
		} else {
			TooltipIconButton(
				Icons.Rounded.HideImage,
				stringResource(R.string.content_description_remove_source),
				onRemove,
			)
		}
	}
	val colors = FloatingToolbarDefaults.standardFloatingToolbarColors(
		toolbarContainerColor = MaterialTheme.colorScheme.surfaceContainer,
	)

	// Without mask tools the toolbar has no leading FAB and holds only the two source buttons.
	if (maskTools == null) {
		HorizontalFloatingToolbar(expanded = true, modifier = modifier, colors = colors) {
			replace()
			remove()
		}
	} else {
		// expanded stays true, so the leading mask FAB is always visible next to the buttons.
		HorizontalFloatingToolbar(
			expanded = true,
			leadingContent = {
				val editDesc = stringResource(R.string.button_edit_mask)
				FloatingToolbarDefaults.VibrantFloatingActionButton(
					onClick = maskTools.onEditMask,
					// The toolbar's FAB fills what it is given: a FAB's size, in the leading slot.
					modifier = Modifier.size(56.dp).semantics { contentDescription = editDesc },
					containerColor = MaterialTheme.colorScheme.primaryContainer,
					contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
				) { Icon(Icons.Rounded.Brush, contentDescription = null) }
			},
			modifier = modifier,
			colors = colors,
		) {
			replace()
			remove()
			// Disabled until a mask exists, because there is nothing to clear.
			TooltipIconButton(
				Icons.Rounded.LayersClear,
				stringResource(R.string.button_clear_mask),
				maskTools.onClearMask,
				enabled = maskTools.hasMask,
			)
			// The icon and label name the action a tap will perform: while the mask is visible the
			// button offers to hide it, and the reverse. It is disabled while there is no mask.
			TooltipIconButton(
				if (maskTools.maskVisible) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
				stringResource(
					if (maskTools.maskVisible) R.string.content_description_hide_mask
					else R.string.content_description_show_mask,
				),
				maskTools.onToggleMaskVisible,
				enabled = maskTools.hasMask,
			)
		}
	}
}

/** Mask badge shown in the preview's top-end corner. */
@Composable
fun BoxScope.MaskLabel() {
	// Pinned to the top-end corner with a 12dp inset.
	Surface(
		modifier = Modifier
			.align(Alignment.TopEnd)
			.padding(12.dp),
		shape = RoundedCornerShape(8.dp),
		color = MaterialTheme.colorScheme.surfaceContainerHigh,
		contentColor = MaterialTheme.colorScheme.onSurface,
	) {
		Text(
			stringResource(R.string.label_mask),
			modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
			style = MaterialTheme.typography.labelSmall,
		)
	}
}

/**
 * Dashed-border placeholder used when no source is chosen: a large icon over a
 * button that opens the picker.
 */
@Composable
fun EmptySourcePicker(onPick: () -> Unit, modifier: Modifier = Modifier, isVideo: Boolean = false) {
	// The same icon appears both as the large illustration and inside the button.
	val icon = if (isVideo) Icons.Rounded.VideoCall else Icons.Rounded.AddPhotoAlternate
	val dashColor = MaterialTheme.colorScheme.outline
	Box(
		modifier = modifier
			.fillMaxSize()
			.padding(12.dp)
			.drawBehind {
				// The stroke is centred on the path, so the rectangle is inset by half its width.
				// For example, at a density of 2 the stroke is 3px, the inset is 1.5px and the
				// size shrinks by 3px, so the outer edge of the dash lands exactly on the Box
				// bounds.
				val stroke = 1.5f.dp.toPx()
				val inset = stroke / 2f
				// The dash pattern is 8dp drawn, then 6dp gap, with 20dp corners.
				drawRoundRect(
					color = dashColor,
					topLeft = Offset(inset, inset),
					size = Size(
						size.width - stroke,
						size.height - stroke,
					),
					cornerRadius = CornerRadius(20.dp.toPx()),
					style = Stroke(
						width = stroke,
						pathEffect = PathEffect.dashPathEffect(
							floatArrayOf(8.dp.toPx(), 6.dp.toPx()),
						),
					),
				)
			},
		contentAlignment = Alignment.Center,
	) {
		Column(
			modifier = Modifier.padding(24.dp),
			horizontalAlignment = Alignment.CenterHorizontally,
			verticalArrangement = Arrangement.Top,
		) {
			Icon(
				icon,
				contentDescription = null,
				modifier = Modifier.size(64.dp),
				tint = MaterialTheme.colorScheme.onSurfaceVariant,
			)
			Spacer(Modifier.height(16.dp))
			Button(
				onClick = onPick,
				contentPadding = ButtonDefaults.ButtonWithIconContentPadding,
			) {
				Icon(icon, contentDescription = null, Modifier.size(ButtonDefaults.IconSize))
				Spacer(Modifier.size(ButtonDefaults.IconSpacing))
				Text(
					stringResource(
						if (isVideo) R.string.button_pick_source_video
						else R.string.button_pick_source_image,
					),
				)
			}
		}
	}
}

/**
 * Stacked thumbnail slots plus a count badge overlaid in the preview's top-end
 * corner.
 */
@Composable
fun BoxScope.ReferenceSlots(slots: List<ReferenceSlot>) {
	// With no slots nothing is drawn, not even the count badge.
	if (slots.isEmpty()) return

	Column(
		modifier = Modifier
			.align(Alignment.TopEnd)
			.padding(PreviewThumbnailInset),
		horizontalAlignment = Alignment.End,
		verticalArrangement = Arrangement.spacedBy(16.dp),
	) {
		// Numbers start at 1 and feed each slot's "add reference" accessibility text.
		slots.forEachIndexed { index, slot ->
			ReferenceSlotItem(slot, number = index + 1)
		}

		// The badge may be wider than a 52dp slot. Unbounded wrapContentWidth lets the text spill
		// evenly on both sides instead of wrapping, and maxLines keeps it on one line.
		Box(
			modifier = Modifier.width(ReferenceSlotSize),
			contentAlignment = Alignment.Center,
		) {
			// Counts only slots that hold an image. For example, three slots with two images give
			// the arguments 2 and 3.
			val count = slots.count { it.image != null }
			Surface(
				modifier = Modifier.wrapContentWidth(Alignment.CenterHorizontally, unbounded = true),
				shape = RoundedCornerShape(8.dp),
				color = MaterialTheme.colorScheme.surfaceContainerHigh,
				contentColor = MaterialTheme.colorScheme.onSurface,
			) {
				Text(
					stringResource(R.string.label_reference_count, count, slots.size),
					modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
					maxLines = 1,
					style = MaterialTheme.typography.labelSmall,
				)
			}
		}
	}
}

/**
 * An empty slot opens the picker directly on tap. A filled slot shows its thumbnail and opens a
 * menu to pick again or clear.
 */
@Composable
private fun ReferenceSlotItem(slot: ReferenceSlot, number: Int) {
	// Each slot keeps its own menu-open flag, so opening one slot's menu leaves the others
	// unaffected.
	var expanded by remember { mutableStateOf(false) }
	// Keyed on the image, so the bitmap is converted again only when the slot's image changes, not
	// on every recomposition.
	val bitmap = remember(slot.image) { slot.image?.asImageBitmap() }
	// Used both as the icon's description and as the click label of an empty slot.
	val addDesc = stringResource(R.string.content_description_add_reference, number)
	val background = MaterialTheme.colorScheme.surfaceContainer

	Box(contentAlignment = Alignment.TopStart) {
		// Clipping and background come after the frame, so the cropped image and the fill share
		// the rounded shape.
		Box(
			modifier = Modifier
				.size(ReferenceSlotSize)
				.thumbnailFrame(ReferenceSlotCorner, background)
				.clip(ReferenceSlotShape)
				.background(background)
				.clickable(
					role = Role.Button,
					onClickLabel = if (bitmap == null) addDesc else null,
					onClick = {
						if (bitmap == null) {
							// An empty slot has no menu; the tap goes straight to the picker.
							slot.onPick()
						} else {
							// A filled slot opens the menu instead of replacing the image
							// immediately.
							expanded = true
						}
					},
				),
			contentAlignment = Alignment.Center,
		) {
			// A null bitmap means the slot is empty, so an add icon is shown in its place.
			if (bitmap != null) {
				Image(
					bitmap = bitmap,
					contentDescription = slot.description,
					modifier = Modifier.fillMaxSize(),
					contentScale = ContentScale.Crop,
				)
			} else {
				Icon(
					Icons.Rounded.Add,
					contentDescription = addDesc,
					tint = MaterialTheme.colorScheme.onSurfaceVariant,
				)
			}
		}
		// The popup is a sibling of the thumbnail inside the TopStart box, so it opens from the
		// slot. Any dismissal closes it.
		DropdownMenuPopup(
			expanded = expanded,
			onDismissRequest = { expanded = false },
		) {
			// One group holding two items; itemShape(index, count) gives the first and last items
			// their shapes within that group.
			DropdownMenuGroup(shapes = MenuDefaults.groupShape(0, 1)) {
				// Closes the menu before calling back, so it is not left open while the picker
				// runs.
				DropdownMenuItem(
					text = { },
					onClick = {
						expanded = false
						slot.onPick()
					},
					leadingIcon = { },
					shape = MenuDefaults.itemShape(0, 2).shape,
				)
				// Clearing likewise closes the menu first and then calls the slot's clear
				// callback.
				DropdownMenuItem(
					text = { },
					onClick = {
						expanded = false
						slot.onClear()
					},
					leadingIcon = { },
					shape = MenuDefaults.itemShape(1, 2).shape,
				)
			}
		}
	}
}
