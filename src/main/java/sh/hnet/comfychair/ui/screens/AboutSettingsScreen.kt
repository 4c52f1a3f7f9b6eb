/*
 * Builds the About settings page: a centred block with the app icon, name and fixed version label,
 * followed by a group of rows for What's New, the license and the source code. The What's New row
 * appears only when WhatsNew.notes yields a value, and its badge depends on a seen flag that a
 * lifecycle effect re-reads from WhatsNew each time the screen resumes. Navigation to the What's
 * New and license screens is passed up through callbacks, while the source row opens the browser
 * itself through an ACTION_VIEW intent.
 */
package sh.hnet.comfychair.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Code
import androidx.compose.material.icons.rounded.NewReleases
import androidx.compose.material.icons.rounded.WorkspacePremium
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import sh.hnet.comfychair.R
import sh.hnet.comfychair.ui.components.WhatsNew
import sh.hnet.comfychair.ui.components.settings.SettingsGroup
import sh.hnet.comfychair.ui.components.settings.SettingsLinkRow
import sh.hnet.comfychair.ui.components.settings.SettingsNavigationRow
import sh.hnet.comfychair.ui.components.settings.SettingsPage

/**
 * About section: Version info, license and source link.
 */
@Composable
fun AboutSettingsScreen(
    onNavigateBack: () -> Unit,
    onOpenWhatsNew: () -> Unit,
    onOpenLicense: () -> Unit
) {
    val context = LocalContext.current
    // Computed once while this screen stays in composition, because remember has no keys; a null
    // result removes the What's New row entirely.
    val whatsNew = remember { WhatsNew.notes(context) }
    // Seen-state of the current notes, refreshed on every resume. Starts as seen so the
    // badge only shows once it is known that the notes haven't been seen.
    var seen by remember { mutableStateOf(true) }
    // Runs on every ON_RESUME, so coming back from the What's New screen re-reads the flag and the
    // badge disappears without recomposing from outside; onPauseOrDispose is required by this API
    // and is empty because there is nothing to release.
    androidx.lifecycle.compose.LifecycleResumeEffect(Unit) {
        seen = WhatsNew.isSeen(context)
        onPauseOrDispose { }
    }
    SettingsPage(
        title = stringResource(R.string.title_about_settings),
        onNavigateBack = onNavigateBack
    ) {
        // Centered hero: app icon + name + version (centered independently of the rows below).
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(R.drawable.ic_launcher_foreground),
                contentDescription = stringResource(R.string.app_name),
                modifier = Modifier.size(240.dp)
            )
            Text(
                text = stringResource(R.string.app_name),
                style = MaterialTheme.typography.headlineLarge
            )
            Text(
                // Hardcoded version number, no translation
                text = stringResource(R.string.label_about_version, "v0.9.6"),
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        SettingsGroup {
            // Smart-casts whatsNew to non-null inside the row, so its changelog and version can be
            // read directly.
            if (whatsNew != null) {
                row { shapes ->
                    val n = whatsNew.changelog.itemCount
                    // n is passed both as the plural quantity and as the second format argument,
                    // with the version as the first; for example, n = 3 picks the plural form for
                    // three items, while n = 0 falls back to the plain version label, so notes
                    // without listed items still show their version.
                    val supporting = if (n > 0) {
                        pluralStringResource(
                            R.plurals.whats_new_row_supporting,
                            n,
                            whatsNew.version,
                            n
                        )
                    } else stringResource(R.string.label_about_version, whatsNew.version)
                    // A null badge hides it, so the badge shows only when the resume check has
                    // found the notes unseen.
                    SettingsNavigationRow(
                        shapes,
                        icon = Icons.Rounded.NewReleases,
                        title = stringResource(R.string.whats_new_title),
                        subtitle = supporting,
                        badge = if (seen) null else stringResource(R.string.whats_new_badge),
                        onClick = onOpenWhatsNew
                    )
                }
            }
            row { shapes ->
                SettingsNavigationRow(
                    shapes,
                    icon = Icons.Rounded.WorkspacePremium,
                    title = stringResource(R.string.title_about_license),
                    subtitle = stringResource(R.string.label_about_license_name),
                    onClick = onOpenLicense
                )
            }
            // The row displays the bare address, while the click handler adds the https scheme so
            // the parsed Uri has a scheme that a browser can resolve for ACTION_VIEW.
            row { shapes ->
                SettingsLinkRow(
                    shapes,
                    icon = Icons.Rounded.Code,
                    title = stringResource(R.string.title_about_source),
                    url = SOURCE_ADDRESS,
                    onClick = {
                        val intent = Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://$SOURCE_ADDRESS")
                        )
                        context.startActivity(intent)
                    }
                )
            }
        }
    }
}

/**
 * Source address shown in the link row; the opened URL is built from it.
 * Not localized — URLs must stay functional regardless of language.
 */
private const val SOURCE_ADDRESS = "source.example/comfychair"
