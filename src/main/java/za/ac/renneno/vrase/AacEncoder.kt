/*
 * Turns raw 16-bit mono PCM into AAC frames and writes them into an MPEG-4 file. open finds an
 * encoder for the format, then configures and starts it before it builds the muxer. encode queues
 * input and, on every pass, drains whatever output is ready. close queues end of stream, drains
 * until the encoder reports it is done, and then stops and releases both the codec and the muxer.
 * The muxer only gets its track, and only starts, when the encoder announces its output format.
 * Any exception sets failed; after that encode does nothing and close skips the end-of-stream
 * step.
 */
package za.ac.renneno.vrase

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File

/**
 * Encodes 16-bit mono PCM at the service's sample rate into AAC in an M4A file, with the
 * device's encoder (MediaCodec) and MediaMuxer.
 */
class AacEncoder private constructor(
    val file: File,
    private val codec: MediaCodec,
    private val muxer: MediaMuxer,
) {
    /** True once encoding or finishing the file went wrong. */
    var failed = false
        private set

    /**
     * Stays -1 until the encoder reports its output format; close treats a value still below zero
     * as "no audio produced".
     */
    private var track = -1
    /**
     * The running total of PCM bytes queued, from which every presentation timestamp is computed.
     */
    private var queuedBytes = 0L
    private val info = MediaCodec.BufferInfo()

    companion object {
        private const val MIME = MediaFormat.MIMETYPE_AUDIO_AAC
        // Waits at most 10 ms for a buffer.
        private const val TIMEOUT_US = 10_000L

        /** Null when there is no AAC encoder or it cannot be set up. */
        fun open(file: File): AacEncoder? {
            // Declared outside the try so the catch can release a codec that was created before
            // configure, start or the muxer threw.
            var codec: MediaCodec? = null
            return try {
                val format = MediaFormat.createAudioFormat(MIME, RecordingService.SAMPLE_RATE, 1).apply {
                    setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                    setInteger(MediaFormat.KEY_BIT_RATE, 32_000)
                }
                // A null name returns from open before any codec exists, so there is nothing to
                // release.
                val name = MediaCodecList(MediaCodecList.REGULAR_CODECS).findEncoderForFormat(format)
                    ?: return null
                codec = MediaCodec.createByCodecName(name)
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                codec.start()
                // If the muxer cannot be created on this path, the catch releases the already
                // started codec.
                AacEncoder(file, codec, MediaMuxer(file.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4))
            } catch (e: Throwable) {
                codec?.release()
                null
            }
        }
    }

    /**
     * Loops until all length bytes are queued. A pass that finds no free input buffer still drains
     * output without blocking, and then tries again.
     */
    fun encode(bytes: ByteArray, length: Int) {
        if (failed) return
        try {
            var offset = 0
            while (offset < length) {
                val index = codec.dequeueInputBuffer(TIMEOUT_US)
                if (index >= 0) {
                    val buffer = codec.getInputBuffer(index)!!
                    buffer.clear()
                    // A chunk is capped by the buffer's room. With 4096-byte buffers, 10000 bytes
                    // go in as 4096, 4096 and 1808.
                    val n = minOf(buffer.remaining(), length - offset)
                    buffer.put(bytes, offset, n)
                    // The timestamp is read before queuedBytes grows, so it marks where this chunk
                    // starts.
                    codec.queueInputBuffer(index, 0, n, presentationUs(), 0)
                    queuedBytes += n
                    offset += n
                }
                drain(endOfStream = false)
            }
        } catch (e: Throwable) {
            failed = true
        }
    }

    fun close() {
        try {
            if (!failed) {
                val index = codec.dequeueInputBuffer(TIMEOUT_US)
                // Throwing sends control to the catch, which marks the file failed; the finally
                // block still releases the codec and the muxer.
                if (index < 0) throw IllegalStateException("no input buffer for the end of stream")
                codec.queueInputBuffer(index, 0, 0, presentationUs(), MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                drain(endOfStream = true)
            }
            codec.stop()
            // The muxer was started only if a track was added, so it is stopped only in that case.
            if (track < 0) throw IllegalStateException("the encoder gave no audio")
            muxer.stop()
        } catch (e: Throwable) {
            failed = true
        } finally {
            codec.release()
            // A failure while releasing the muxer is ignored so it cannot replace the outcome
            // already recorded.
            runCatching { muxer.release() }
        }
    }

    /**
     * Each 16-bit mono sample is 2 bytes. At a 16000 Hz rate, 32000 queued bytes give 1,000,000
     * µs.
     */
    private fun presentationUs() = queuedBytes * 1_000_000 / (RecordingService.SAMPLE_RATE * 2)

    /** Hands encoded output to the muxer; at the end of stream, until the encoder says it is done. */
    private fun drain(endOfStream: Boolean) {
        // Counts empty polls at end of stream only; 100 polls of 10 ms each give up after about
        // one second.
        var waits = 0
        while (true) {
            // During encoding the poll does not block; at end of stream each poll waits up to the
            // timeout.
            val index = codec.dequeueOutputBuffer(info, if (endOfStream) TIMEOUT_US else 0)
            when {
                index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    // The muxer must have a track and be started before writeSampleData; this
                    // event comes before the first encoded frame.
                    track = muxer.addTrack(codec.outputFormat)
                    muxer.start()
                }
                index >= 0 -> {
                    // Codec-config buffers are not written as samples; the codec-specific data
                    // travels in the output format handed to addTrack.
                    val isConfig = info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
                    if (!isConfig && info.size > 0 && track >= 0) {
                        muxer.writeSampleData(track, codec.getOutputBuffer(index)!!, info)
                    }
                    codec.releaseOutputBuffer(index, false)
                    // The buffer that carries the end-of-stream flag is released first, then the
                    // drain ends.
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
                }
                index == MediaCodec.INFO_TRY_AGAIN_LATER -> {
                    // Mid-recording, an empty poll means there is nothing more to hand on for now.
                    if (!endOfStream) return
                    if (++waits > 100) throw IllegalStateException("the encoder did not finish")
                }
            }
        }
    }
}
