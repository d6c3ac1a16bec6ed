package de.melrivia.kayhermes

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger

/**
 * UI-Helfer fuer das Now-Playing-Dashboard: Cover-Ladethread mit Wettlauf-Schutz
 * (ein Zaehler, der veraltete Antworten verwirft).
 *
 * Die Zeit-/Mapping-Logik liegt in [NowPlayingLogik].
 */
object NowPlaying {
    /**
     * Download results are posted through this handler, so after a download fertig runs on the
     * main thread; the early answers in ladeCover run on the caller's thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /** Zaehler: nur das Cover der juengsten Anfrage wird angezeigt
     *  (eine spaete Antwort von Track A darf das Cover von Track B nicht ueberschreiben). */
    private val anfragen = AtomicInteger()

    /**
     * Each call makes all earlier numbers stale, so take a number before calling ladeCover and
     * pass it in.
     */
    fun naechsteAnfrage(): Int = anfragen.incrementAndGet()

    /**
     * Liefert ein vorhandenes [bitmap] direkt, sonst laedt es ein Album-Cover (http[s])
     * blockierend in einem Hintergrundthread und liefert es - oder null - auf dem
     * Main-Thread zurueck. [fertig] wird nur aufgerufen, wenn [nummer] noch die
     * juengste Anfrage ist.
     */
    fun ladeCover(uri: String?, bitmap: Bitmap?, nummer: Int, fertig: (Bitmap?) -> Unit) {
        if (bitmap != null && !bitmap.isRecycled) {
            if (nummer == anfragen.get()) fertig(bitmap)
            return
        }
        if (!NowPlayingLogik.istBildUri(uri)) {
            if (nummer == anfragen.get()) fertig(null)
            return
        }
        // istBildUri has returned true, so uri is non-null here.
        val adresse = uri!!
        Thread {
            val bmp = try {
                var gelesen: Bitmap? = null
                val verbindung = URL(adresse).openConnection().apply {
                    connectTimeout = 4000; readTimeout = 6000
                }
                verbindung.getInputStream().use { ins ->
                    val opts = BitmapFactory.Options().apply { inSampleSize = 2 }
                    gelesen = BitmapFactory.decodeStream(ins, null, opts)
                }
                gelesen
            } catch (e: Exception) { null }
            main.post {
                // Checked again on the main thread because a newer request may have started during
                // the download.
                if (nummer == anfragen.get()) {
                    if (bmp != null && !bmp.isRecycled) fertig(bmp) else fertig(null)
                }
            }
        }.start()
    }
}
