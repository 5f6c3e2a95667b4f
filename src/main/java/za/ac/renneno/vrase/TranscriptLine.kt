package za.ac.renneno.vrase

/** One transcribed chunk: when it began in the recording, and what was said. */
data class TranscriptLine(val startMs: Long, val text: String)
