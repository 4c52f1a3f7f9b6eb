/*
 * Holds three composable content lambdas, each created once as a value on an object, that the
 * login screen can pass as slots to its server controls: one fills the add-server button, and a
 * text and icon pair fills the edit-server menu entry. Each lambda reads its label from string
 * resources when it composes.
 */
package sh.hnet.comfychair.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import sh.hnet.comfychair.R

// Shared content lambdas for the server add/edit buttons of the login screen.
internal object ComposableSingletonsLoginScreen {
  /**
   * Runs in a button's RowScope. The icon is sized to ButtonDefaults.IconSize and followed by
   * IconSpacing, which matches the standard Material icon-plus-label button. The icon has a null
   * description because the text beside it names the action.
   */
  val addServerButtonContent: @Composable RowScope.() -> Unit = {
      Icon(Icons.Rounded.Add, null, Modifier.size(ButtonDefaults.IconSize))
      Spacer(Modifier.width(ButtonDefaults.IconSpacing))
      Text(
          stringResource(R.string.button_server_add)
      )
  }

  val editMenuItemText: @Composable () -> Unit = {
      Text(
          stringResource(R.string.button_server_edit)
      )
  }

  /**
   * Goes with editMenuItemText in one menu item. Its description is null because that text labels
   * the entry.
   */
  val editMenuItemIcon: @Composable () -> Unit = {
      Icon(Icons.Rounded.Edit, null)
  }
}
