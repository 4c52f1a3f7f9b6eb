/*
 * Turns a media file on the ComfyUI server or on the device into GenerationMetadata. Both loaders
 * first get the file's raw bytes, then hand them to parse. Parse picks the MP4 or PNG extractor
 * from isVideo and turns the resulting JSON into metadata. An empty filename, missing client,
 * failed read or absent JSON each end in null.
 */
package sh.hnet.comfychair.util

import android.content.Context
import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import sh.hnet.comfychair.ComfyUIClient
import sh.hnet.comfychair.cache.InMemoryVideo
import sh.hnet.comfychair.connection.ConnectionManager

object GenerationMetadataLoader {
    
    /**
     * Load metadata from a ComfyUI server file.
     * Fetches the raw file bytes and extracts the metadata from them.
     */
    suspend fun fromServerFile(
        filename: String,
        subfolder: String,
        type: String,
        isVideo: Boolean
    ): GenerationMetadata? {
        if (filename.isEmpty()) return null
        val client = ConnectionManager.clientOrNull ?: return null
        
        // Wraps the callback-based fetch so it can be awaited. The callback's second argument is
        // ignored, so a failed fetch shows up here only as null bytes.
        val bytes = suspendCoroutine { continuation ->
            client.fetchRawBytes(filename, subfolder, type) { fetchedBytes, _ ->
                continuation.resume(fetchedBytes)
            }
        }
        
        if (bytes == null) return null
        return parse(bytes, isVideo)
    }
    
    /**
     * Load metadata from a local video URI.
     */
    suspend fun fromVideo(context: Context, videoUri: Uri): GenerationMetadata? = withContext(Dispatchers.IO) {
        val bytes = try {
            // A null stream returns null from the whole withContext block. The entire file is read
            // into memory on the IO dispatcher.
            InMemoryVideo.openInputStream(context, videoUri)?.use { it.readBytes() } ?: return@withContext null
        } catch (e: Exception) {
            DebugLogger.w("Metadata", "Video could not be read: ${e.javaClass.simpleName}")
            return@withContext null
        }
        parse(bytes, isVideo = true)
    }
    
    /**
     * Parse metadata from raw bytes.
     */
    suspend fun parse(bytes: ByteArray, isVideo: Boolean): GenerationMetadata? = withContext(Dispatchers.Default) {
        // isVideo alone picks the extractor here. Extraction runs on the Default dispatcher.
        val json = if (isVideo) {
            Mp4MetadataExtractor.extractPromptMetadata(bytes)
        } else {
            PngMetadataExtractor.extractPromptMetadata(bytes)
        }
        // Null JSON returns null without calling the parser.
        json?.let { MetadataParser.parseWorkflowJson(it) }
    }
}
