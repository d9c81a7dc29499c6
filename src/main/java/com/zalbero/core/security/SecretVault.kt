/*
 * Rebuilds a signing key at runtime from two stored integer slices and lends it to a
 * caller-supplied block. withAppSigningKey assembles the bytes, runs the block, then zero-fills
 * the array even if the block throws. Each byte is decoded by rotating the stored value left, then
 * XORing it with a repeating mask byte and an index-derived byte.
 */
package com.zalbero.core.security

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class SecretVault @Inject constructor() {

    /**
     * Secret seguro para firma en tiempo de ejecucion.
     * Solo existe en memoria el tiempo requerido para invocar [block].
     */
    inline fun <R> withAppSigningKey(block: (ByteArray) -> R): R {
        // assembleAppSigningKeyBytes is public because a public inline function cannot reference
        // private members of its class.
        val raw = assembleAppSigningKeyBytes()
        return try {
            block(raw)
        } finally {
            // The block must not keep or return the array, since it is wiped as soon as the block
            // finishes.
            raw.fill(0)
        }
    }

    private fun getMaskBytes(): ByteArray = byteArrayOf(0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00)
    fun assembleAppSigningKeyBytes(): ByteArray {
        // Index i reads SLICE_A while below SLICE_A.size, then SLICE_B at i - SLICE_A.size.
        val out = ByteArray(SLICE_A.size + SLICE_B.size)
        val mask = getMaskBytes()
        try {
            for (i in out.indices) {
                val rot = if (i < SLICE_A.size) {
                    SLICE_A[i]
                } else {
                    SLICE_B[i - SLICE_A.size]
                } and 0xFF
                val rotl = (((rot shl 5) and 0xFF) or (rot ushr 3)) and 0xFF
                // The index term differs per position: i=0 gives 47, i=1 gives 64, and i=13 gives
                // 268 and 0xFF = 12. The mask index wraps through i % mask.size.
                val decoded = (rotl xor (mask[i % mask.size].toInt() and 0xFF) xor ((i * 17 + 47) and 0xFF)) and 0xFF
                out[i] = decoded.toByte()
            }
            return out
        } finally {
            // The mask is cleared on every exit, while out goes to the caller, who must clear it.
            mask.fill(0)
        }
    }
    // x = rotl(rot, 5), donde rotl(v) = ((v << 5) | (v >>> 3)) & 0xFF
    // output[i] = byte(x xor maskByte ^ ((i*17+47)&0xFF))
    companion object {
        private val SLICE_A = intArrayOf(0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00)
        private val SLICE_B = intArrayOf(0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00)
    }
}
