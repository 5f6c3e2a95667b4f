package za.ac.renneno.vrase

/** Where a finished meeting's files ended up. */
data class SavedMeeting(
    val title: String,
    val folder: String,
    val transcriptPath: String,
    val audioPath: String,
    val audioSegments: Int,
    val durationMs: Long,
    val lineCount: Int,
    val exportedTo: String?,
    val warning: String?,
)
