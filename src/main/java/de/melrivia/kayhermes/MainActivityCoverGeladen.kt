/*
 * Cover-load callback: caches a non-null bitmap under its key with the activity's npCover, then
 * redraws the tiles either way.
 */
package de.melrivia.kayhermes

import android.graphics.Bitmap

class MainActivityCoverGeladen(private val schluessel: String, private val activity: MainActivity) : (Bitmap?) -> Unit {
    override fun invoke(bitmap: Bitmap?) {
        if (bitmap != null) { CoverCache.ablegen(schluessel, bitmap, activity.npCover); activity.renderKacheln() }
        else activity.renderKacheln()
    }
}
