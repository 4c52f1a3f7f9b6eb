/*
 * Wraps another request body, passing its content type and length through, and counts bytes as the
 * delegate writes them. Each write updates lastProgressTime and calls onProgress with the running
 * count and the delegate's length. The count lives inside writeTo, so it restarts at zero on every
 * write.
 */
package sh.hnet.comfychair.util

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer

/**
 * A custom RequestBody that tracks upload progress
 */
class ProgressTrackingRequestBody(
    private val delegate: RequestBody,
    private val onProgress: ((bytesWritten: Long, totalBytes: Long) -> Unit)? = null
) : RequestBody() {

    /**
     * Volatile so a thread other than the writer sees the latest write time.
     */
    @Volatile
    var lastProgressTime: Long = System.currentTimeMillis()

    override fun contentType(): MediaType? = delegate.contentType()

    override fun contentLength(): Long = delegate.contentLength()

    override fun writeTo(sink: BufferedSink) {
        val countingSink = object : ForwardingSink(sink) {
            var bytesWritten = 0L

            override fun write(source: Buffer, byteCount: Long) {
                super.write(source, byteCount)
                bytesWritten += byteCount
                lastProgressTime = System.currentTimeMillis()
                onProgress?.invoke(bytesWritten, contentLength())
            }
        }

        val bufferedSink = countingSink.buffer()
        delegate.writeTo(bufferedSink)
        // Flushing pushes the last buffered bytes through the counting sink, so the final report
        // reaches the full total.
        bufferedSink.flush()
    }
}
