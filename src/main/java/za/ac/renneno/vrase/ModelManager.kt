package za.ac.renneno.vrase

import android.content.Context
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * The whisper.cpp speech model: where it lives in the app's own storage, and its download.
 */
object ModelManager {

    /** Where the model is fetched from; a test or the start may point it at this machine. */
    var url = "https://huggingface.co/ggerganov/whisper.cpp/resolve/main/ggml-base.bin"

    fun modelFile(context: Context): File = File(context.filesDir, "ggml-base.bin")

    fun isInstalled(context: Context): Boolean = modelFile(context).isFile

    /**
     * Fetches the model into a temporary file, reporting percent progress (0..100), and moves it
     * into place only once it is complete. A failure leaves nothing that counts as installed.
     */
    fun download(context: Context, onProgress: (Int) -> Unit): Result<File> {
        val target = modelFile(context)
        val part = File(target.path + ".part")
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    throw IOException("HTTP ${connection.responseCode} ${connection.responseMessage}")
                }
                val total = connection.contentLengthLong
                var done = 0L
                var shown = -1
                connection.inputStream.use { input ->
                    part.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            output.write(buffer, 0, n)
                            done += n
                            val percent = if (total > 0) (done * 100 / total).toInt() else 0
                            if (percent != shown) { shown = percent; onProgress(percent) }
                        }
                    }
                }
                if (total > 0 && done != total) throw IOException("the download ended at $done of $total bytes")
            } finally {
                connection.disconnect()
            }
            if (!part.renameTo(target)) throw IOException("could not move the model into place")
            Result.success(target)
        } catch (e: Exception) {
            part.delete()
            Result.failure(e)
        }
    }
}
