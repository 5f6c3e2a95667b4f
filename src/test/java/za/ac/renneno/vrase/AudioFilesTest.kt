/*
 * Drives SegmentedWavWriter with synthetic 16 kHz mono PCM. The cases are splitting into numbered
 * WAVs at the first quiet buffer past the target length, splitting at target plus grace when no
 * quiet buffer comes, and replacing the WAV with an M4A when an AAC encoder is registered. A last
 * case checks that the WAV is kept when no encoder is registered. Encoders are registered through
 * Robolectric's codec shadows.
 */
package za.ac.renneno.vrase

import android.media.MediaCodecInfo
import android.media.MediaFormat
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class AudioFilesTest {

    @get:Rule
    val temp = TemporaryFolder()

    /** [seconds] of 16 kHz mono PCM, every sample [level]. */
    private fun pcm(seconds: Double, level: Short): ByteArray {
        // 0.25 s gives 4000 samples, which is 8000 bytes.
        val buffer = ByteBuffer.allocate((seconds * 16_000).toInt() * 2).order(ByteOrder.LITTLE_ENDIAN)
        while (buffer.hasRemaining()) buffer.putShort(level)
        return buffer.array()
    }

    private fun SegmentedWavWriter.write(bytes: ByteArray) = write(bytes, bytes.size)

    @Test
    fun splitsAtTheFirstQuietBufferAfterTheTargetIntoWellFormedWavs() {
        val writer = SegmentedWavWriter(temp.root, targetSeconds = 1, compress = false)
        // 5 × 0.25 s = 1.25 s of loud audio; this passes the 1 s target but has no quiet buffer to
        // split at.
        repeat(5) { writer.write(pcm(0.25, 3000)) } // past the target, never quiet
        // A level of 10 counts as quiet here, so the split falls right after this buffer and the
        // first file holds 1.5 s.
        writer.write(pcm(0.25, 10))
        writer.write(pcm(0.5, -3000))
        writer.close()

        assertEquals(listOf("audio-001.wav", "audio-002.wav"), writer.files.map { it.name })
        // Seconds are summed across segments: 1.5 + 0.5 = 2.0.
        assertEquals(2.0, writer.seconds, 0.0)
        val wav = ByteBuffer.wrap(writer.files[0].readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        // 1.5 s × 32000 bytes/s = 48000 data bytes.
        val data = 1.5 * 32_000
        assertEquals(44 + data.toInt(), wav.capacity())
        val header = ByteArray(44).also { wav.get(it) }
        assertEquals("RIFF", String(header, 0, 4))
        assertEquals("WAVEfmt ", String(header, 8, 8))
        assertEquals("data", String(header, 36, 4))
        val fields = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(36 + data.toInt(), fields.getInt(4))
        // In order, the expected fields are fmt chunk size 16, PCM format 1, one channel, 16000
        // Hz, 32000 bytes/s, block align 2, 16 bits, and the data size.
        assertEquals(listOf(16, 1, 1, 16_000, 32_000, 2, 16, data.toInt()), listOf(
            fields.getInt(16), fields.getShort(20).toInt(), fields.getShort(22).toInt(), fields.getInt(24),
            fields.getInt(28), fields.getShort(32).toInt(), fields.getShort(34).toInt(), fields.getInt(40),
        ))
        assertEquals(3000, wav.getShort(44).toInt())
        // The second file must hold exactly the 0.5 s of -3000 samples, which is 16000 bytes.
        assertArrayEquals(pcm(0.5, -3000), File(temp.root, "audio-002.wav").readBytes().copyOfRange(44, 44 + 16_000))
    }

    @Test
    fun splitsAtTheCeilingWhenNoQuietComes() {
        // The ceiling is target plus grace, 2 s. Of 2.5 s of loud audio, the first file takes
        // 64000 bytes and the second takes 16000.
        val writer = SegmentedWavWriter(temp.root, targetSeconds = 1, graceSeconds = 1, compress = false)
        repeat(5) { writer.write(pcm(0.5, 3000)) }
        writer.close()

        assertEquals(listOf(44L + 2 * 32_000, 44L + 16_000), writer.files.map { it.length() })
    }

    @Test
    fun aCompressedCopyReplacesTheWavWhereThePhoneHasAnEncoder() {
        // The phone's AAC encoder: listed, and a codec that hands its input on.
        val lowComplexity = MediaCodecInfo.CodecProfileLevel().apply { profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC }
        val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
            .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 16_000, 1))
            .setProfileLevels(arrayOf(lowComplexity)).build()
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("phone.aac.encoder").setIsEncoder(true)
                .setCapabilities(capabilities).build()
        )
        // Input and output buffers are both 4096 bytes; the fake codec copies its input straight
        // to its output.
        ShadowMediaCodec.addEncoder("phone.aac.encoder", ShadowMediaCodec.CodecConfig(4096, 4096) { input, output ->
            output.put(input)
        })
        // With default arguments, a 2 s recording stays one segment, named without a number.
        val writer = SegmentedWavWriter(temp.root)
        writer.write(pcm(2.0, 3000))
        writer.close()

        assertEquals(listOf("audio.m4a"), writer.files.map { it.name })
        // A length over 1 KiB shows that encoded samples reached the file.
        assertTrue(writer.files[0].length() > 1024)
        assertFalse(File(temp.root, "audio.wav").exists())
    }

    @Test
    fun theWavStaysWithoutAnEncoder() {
        val writer = SegmentedWavWriter(temp.root)
        writer.write(pcm(2.0, 3000))
        writer.close()

        assertEquals(listOf("audio.wav"), writer.files.map { it.name })
        // Only the WAV may remain in the folder.
        assertEquals(listOf("audio.wav"), temp.root.list()!!.toList())
    }
}
