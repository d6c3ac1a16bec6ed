package de.melrivia.kayhermes

import org.robolectric.shadows.ShadowAudioRecord
import java.nio.ByteBuffer

/**
 * The host's microphone for tests that start StationService: silence at the pace of a real one
 * (16 kHz, 16-bit mono: 32,000 bytes a second). Robolectric's AudioRecord hands out data at once
 * and the recognizer pipe is a plain file there, which would fill the temp directory. [an] in
 * @Before, [aus] after.
 */
object Mikrofon {
    /**
     * 16,000 samples a second at 2 bytes each.
     */
    private const val BYTES_PRO_S = 32_000L

    fun an() = ShadowAudioRecord.setSource(Stille())

    fun aus() = ShadowAudioRecord.clearSource()

    private class Stille : ShadowAudioRecord.AudioRecordSource {
        // 0 means "not read yet". The clock starts at the first read.
        private var beginn = 0L
        private var geliefert = 0L

        /** Schläft, bis [bytes] mehr seit dem ersten Lesen nicht über 32.000 Bytes je Sekunde gehen. */
        private fun takt(bytes: Int) {
            // Counters change under a lock, so concurrent reads share one pace.
            val faellig = synchronized(this) {
                if (beginn == 0L) beginn = System.nanoTime()
                geliefert += bytes
                // Example: after 64,000 bytes in total the read is due 2 s after the first one.
                beginn + geliefert * 1_000_000_000L / BYTES_PRO_S
            }
            // A reader already behind schedule gets its data at once, without sleeping.
            val ms = (faellig - System.nanoTime()) / 1_000_000
            if (ms > 0) Thread.sleep(ms)
        }

        override fun readInByteArray(b: ByteArray, off: Int, n: Int, blocking: Boolean): Int {
            takt(n); b.fill(0, off, off + n); return n
        }

        override fun readInShortArray(s: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
            // A short is 2 bytes, so pacing counts 2n.
            takt(2 * n); s.fill(0, off, off + n); return n
        }

        override fun readInFloatArray(f: FloatArray, off: Int, n: Int, blocking: Boolean): Int {
            // A float is 4 bytes.
            takt(4 * n); f.fill(0f, off, off + n); return n
        }

        override fun readInDirectBuffer(puffer: ByteBuffer, n: Int, blocking: Boolean): Int {
            // Never writes past the buffer's remaining space and returns the count actually
            // written.
            val k = minOf(n, puffer.remaining())
            takt(k); repeat(k) { puffer.put(0) }; return k
        }
    }
}
