package za.ac.renneno.vrase

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The process-wide state of the recording: [RecordingService] publishes it, [MainActivity] and
 * the tile collect it.
 */
object RecordingBus {
    val state = MutableStateFlow(RecState.Idle)
    val lines = MutableStateFlow<List<TranscriptLine>>(emptyList())
    val elapsedMs = MutableStateFlow(0L)

    /** Input level, 0..1. */
    val level = MutableStateFlow(0f)
    val status = MutableStateFlow("")
    val lastSaved = MutableStateFlow<SavedMeeting?>(null)
    val modelReady = MutableStateFlow(false)

    /** Clears what the previous recording left, at the start of a new one. */
    fun reset() {
        lines.value = emptyList()
        elapsedMs.value = 0L
        level.value = 0f
        status.value = ""
        lastSaved.value = null
        modelReady.value = false
    }
}
