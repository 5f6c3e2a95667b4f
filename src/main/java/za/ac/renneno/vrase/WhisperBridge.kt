package za.ac.renneno.vrase

import io.github.givimad.whisperjni.WhisperContext
import io.github.givimad.whisperjni.WhisperFullParams
import io.github.givimad.whisperjni.WhisperJNI
import io.github.givimad.whisperjni.WhisperSamplingStrategy
import java.io.File

/** A loaded whisper.cpp model (through whisper-jni) that turns 16 kHz audio into text. */
class WhisperBridge private constructor(private val context: WhisperContext) {

    companion object {
        private val whisper by lazy {
            WhisperJNI.loadLibrary()
            WhisperJNI()
        }

        /** Null when the model can't be loaded: a missing file, or one that is not a model. */
        fun open(modelFile: File): WhisperBridge? = try {
            whisper.init(modelFile.toPath())?.let { WhisperBridge(it) }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The text of all segments of [samples] (-1..1). [language] "auto" detects it; an empty
     * [prompt] means none.
     */
    fun transcribe(samples: FloatArray, threads: Int, language: String, prompt: String): String {
        val params = WhisperFullParams(WhisperSamplingStrategy.GREEDY).apply {
            this.language = language
            nThreads = threads
            initialPrompt = prompt.ifEmpty { null }
            temperatureInc = 0f
        }
        if (whisper.full(context, params, samples, samples.size) != 0) return ""
        return (0 until whisper.fullNSegments(context)).joinToString("") {
            whisper.fullGetSegmentText(context, it)
        }
    }

    fun close() = context.close()
}
