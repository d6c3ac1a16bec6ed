/*
 * Keeps a fixed station list, finds a station in a spoken sentence and streams it through a single
 * MediaPlayer. spiele always calls stoppen first, so at most one player exists, and both methods
 * are synchronized on the object. an becomes true only once playback starts, but aktiverName is
 * set as soon as preparation is queued. A setup exception and the error listener both end by
 * resetting player, an and aktiverName.
 */
package de.melrivia.kayhermes

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.util.Log

/**
 * Internetradio: spielt Streams nativ per MediaPlayer auf dem Tablet, OHNE die HA-Pipe.
 * STOPP ist hier ein eigenes Wort ([stoppen]).
 */
object Radio {

    class Sender(val name: String, val url: String, val alias: List<String> = emptyList())

    val SENDER: List<Sender> = listOf(
        Sender("Radio Paradise", "https://stream.radioparadise.com/aac-320", alias = listOf("paradise")),
        Sender("Deutschlandfunk", "https://st01.sslstream.dlf.de/dlf/01/128/mp3/stream.mp3", alias = listOf("deutschlandfunk", "dlf")),
        Sender("1LIVE", "https://wdr-1live-live.icecastssl.wdr.de/wdr/1live/live/mp3/128/stream.mp3", alias = listOf("1live", "eins live", "einslive")),
        Sender("N-JOY", "https://icecast.ndr.de/ndr/njoy/live/mp3/128/stream.mp3", alias = listOf("n-joy", "njoy")),
        Sender("NDR 2", "https://icecast.ndr.de/ndr/ndr2/niedersachsen/mp3/128/stream.mp3", alias = listOf("ndr 2", "ndr2", "ndr")),
        Sender("DELUXE RADIO", "https://deluxe-radio.stream.laut.fm/deluxe-radio", alias = listOf("deluxe")),
    )

    /** Sucht einen Sender per Name/Alias im Nutzer-Satz ("spiel Radio Paradise" ->
     *  Paradise). Reihenfolge: erst voller Name, dann Alias. */
    fun suche(text: String): Sender? {
        val t = text.lowercase()
        /**
         * Every full name is tried before any alias, and within each pass the first matching
         * station in list order wins.
         */
        SENDER.firstOrNull { t.contains(it.name.lowercase()) }?.let { return it }
        return SENDER.firstOrNull { s -> s.alias.any { t.contains(it) } }
    }

    /** Komma-Liste der Sendernamen. */
    fun listeText(): String = SENDER.joinToString(", ") { it.name }

    /**
     * The prepared callback writes this without the lock, so it is volatile and other threads see
     * the latest value.
     */
    @Volatile var an: Boolean = false
        private set
    @Volatile var aktiverName: String? = null
        private set
    private var player: MediaPlayer? = null

    /** Spielt [sender] gestreamt (bricht etwaiges laufendes Radio vorher ab).
     *  Fehler werden nur geloggt. */
    @Synchronized
    fun spiele(ctx: Context, sender: Sender) {
        stoppen()
        try {
            // Assigned to player before setup, so the catch block or a later stoppen can release
            // it even if a setup step throws.
            val p = MediaPlayer().also { player = it }
            p.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            p.setDataSource(sender.url)
            p.setOnPreparedListener { pl -> try { pl.start(); an = true } catch (e: Exception) { Log.w("GEMMA", "radio start: " + e.message) } }
            p.setOnErrorListener { _, what, extra ->
                Log.w("GEMMA", "radio fehler: what=$what extra=$extra"); stoppen(); true
            }
            // Returns at once, so spiele ends before the stream starts and an may still be false.
            p.prepareAsync()
            aktiverName = sender.name
            StationService.erkLogZeile("radio: spiele ${sender.name} (${sender.url})")
        } catch (e: Exception) {
            Log.w("GEMMA", "radio start fehlgeschlagen: " + e.message)
            try { player?.release() } catch (_: Exception) {}
            player = null; an = false; aktiverName = null
        }
    }

    /** Stoppt den Stream. true wenn zuvor etwas lief. */
    @Synchronized
    fun stoppen(): Boolean {
        // Fields are cleared before releasing, so the state reads as stopped even if stop or
        // release throws.
        val war = player != null
        val p = player
        player = null; an = false; aktiverName = null
        if (p != null) {
            try { if (p.isPlaying) p.stop() } catch (_: Exception) {}
            try { p.release() } catch (_: Exception) {}
        }
        return war
    }
}
