package za.ac.renneno.vrase

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs

/**
 * Writes 16-bit little-endian PCM as a WAV file: a 44-byte RIFF/WAVE header, then the samples.
 * The header's sizes are filled in by [close].
 */
class WavWriter(file: File, private val sampleRate: Int, private val channels: Int) {

    private val out = RandomAccessFile(file, "rw").apply {
        setLength(0)
        write(ByteArray(HEADER_BYTES))
    }
    private var dataBytes = 0L

    /** Seconds of audio written so far. */
    val seconds: Double
        get() = dataBytes.toDouble() / (sampleRate * channels * 2)

    fun write(bytes: ByteArray, length: Int) {
        out.write(bytes, 0, length)
        dataBytes += length
    }

    fun close() {
        val header = ByteBuffer.allocate(HEADER_BYTES).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt((36 + dataBytes).toInt()).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(channels.toShort())
            .putInt(sampleRate).putInt(sampleRate * channels * 2)
            .putShort((channels * 2).toShort()).putShort(16)
            .put("data".toByteArray()).putInt(dataBytes.toInt())
        out.seek(0)
        out.write(header.array())
        out.close()
    }

    companion object {
        private const val HEADER_BYTES = 44

        /** Mean absolute value of the 16-bit little-endian samples in the first [length] bytes. */
        fun meanAmplitude(bytes: ByteArray, length: Int): Int {
            val samples = length / 2
            if (samples == 0) return 0
            var sum = 0L
            for (i in 0 until samples) {
                val sample = (bytes[i * 2 + 1].toInt() shl 8) or (bytes[i * 2].toInt() and 0xFF)
                sum += abs(sample)
            }
            return (sum / samples).toInt()
        }
    }
}
