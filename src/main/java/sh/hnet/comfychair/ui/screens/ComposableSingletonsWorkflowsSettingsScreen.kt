/*
 * Holds the workflows settings screen's icons and labels as composable lambdas in one singleton
 * object, so each use passes the same lambda instance as slot content. Most lambdas draw one fixed
 * icon or one string resource. The toggle FAB icon is the only one that reads outside state: it
 * follows the button's checked progress.
 */
package sh.hnet.comfychair.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountTree
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Dns
import androidx.compose.material.icons.rounded.UploadFile
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.ToggleFloatingActionButtonDefaults
import androidx.compose.material3.ToggleFloatingActionButtonScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.res.stringResource
import androidx.compose.foundation.layout.size
import sh.hnet.comfychair.R

/** Shared composable slot contents used by the workflows settings screen. */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
object ComposableSingletonsWorkflowsSettingsScreen {
  /** FAB icon that morphs between "add" and "close" as the menu opens. */
  internal val menuToggleIcon: @Composable ToggleFloatingActionButtonScope.() -> Unit = {
    val imageVector by remember {
      // derivedStateOf recomputes on every progress change but only triggers recomposition when
      // the chosen vector flips. For example, 0.4 gives Add, 0.6 gives Close, and exactly 0.5
      // still gives Add. The progress is also passed to animateIcon as a lambda, so the modifier
      // reads the value itself instead of capturing it once.
      derivedStateOf { if (checkedProgress > 0.5f) Icons.Rounded.Close else Icons.Rounded.Add }
    }
    Icon(
        painter = rememberVectorPainter(imageVector),
        contentDescription = null,
        modifier = with(ToggleFloatingActionButtonDefaults) { Modifier.animateIcon({ checkedProgress }) })
  }

  /**
   * The content description is null, so the icon adds no accessibility label and leaves any label
   * to the text around it.
   */
  internal val fromServerIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.Dns, contentDescription = null)
  }

  internal val fromFileIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.UploadFile, contentDescription = null)
  }

  internal val createWorkflowIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.AccountTree, contentDescription = null)
  }

  /**
   * The check mark is sized to FilterChipDefaults.IconSize so it matches the standard filter chip
   * icon size.
   */
  internal val selectedFilterIcon: @Composable () -> Unit = {
    Icon(
        Icons.Rounded.Check,
        contentDescription = null,
        modifier = Modifier.size(FilterChipDefaults.IconSize))
  }

  /**
   * stringResource resolves during composition, so the label follows the current configuration's
   * language.
   */
  internal val fromFileText: @Composable () -> Unit = {
    Text(stringResource(R.string.button_workflow_from_file))
  }

  internal val titleText: @Composable () -> Unit = {
    Text(stringResource(R.string.title_workflows_settings))
  }

  internal val fromServerText: @Composable () -> Unit = {
    Text(stringResource(R.string.button_workflow_from_server))
  }

  internal val createWorkflowText: @Composable () -> Unit = {
    Text(stringResource(R.string.button_create_workflow))
  }
}
