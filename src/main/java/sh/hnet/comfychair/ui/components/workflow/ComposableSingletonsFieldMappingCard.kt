/*
 * Holds composable lambdas for the field mapping card's button labels, navigation and clear icons,
 * a "custom fields" section header and a check mark. Each is stored once as a field of an object,
 * so every caller receives the same lambda instance instead of a new one on each recomposition.
 * The receiver type of each lambda decides where it can go: RowScope ones fill button content
 * slots, LazyItemScope ones go inside lazy list items, and plain ones fit icon slots.
 */
package sh.hnet.comfychair.ui.components.workflow

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import sh.hnet.comfychair.R

// Shared composable contents used by the field mapping card.
internal object ComposableSingletonsFieldMappingCard {
  /**
   * The label is looked up through stringResource while composing, so it follows the current
   * locale and configuration.
   */
  val allFieldsButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text(text = stringResource(id = R.string.button_all_fields))
  }

  /**
   * Auto-mirrored arrows flip in right-to-left layouts, so "previous" still points toward the
   * start of the reading direction.
   */
  val previousFieldIcon: @Composable () -> Unit = @Composable {
        Icon(
          imageVector = Icons.AutoMirrored.Rounded.KeyboardArrowLeft,
          contentDescription = stringResource(id = R.string.content_description_previous_field),
        )
  }

  /**
   * The content description gives the icon-only control an accessible label.
   */
  val nextFieldIcon: @Composable () -> Unit = @Composable {
        Icon(
          imageVector = Icons.AutoMirrored.Rounded.KeyboardArrowRight,
          contentDescription = stringResource(id = R.string.content_description_next_field),
        )
  }

  val clearAllMappingButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text(text = stringResource(id = R.string.button_clear_all_mapping))
  }

  /**
   * Padding is start, top, end, bottom: 16dp above and 8dp below the header. The heading semantics
   * let screen readers jump between sections.
   */
  val customFieldsHeader: @Composable LazyItemScope.() -> Unit = @Composable {
        Text(
          text = stringResource(id = R.string.section_custom_fields),
          modifier = Modifier
                .padding(0.dp, 16.dp, 0.dp, 8.dp)
                .semantics { heading() },
          style = MaterialTheme.typography.titleSmall,
          color = MaterialTheme.colorScheme.primary,
        )
  }

  /**
   * A null contentDescription makes accessibility services treat the icon as decorative.
   */
  val checkCircleIcon: @Composable () -> Unit = @Composable {
        Icon(
          imageVector = Icons.Rounded.CheckCircle,
          contentDescription = null,
          tint = MaterialTheme.colorScheme.primary,
        )
  }

  val addFieldButtonContent: @Composable RowScope.() -> Unit = @Composable {
        // ButtonDefaults.IconSize and IconSpacing give the standard Material icon-and-label button
        // layout.
        Icon(
          imageVector = Icons.Rounded.Add,
          contentDescription = null,
          modifier = Modifier.size(ButtonDefaults.IconSize),
        )
        Spacer(modifier = Modifier.size(ButtonDefaults.IconSpacing))
        Text(text = stringResource(id = R.string.menu_add_field))
  }

  val clearIcon: @Composable () -> Unit = @Composable {
        Icon(
          imageVector = Icons.Rounded.Close,
          contentDescription = stringResource(id = R.string.content_description_clear),
        )
  }
}
