/*
 * Keeps the mask editor's fixed icons and labels as single lambda values on an object, so the
 * screen can hand the same instances to its mode toggles, brush-size control, overflow menu and
 * top bar. The two paint and eraser lambdas take a RowScope receiver for row-based slots, and the
 * rest take none. Icons shown alone carry a localized content description. Icons paired with a
 * text lambda pass null and leave the label to the text.
 */
package sh.hnet.comfychair.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Brush
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.InvertColors
import androidx.compose.material.icons.filled.LineWeight
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import sh.hnet.comfychair.R

// Shared content lambdas for the mask editor's toggles, menu entries and top bar.
internal object `ComposableSingletons$MaskEditorScreenKt` {
  val paintModeIcon: @Composable RowScope.() -> Unit = {
      Icon(
          Icons.Default.Brush,
          stringResource(R.string.option_paint_mode)
      )
  }

  /**
   * The eraser icon loads from the app's drawable resources through painterResource instead of the
   * Icons set. Its description still separates it from the paint toggle for assistive services.
   */
  val eraserModeIcon: @Composable RowScope.() -> Unit = {
      Icon(
          painterResource(R.drawable.ink_eraser_24px),
          stringResource(R.string.option_eraser_mode)
      )
  }

  /**
   * Shown without neighbouring text, so this description is the control's only accessible label.
   */
  val brushSizeIcon: @Composable () -> Unit = {
      Icon(
          Icons.Default.LineWeight,
          stringResource(R.string.label_brush_size)
      )
  }

  /**
   * The overflow trigger has no visible text either, so it also needs its own description.
   */
  val moreOptionsIcon: @Composable () -> Unit = {
      Icon(
          Icons.Default.MoreVert,
          stringResource(R.string.button_more_options)
      )
  }

  val clearMaskText: @Composable () -> Unit = {
      Text(
          stringResource(R.string.button_clear_mask)
      )
  }

  /**
   * Clear and invert each come as a text and icon pair for one menu entry. Their icons pass null
   * because the text already describes the item.
   */
  val clearMaskIcon: @Composable () -> Unit = {
      Icon(Icons.Default.Clear, null)
  }

  val invertMaskText: @Composable () -> Unit = {
      Text(
          stringResource(R.string.button_invert_mask)
      )
  }

  val invertMaskIcon: @Composable () -> Unit = {
      Icon(Icons.Default.InvertColors, null)
  }

  /**
   * The AutoMirrored arrow flips in right-to-left layouts, so "back" points the expected way in
   * either direction.
   */
  val backIcon: @Composable () -> Unit = {
      Icon(
          Icons.AutoMirrored.Filled.ArrowBack,
          stringResource(R.string.content_description_back)
      )
  }
}
