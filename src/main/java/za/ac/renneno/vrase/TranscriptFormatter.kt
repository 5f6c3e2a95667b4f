/*
 * Builds the Markdown note for a meeting: a header with date, rounded duration and language, then
 * the transcript grouped into timestamped paragraphs. build calls humanDuration for the header and
 * hhmmss for each paragraph stamp.
 */
package za.ac.renneno.vrase

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Turns timed transcript lines into a Markdown note.
 */
object TranscriptFormatter {

    /** A new paragraph starts once a line begins more than [breakGapMs] after the current paragraph's start. */
    private const val breakGapMs = 45_000L

    /**
     * Negative input clamps to 00:00:00, and hours do not wrap at 24, so 90061000 ms gives
     * 25:01:01.
     */
    fun hhmmss(ms: Long): String {
        val s = (ms / 1000).coerceAtLeast(0)
        val h = s / 3600
        val m = (s % 3600) / 60
        val sec = s % 60
        return String.format(Locale.US, "%02d:%02d:%02d", h, m, sec)
    }

    /** Human duration for the header: `42 min` rather than `2520 s`. */
    fun humanDuration(ms: Long): String {
        val sec = (ms / 1000.0).toInt()
        if (sec < 60) return "$sec sec"
        // Minutes are rounded, so 3570 s (59.5 min) becomes 60 and returns "1 h" rather than "60
        // min"; 2520000 ms gives "42 min".
        val min = (sec / 60.0).roundToInt()
        if (min < 60) return "$min min"
        val h = min / 60
        val rem = min % 60
        return if (rem == 0) "$h h" else "$h h $rem min"
    }

    fun build(
        title: String,
        startedAt: Long,
        durationMs: Long,
        language: String,
        lines: List<TranscriptLine>,
        note: String? = null,
    ): String {
        val date = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(startedAt))
        val sb = StringBuilder()
        sb.append("# ").append(title).append("\n\n")
        sb.append("- **Date:** ").append(date).append('\n')
        sb.append("- **Duration:** ").append(humanDuration(durationMs)).append('\n')
        sb.append("- **Language:** ")
            .append(if (language == "auto") "auto-detected" else language).append('\n')
        sb.append("- **Transcribed with:** whisper.cpp `base` on the phone, fully offline\n")
        sb.append('\n').append("---").append('\n').append('\n')
        sb.append("## Transcript").append('\n').append('\n')

        // The note is only written when there are no lines.
        if (lines.isEmpty()) {
            sb.append("_No speech was recognised in this recording._").append('\n')
            if (!note.isNullOrBlank()) sb.append('\n').append("> ").append(note).append('\n')
            return sb.toString()
        }

        // Group lines into timestamped paragraphs of up to [breakGapMs] each.
        var paraStart = lines.first().startMs
        var paraText = StringBuilder()

        // Skips an empty paragraph and trims the trailing space that each appended line leaves.
        fun flush(at: Long) {
            if (paraText.isEmpty()) return
            sb.append("**[").append(hhmmss(at)).append("]** ")
              .append(paraText.toString().trim()).append("\n\n")
            paraText = StringBuilder()
        }

        for (line in lines) {
            // The gap is measured from the paragraph's first line, not the previous line: lines at
            // 0 s, 30 s and 50 s give "[00:00:00]" holding the first two, and a new paragraph
            // starting at 50 s.
            if (line.startMs - paraStart > breakGapMs && paraText.isNotEmpty()) {
                flush(paraStart)
                paraStart = line.startMs
            }
            paraText.append(line.text).append(' ')
        }
        // Writes the last paragraph, which the loop never flushes.
        flush(paraStart)

        return sb.toString()
    }
}
