package za.ac.renneno.vrase

import java.io.File

/**
 * Writes the recording as a sequence of audio files, and - when compressing -
 * an AAC stream alongside them.
 *
 * Once a segment reaches the target length the writer waits for a moment of
 * silence in the incoming audio before starting the next one. A hard ceiling
 * (target plus grace) makes sure the split still happens when no silence comes.
 */
class SegmentedWavWriter(
    private val dir: File,
    private val sampleRate: Int = 16_000,
    private val channels: Int = 1,
    private val prefix: String = "audio",
    /** 0 = one file for the whole meeting. */
    private val targetSeconds: Int = 0,
    /** Also keep a compressed copy of every segment (AAC/M4A). */
    private val compress: Boolean = true,
    /** How long past the target we will wait for a silent moment. */
    private val graceSeconds: Int = 45,
    /** Mean amplitude below which the audio counts as silence. */
    private val silenceMean: Int = 400,
) {
    private var index = 0
    private var writer: WavWriter? = null
    private var encoder: AacEncoder? = null
    private var wavFile: File? = null
    private var totalBytes = 0L
    private val _files = mutableListOf<File>()

    /**
     * The audio that is now on disk - compressed where the compressed copy exists.
     *
     * The WAV of an empty segment is never listed.
     */
    val files: List<File> get() = _files

    init {
        open()
    }

    private fun open() {
        index += 1
        // With a target, names are numbered from 001; without one the single file is named by the
        // prefix alone.
        val name = if (targetSeconds > 0) "%s-%03d".format(prefix, index) else prefix
        val wav = File(dir, "$name.wav")
        writer = WavWriter(wav, sampleRate, channels)
        wavFile = wav
        // A compressed copy is only made for mono audio.
        encoder = if (compress && channels == 1) AacEncoder.open(File(dir, "$name.m4a")) else null
    }

    /**
     * Close the current segment and add the file that will be transcribed to the list.
     *
     * When a usable compressed copy exists it replaces the WAV, which is removed.
     * A compressed copy that failed or is too small leaves the WAV in its place.
     */
    private fun finishSegment() {
        writer?.close()
        encoder?.close()
        val wav = wavFile
        val m4a = encoder?.file

        // A compressed copy of 1024 bytes or less counts as unusable.
        val compressedOk = encoder != null && !encoder!!.failed &&
            m4a != null && m4a.length() > 1024

        if (compressedOk) {
            wav?.delete()
            _files.add(m4a!!)
        } else {
            m4a?.delete() // drop the unusable compressed file
            // 44 bytes is the WAV header alone, so a segment with no samples is deleted rather
            // than listed.
            if (wav == null || wav.length() <= 44) wav?.delete() else _files.add(wav)
        }

        writer = null
        wavFile = null
        encoder = null
    }

    fun write(bytes: ByteArray, length: Int) {
        // After close, further writes are dropped.
        val w = writer ?: return
        w.write(bytes, length)
        encoder?.encode(bytes, length)
        totalBytes += length

        if (targetSeconds <= 0) return
        if (w.seconds < targetSeconds) return

        // Only the current chunk is tested, so one quiet buffer past the target splits. With
        // target 300 and grace 45, a segment closes at the first quiet chunk after 300 s, or at
        // 345 s regardless.
        val silent = WavWriter.meanAmplitude(bytes, length) < silenceMean
        val overdue = w.seconds >= targetSeconds + graceSeconds
        if (silent || overdue) {
            finishSegment()
            open()
        }
    }

    /** Seconds recorded so far across all segments. */
    val seconds: Double
        get() = totalBytes.toDouble() / (sampleRate * channels * 2)

    fun close() {
        // A second call finds no writer and does nothing.
        if (writer != null) finishSegment()
    }
}
