package sh.hnet.comfychair.viewmodel

import android.content.Context
import android.net.Uri

import java.io.BufferedReader
import java.io.InputStreamReader

import kotlin.text.Charsets

/** Read a file's text content from a content [uri]; empty if it can't be opened. */
internal fun readJsonContent(context: Context, uri: Uri): String =
    context.contentResolver.openInputStream(uri)?.use { stream ->
        BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
    } ?: ""
