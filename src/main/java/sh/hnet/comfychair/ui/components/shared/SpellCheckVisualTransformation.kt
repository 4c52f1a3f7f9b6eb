/*
 * Underlines misspelled words in a text field without changing its value. When enabled, the
 * composable opens a platform SpellCheckerSession. Each text change waits 600 ms, then the text is
 * sent as a sentence suggestion request. The listener turns typo-flagged spans into TextRanges
 * held in Compose state. Those ranges drive a remembered SpellCheckVisualTransformation that
 * paints them in the theme's error color. A one-slot array shares the session between the effect
 * that opens and closes it and the effect that sends requests.
 */
package sh.hnet.comfychair.ui.components.shared

import android.view.textservice.SentenceSuggestionsInfo
import android.view.textservice.SpellCheckerSession
import android.view.textservice.SuggestionsInfo
import android.view.textservice.TextInfo
import android.view.textservice.TextServicesManager
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextDecoration
import kotlin.ranges.coerceIn
import kotlinx.coroutines.delay

/**
 * A [VisualTransformation] that underlines the given (misspelled) ranges in the given color.
 * The underline is visual only - it never enters the underlying text/value.
 */
private class SpellCheckVisualTransformation(
    private val misspelledRanges: List<TextRange>,
    private val underlineColor: Color
) : VisualTransformation {

    /**
     * Only styles are added and the characters stay the same, so offsets map one to one.
     */
    override fun filter(text: AnnotatedString): TransformedText {
        val styled = androidx.compose.ui.text.AnnotatedString.Builder(text).apply {
            misspelledRanges.forEach { range ->
                val start = range.start.coerceIn(0, text.length)
                // Ranges may come from an older, longer text, so both ends are clamped. For text
                // length 5, range (3, 9) becomes (3, 5), and (7, 9) becomes (5, 5), which the next
                // check skips.
                val end = range.end.coerceIn(start, text.length)
                if (start < end) {
                    addStyle(
                        SpanStyle(
                            color = underlineColor,
                            textDecoration = TextDecoration.Underline
                        ),
                        start,
                        end
                    )
                }
            }
        }.toAnnotatedString()

        // Identity mapping is correct only because the transformed string has exactly the input's
        // characters.
        return TransformedText(styled, OffsetMapping.Identity)
    }
}

/**
 * Quiet time in milliseconds after the last text or enabled change before a check is sent.
 */
private const val SPELL_CHECK_DEBOUNCE_MS = 600L

/**
 * Returns a SpellCheckVisualTransformation marking the misspelled words in [text], or None when
 * spell check is disabled or nothing is misspelled. The SpellCheckerSession needs a Context, so it
 * is created and closed here.
 */
@Composable
fun rememberSpellCheckVisualTransformation(
    text: String,
    enabled: Boolean
): VisualTransformation {
    val context = LocalContext.current
    val errorColor = MaterialTheme.colorScheme.error
    // The listener writes this state and both effects clear it. Each new list recomposes and
    // rebuilds the transformation below.
    var misspelledRanges by remember { mutableStateOf<List<TextRange>>(emptyList()) }
    // A remembered one-slot array acts as a plain mutable holder. Writing the session into it does
    // not trigger recomposition, yet both effects see the same object.
    val session = remember { arrayOfNulls<SpellCheckerSession>(1)}

    // Keyed on enabled. Toggling it disposes the old session and, if now enabled, opens a new one.
    DisposableEffect(enabled) {
        if (enabled) {
            val tsm = context.getSystemService(TextServicesManager::class.java)
            // No bundle or locale is given, and the final true makes the session follow the system
            // spell checker language settings. If the service or session is null, session[0] stays
            // null and later requests are skipped by the safe call.
            val newSession = tsm?.newSpellCheckerSession(
                null,
                null,
                object : SpellCheckerSession.SpellCheckerSessionListener {
                    // Only sentence requests are made, so word-level results never need handling.
                    override fun onGetSuggestions(results: Array<out SuggestionsInfo>?) { /* no-op */ }

                    override fun onGetSentenceSuggestions(results: Array<out SentenceSuggestionsInfo>?) {
                        if (results == null) return
                        val misspelled = mutableListOf<TextRange>()
                        results.forEach { sentenceInfo ->
                            for (i in 0 until sentenceInfo.suggestionsCount) {
                                val suggestionInfo = sentenceInfo.getSuggestionsInfoAt(i)
                                val attrs = suggestionInfo.suggestionsAttributes
                                // A word counts as misspelled only when the typo attribute bit is
                                // set. Other attributes are ignored.
                                val isMisspelled = (attrs and SuggestionsInfo.RESULT_ATTR_LOOKS_LIKE_TYPO) != 0
                                if (isMisspelled) {
                                    val offset = sentenceInfo.getOffsetAt(i)
                                    val length = sentenceInfo.getLengthAt(i)
                                    // Ranges are end-exclusive: offset 4 with length 3 gives
                                    // TextRange(4, 7).
                                    misspelled.add(TextRange(offset, offset + length))
                                }
                            }
                        }

                        // The whole list is replaced at once, so earlier results never mix with
                        // newer ones.
                        misspelledRanges = misspelled
                    }
                },
                true
            )

            session[0] = newSession
        }

        onDispose {
            session[0]?.close()
            session[0] = null
            // Clearing here means a disabled field shows no leftover underlines.
            misspelledRanges = emptyList()
        }
    }

    // Re-run checking whenever the text or the enabled setting changes
    LaunchedEffect(text, enabled) {
        // Clear stale ranges, then skip checking when disabled or the text is blank
        misspelledRanges = emptyList()
        // Ranges are cleared before the delay, so underlines from the previous text vanish while
        // the user is still typing.
        if (!enabled || text.isBlank()) return@LaunchedEffect
        // Debounce so typing doesn't trigger a check on every keystroke
        delay(SPELL_CHECK_DEBOUNCE_MS)
        // Changing the text restarts this effect and cancels the pending delay, so only text left
        // unchanged for 600 ms is checked. The 3 caps suggestions per word; only the attributes
        // are read.
        session[0]?.getSentenceSuggestions(arrayOf(TextInfo(text)), 3)
    }

    // Keyed so a new transformation object is created only when the ranges, the color or enabled
    // change. Returning None skips restyling when there is nothing to mark.
    return remember(misspelledRanges, errorColor, enabled) {
        if (!enabled || misspelledRanges.isEmpty()) VisualTransformation.None
        else {
            SpellCheckVisualTransformation(
                misspelledRanges,
                errorColor
            )
        }
    }
}
