/*
 * Builds a whisper.cpp model file in a little-endian buffer and writes it in one go: a magic
 * number and header integers, a random float table, a vocabulary, then each tensor with its own
 * header. The fixed seed makes the bytes, and so the nonsense transcripts, the same in every run.
 * STATE and TEXT_CTX appear both in the header and as tensor dimensions, so the two stay
 * consistent.
 */
package za.ac.renneno.vrase

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Random

/**
 * Writes a tiny whisper.cpp model with random weights in the legacy ggml layout (~1.5 MB), so
 * that tests run the real transcriber: it turns every 8 s of sound into nonsense text.
 */
object TinyModel {
    /**
     * Only TEXT_TOKENS strings are written, but the embedding has VOCAB rows, so the last 1,608
     * ids have rows without text.
     */
    private const val VOCAB = 51865
    private const val TEXT_TOKENS = 50257
    private const val STATE = 8
    private const val TEXT_CTX = 64

    fun write(file: File) {
        val random = Random(7)
        // 4 MiB of room, more than the roughly 1.5 MB written, which is trimmed to its used length
        // at the end.
        val out = ByteBuffer.allocate(4 shl 20).order(ByteOrder.LITTLE_ENDIAN)
        out.putInt(0x67676d6c)
        intArrayOf(VOCAB, 1500, STATE, 2, 1, TEXT_CTX, STATE, 2, 1, 80, 1).forEach { out.putInt(it) }
        // The two dimensions come first, then 80 × 201 = 16,080 floats in [0, 0.1).
        out.putInt(80).putInt(201)
        repeat(80 * 201) { out.putFloat(random.nextFloat() * 0.1f) }
        out.putInt(TEXT_TOKENS)
        for (i in 0 until TEXT_TOKENS) {
            // Each token has a length prefix and bytes: id 0 is one space, and id 100 becomes "
            // 2s", since 100 = 2 × 36 + 28.
            val token = if (i == 0) " " else " " + Integer.toString(i, 36)
            out.putInt(token.length).put(token.toByteArray())
        }

        fun tensor(name: String, vararg ne: Int) {
            // Only weights of two or more dimensions are stored as half floats, with type flag 1,
            // so "mlp_ln.weight" stays 32-bit while "conv1.weight" becomes 16-bit.
            val half = name.endsWith(".weight") && ne.size >= 2
            out.putInt(ne.size).putInt(name.length).putInt(if (half) 1 else 0)
            ne.forEach { out.putInt(it) }
            out.put(name.toByteArray())
            // The value count is the product of the dimensions: the token embedding has 8 × 51,865
            // = 414,920 values, about 830 KB as halves.
            val count = ne.fold(1) { a, b -> a * b }
            for (i in 0 until count) {
                val value = when {
                    name.endsWith("ln.weight") || name.endsWith("ln_post.weight") -> 1f
                    name.endsWith(".bias") -> 0f
                    // Small special-token rows keep the text from ending at once.
                    name == "decoder.token_embedding.weight" && i / STATE >= TEXT_TOKENS ->
                        random.nextGaussian().toFloat() * 0.05f
                    else -> random.nextGaussian().toFloat()
                }
                if (half) out.putShort(toHalf(value)) else out.putFloat(value)
            }
        }

        // One transformer block: its MLP, then self-attention, plus cross-attention for decoder
        // blocks, where every projection but key also gets a bias.
        fun block(prefix: String, cross: Boolean) {
            tensor("$prefix.mlp_ln.weight", STATE); tensor("$prefix.mlp_ln.bias", STATE)
            tensor("$prefix.mlp.0.weight", STATE, 4 * STATE); tensor("$prefix.mlp.0.bias", 4 * STATE)
            tensor("$prefix.mlp.2.weight", 4 * STATE, STATE); tensor("$prefix.mlp.2.bias", STATE)
            for (attn in if (cross) listOf("attn", "cross_attn") else listOf("attn")) {
                tensor("$prefix.${attn}_ln.weight", STATE); tensor("$prefix.${attn}_ln.bias", STATE)
                for (part in listOf("query", "key", "value", "out")) {
                    tensor("$prefix.$attn.$part.weight", STATE, STATE)
                    if (part != "key") tensor("$prefix.$attn.$part.bias", STATE)
                }
            }
        }

        // Encoder tensors come first, then the decoder's, with a single block each, and the 1500
        // and TEXT_CTX lengths match the header.
        tensor("encoder.positional_embedding", STATE, 1500)
        tensor("encoder.conv1.weight", 3, 80, STATE); tensor("encoder.conv1.bias", 1, STATE)
        tensor("encoder.conv2.weight", 3, STATE, STATE); tensor("encoder.conv2.bias", 1, STATE)
        tensor("encoder.ln_post.weight", STATE); tensor("encoder.ln_post.bias", STATE)
        block("encoder.blocks.0", cross = false)
        tensor("decoder.positional_embedding", STATE, TEXT_CTX)
        tensor("decoder.token_embedding.weight", STATE, VOCAB)
        tensor("decoder.ln.weight", STATE); tensor("decoder.ln.bias", STATE)
        block("decoder.blocks.0", cross = true)
        file.writeBytes(out.array().copyOf(out.position()))
    }

    /** IEEE half precision; values this small in magnitude flush to zero. */
    private fun toHalf(value: Float): Short {
        // Rebiases the float exponent from 127 to 15 and keeps the top 10 mantissa bits without
        // rounding. For example, 1.0f has exponent 127, which becomes 15, and gives 0x3C00. Values
        // below 2^-14 (exponent ≤ 0 after rebiasing) become a signed zero.
        val bits = java.lang.Float.floatToIntBits(value)
        val sign = (bits ushr 16) and 0x8000
        val exponent = ((bits ushr 23) and 0xFF) - 127 + 15
        return (if (exponent <= 0) sign else sign or (exponent shl 10) or ((bits ushr 13) and 0x3FF)).toShort()
    }
}
