package de.melrivia.kayhermes

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import java.util.concurrent.ThreadLocalRandom

/**
 * Spielt eine zufaellige, vorab im APK liegende Quittung (Floskel-MP3 aus
 * res/raw) ueber einen vorbereiteten MediaPlayer ab, ohne dieselbe Floskel
 * zweimal hintereinander zu waehlen.
 */
class AckPlayer(private val ctx: Context) {

    private class Inst(
        val datei: String,
        val resId: Int,
        val text: String
    ) {
        var player: MediaPlayer? = null
        var ready = false
        var dauerMs = 0
        var busy = false
    }

    private val insts: List<Inst> = FloskelPool.ALLE.mapNotNull { f ->
        val id = ctx.resources.getIdentifier(f.datei, "raw", ctx.packageName)
        if (id == 0) {
            // Floskel ohne Rohdatei im APK wird uebersprungen.
            android.util.Log.w("GEMMA", "Floskel-MP3 fehlt im APK: ${f.datei}")
            null
        } else {
            Inst(f.datei, id, f.text)
        }
    }

    @Volatile
    private var vorbereitet = false

    /** Text der zuletzt gestarteten Quittung. */
    @Volatile
    var letzterText: String = ""
        private set

    /**
     * Bereitet alle MediaPlayer in einem Hintergrund-Thread vor.
     * Mehrfachaufrufe nach begonnener Vorbereitung tun nichts.
     */
    @Synchronized
    fun prepare() {
        if (vorbereitet) return
        vorbereitet = true
        Thread {
            for (i in insts) {
                try {
                    val p = MediaPlayer().also { i.player = it }
                    p.setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(EchoKanal.wiedergabeUsage())
                            .setContentType(
                                AudioAttributes.CONTENT_TYPE_SPEECH
                            )
                            .build()
                    )
                    // The descriptor is only needed while setDataSource runs, so it is closed
                    // before prepare(), also when setDataSource throws.
                    ctx.resources.openRawResourceFd(i.resId).use { afd ->
                        p.setDataSource(
                            afd.fileDescriptor, afd.startOffset, afd.length
                        )
                    }
                    // prepare() blocks until the file is decoded, so it runs on this background
                    // thread and never on the caller's thread.
                    p.prepare()
                    i.dauerMs = p.duration
                    i.ready = true
                } catch (e: Exception) {
                    android.util.Log.w(
                        "GEMMA", "Quittung nicht bereit: ${e.message}"
                    )
                    // The player is stored as soon as it is created, so one that failed inside
                    // this try is released here.
                    try { i.player?.release() } catch (_: Exception) {}
                    i.player = null
                }
            }
        }.start()
    }

    /**
     * @return Dauer der gestarteten Quittung in ms, 0 wenn keine spielt.
     * onDone wird am Abspielende aufgerufen.
     */
    fun play(onDone: () -> Unit): Int {
        val letzter = Store.get(ctx, "last_floskel", "")
        val frei = insts.filter {
            it.ready && it.player != null && !it.busy
        }
        // The pick comes from the whole pool, not only from the free players. If the chosen file
        // is busy or not ready, a random free one is used instead, and that one may repeat the
        // previous file.
        val f = FloskelPool.naechsteOhneWiederholung(
            letzter.ifBlank { null }
        ) { ThreadLocalRandom.current().nextInt(it) }
        val inst = if (f != null) {
            frei.firstOrNull { it.datei == f.datei } ?: frei.randomOrNull()
        } else {
            frei.randomOrNull()
        } ?: return 0
        return try {
            // This guards against release() clearing the player between the filter and this point.
            val p = inst.player ?: return 0
            inst.busy = true
            letzterText = inst.text
            Store.set(ctx, "last_floskel", inst.datei)
            // The listener is set again on every play because onDone changes between calls. The
            // player is reused, so seekTo(0) rewinds it after an earlier run.
            p.setOnCompletionListener {
                inst.busy = false
                onDone()
            }
            p.seekTo(0)
            p.start()
            inst.dauerMs
        } catch (e: Exception) {
            inst.busy = false
            android.util.Log.w("GEMMA", "Quittung spielt nicht: ${e.message}")
            0
        }
    }

    /** Bricht eine laufende Quittung ab. */
    fun stoppen() {
        for (i in insts) {
            try {
                val p = i.player
                if (p != null && p.isPlaying) p.pause()
            } catch (_: Exception) {
            }
            // busy is cleared even when pause() throws. The completion listener never fires after
            // a pause, so this is the only place that frees the player.
            i.busy = false
        }
    }

    /** Gibt alle MediaPlayer frei; danach ist erneut prepare() noetig. */
    fun release() {
        for (i in insts) {
            try { i.player?.release() } catch (_: Exception) {}
            i.player = null
            i.ready = false
        }
        vorbereitet = false
    }
}
