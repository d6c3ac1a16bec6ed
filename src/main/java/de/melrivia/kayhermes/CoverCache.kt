package de.melrivia.kayhermes

import android.graphics.Bitmap
import android.widget.ImageView

/**
 * Haelt genau ein (auf die Zielgroesse skaliertes) Cover-Bitmap samt Schluessel im Speicher.
 * Ein ersetztes oder geleertes Bitmap wird recycelt.
 */
object CoverCache {
    var schluessel: String? = null
        private set
    var bitmap: Bitmap? = null
        private set

    /** Cached Bitmap, falls es zum (nicht leeren) Schluessel passt - sonst null */
    fun treffer(k: String): Bitmap? = if (k.isNotEmpty() && k == schluessel) bitmap else null

    /** Bild fuer einen neuen Schluessel ablegen, anzeigen und das vorherige Bitmap freigeben */
    fun ablegen(k: String, quelle: Bitmap, ziel: ImageView) {
        val alt = bitmap
        schluessel = k; bitmap = skaliert(quelle, ziel)
        ziel.setImageBitmap(bitmap)
        // The identity check avoids recycling the bitmap now being shown when skaliert returned
        // the same object again.
        if (alt != null && alt !== bitmap && !alt.isRecycled) alt.recycle()
    }

    /** Schluessel und Bitmap freigeben, optional auch die Anzeige leeren */
    fun leeren(ziel: ImageView? = null) {
        // The view is cleared before recycling so it never draws a recycled bitmap.
        ziel?.setImageDrawable(null)
        schluessel = null
        val alt = bitmap; bitmap = null
        if (alt != null && !alt.isRecycled) alt.recycle()
    }

    private fun skaliert(b: Bitmap, ziel: ImageView): Bitmap {
        val z = NowPlayingLogik.zielKante(ziel.width, ziel.height)
        // Small enough images are kept as they are and not copied.
        if (b.width <= z && b.height <= z) return b
        // Example: target edge 300 and a 1200x600 image gives factor 0.25, so the result is
        // 300x150.
        val f = z.toFloat() / maxOf(b.width, b.height)
        // Each side is at least 1 pixel, so an extreme aspect ratio never produces a zero
        // dimension.
        val s = Bitmap.createScaledBitmap(b, (b.width * f).toInt().coerceAtLeast(1), (b.height * f).toInt().coerceAtLeast(1), true)
        return if (s !== b) s else b
    }
}
