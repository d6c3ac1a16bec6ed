/*
 * Decodes image bytes into bitmaps no larger than a given edge and keeps them in one process-wide
 * LRU cache keyed by string. Sizes are counted in KiB, so the cache may hold a sixth of the heap
 * limit. Callers look up with treffer, decode on a miss and store with ablegen.
 */
package de.melrivia.kayhermes

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache

object FotoCache {

    const val MAX_KANTE = 1440

    /**
     * Heap limit in KiB, the same unit sizeOf uses.
     */
    private val maxMem = (Runtime.getRuntime().maxMemory() / 1024).toInt()

    private val cache = object : LruCache<String, Bitmap>(maxMem / 6) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
    }

    fun treffer(schluessel: String): Bitmap? = cache.get(schluessel)

    fun ablegen(schluessel: String, bild: Bitmap) {
        cache.put(schluessel, bild)
    }

    fun leeren() = cache.evictAll()

    /**
     * The cache size is in KiB, so this reports MiB.
     */
    fun last(): Int = cache.size() / 1024

    fun dekodieren(bytes: ByteArray, maxKante: Int = MAX_KANTE): Bitmap? {
        if (bytes.isEmpty()) return null
        return try {
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
            if (opts.outWidth <= 0 || opts.outHeight <= 0) return null

            var w = opts.outWidth
            var h = opts.outHeight
            var stich = 1
            // Halves while the half still reaches maxKante, giving a power-of-two sample:
            // 6000x4000 at 1440 stops at 1500x1000 with stich 4.
            while (w / 2 >= maxKante || h / 2 >= maxKante) {
                w /= 2; h /= 2; stich *= 2
            }
            val dec = BitmapFactory.Options().apply { inSampleSize = stich }
            val grob = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, dec) ?: return null
            val gross = maxOf(grob.width, grob.height)
            // Sampling can leave the image up to twice maxKante, so 1500x1000 is scaled by 0.96 to
            // 1440x960.
            if (gross <= maxKante) grob
            else {
                val f = maxKante.toFloat() / gross
                val neu = Bitmap.createScaledBitmap(
                    grob,
                    (grob.width * f).toInt().coerceAtLeast(1),
                    (grob.height * f).toInt().coerceAtLeast(1),
                    true
                )
                if (neu !== grob) grob.recycle()
                neu
            }
        } catch (_: Exception) {
            null
        }
    }

    fun passt(bild: Bitmap): Boolean = (bild.byteCount / 1024) <= maxMem
}
