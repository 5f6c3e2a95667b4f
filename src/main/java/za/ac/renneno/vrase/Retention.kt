package za.ac.renneno.vrase

import android.content.Context
import android.util.Log
import java.io.File

/**
 * Rolling deletion of recorded audio.
 *
 * Transcripts are never touched; only the .wav and .m4a files of a recording
 * are removed.
 */
object Retention {

    private const val TAG = "VraseRetention"
    const val PREF_KEY = "retention_days"
    const val DEFAULT_DAYS = 0 // 0 = keep audio for ever

    data class Result(val removed: Int, val freedBytes: Long)

    fun days(context: Context): Int = context
        .getSharedPreferences("vrase", Context.MODE_PRIVATE)
        .getInt(PREF_KEY, DEFAULT_DAYS)

    /**
     * Delete audio older than the configured number of days.
     *
     * Best-effort: a recording that cannot be swept is logged and skipped.
     */
    fun sweep(context: Context): Result {
        val days = days(context)
        // Zero or any negative stored value keeps all audio.
        if (days <= 0) return Result(0, 0) // keep forever

        val root = File(context.getExternalFilesDir(null), "recordings")
        if (!root.isDirectory) return Result(0, 0)

        // The 24L makes the product Long so large day counts cannot overflow Int: 30 days is
        // 2,592,000,000 ms, past Int's maximum.
        val cutoff = System.currentTimeMillis() - days * 24L * 60 * 60 * 1000
        var removed = 0
        var freed = 0L

        root.listFiles()?.forEach { meeting ->
            if (!meeting.isDirectory) return@forEach
            try {
                // The recording's folder timestamp decides its age.
                if (meeting.lastModified() >= cutoff) return@forEach

                val audio = meeting.listFiles()?.filter {
                    it.isFile && (it.name.endsWith(".wav") || it.name.endsWith(".m4a"))
                }.orEmpty()
                // A folder already swept has no audio left, so it is skipped and not counted
                // again.
                if (audio.isEmpty()) return@forEach

                for (file in audio) {
                    freed += file.length()
                    file.delete()
                }
                // Counts recordings, not files: a folder that loses both its .wav and .m4a adds
                // one.
                removed++
            } catch (e: Throwable) {
                Log.w(TAG, "could not sweep ${meeting.name}", e)
            }
        }

        if (removed > 0) {
            Log.i(TAG, "removed audio from $removed recording(s), freed $freed bytes")
        }
        return Result(removed, freed)
    }
}
