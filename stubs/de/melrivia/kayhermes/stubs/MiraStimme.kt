// Stand-in for the MIRA back end's speech engines (speech recognition and speech synthesis), which
// can't be had here: "speech" is a plain tone code, 32 samples a UTF-8 byte, loud enough for the
// app's level detection. sprich() makes it, erkenne() reads it back out of any PCM stream (silence
// is skipped), so what the back end hears and says follows from the audio itself.
package de.melrivia.kayhermes.stubs

object MiraStimme {
    private const val JE_BYTE = 32
    private const val GRUND = 3000
    private const val STUFE = 100

    /** Text → PCM-16 LE mono. */
    fun sprich(text: String): ByteArray {
        val b = text.toByteArray(Charsets.UTF_8)
        val pcm = ByteArray(b.size * JE_BYTE * 2)
        var o = 0
        for (c in b) for (i in 0 until JE_BYTE) {
            val s = (GRUND + (c.toInt() and 0xFF) * STUFE) * (if (i % 2 == 0) 1 else -1)
            pcm[o++] = (s and 0xFF).toByte(); pcm[o++] = (s shr 8).toByte()
        }
        return pcm
    }

    /** PCM-16 LE mono → Text; leise Samples (Stille) zählen nicht. */
    fun erkenne(pcm: ByteArray): String {
        // Decodes only the tone code that sprich makes; it recognises no real speech, as a
        // recognition engine would.
        val laut = ArrayList<Int>()
        for (i in 0 until pcm.size - 1 step 2) {
            val s = Math.abs((pcm[i].toInt() and 0xFF) or (pcm[i + 1].toInt() shl 8))
            if (s >= GRUND - STUFE / 2) laut += s
        }
        val bytes = laut.chunked(JE_BYTE).filter { it.size == JE_BYTE }
            .map { g -> Math.round((g.average() - GRUND) / STUFE).toInt().toByte() }
        return String(bytes.toByteArray(), Charsets.UTF_8)
    }

    /** WAV (RIFF, PCM-16 mono) mit echten Längen. */
    fun wav(pcm: ByteArray, rate: Int = 16000): ByteArray {
        val k = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        k.put("RIFF".toByteArray()).putInt(36 + pcm.size).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(pcm.size)
        return k.array() + pcm
    }
}
