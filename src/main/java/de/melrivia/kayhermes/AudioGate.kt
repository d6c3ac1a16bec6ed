package de.melrivia.kayhermes

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Serialisiert die Audio-Wiedergabe auf einem eigenen Gate-Thread.
 * Es spielt immer nur EIN Player pro Instanz; ob ein neuer Clip den
 * laufenden ersetzt oder verworfen wird, entscheidet [GatePolitik].
 */
class AudioGate(private val diagnose: (String) -> Unit) {

    @Volatile var laeuft: Boolean = false
        internal set
    private var player: MediaPlayer? = null
    private val gate = HandlerThread("audio-gate").apply { start() }.let {
        Handler(it.looper)
    }

    private var aktivTag = ""
    private var aktivPrio = 0

    /**
     * Führt einen Block auf dem Gate-Thread aus und wartet (höchstens 3 s)
     * auf das Ergebnis; null, wenn die Zeit abläuft. Eine Exception aus dem
     * Block wird weitergeworfen.
     */
    fun <T> aufGate(block: () -> T): T? {
        // Calling from the gate thread itself must run inline; posting and then waiting on the
        // latch would block the only thread that could run the block, so the wait would always hit
        // the timeout.
        if (Looper.myLooper() == gate.looper) return block()
        val latch = CountDownLatch(1)
        var erg: T? = null
        var fehler: Exception? = null
        // The countDown sits outside the try, so the latch is released even when the block throws.
        gate.post { try { erg = block() } catch (e: Exception) { fehler = e }
            latch.countDown() }
        // After a 3 s timeout the result is null; the block may still run later on the gate thread.
        if (!latch.await(3, TimeUnit.SECONDS)) return null
        fehler?.let { throw it }
        @Suppress("UNCHECKED_CAST")
        return erg as T
    }

    /** Tatsächlicher Player-Zustand, nicht nur das Flag. */
    fun laeuftGerade(): Boolean =
        laeuft && try { player?.isPlaying == true } catch (e: Exception) { false }

    fun stoppen(grund: String) = aufGate {
        stopIntern("stop($grund)")
        laeuft = false
    }

    /**
     * Spielt eine lokale Datei ab, sofern das Gate den Clip nicht verwirft.
     * Liefert true, wenn die Wiedergabe gestartet wurde oder nach 3 s noch
     * vorbereitet wird (dann entscheidet der Hang-Wächter des Aufrufers).
     */
    fun abspielenDatei(tag: String, prio: Int, datei: File, onFertig: () -> Unit): Boolean =
        aufGate {
            // The file and URL paths ask the same policy with the current flag and priority, so
            // both follow the same accept/drop rule.
            when (GatePolitik.entscheide(prio, laeuft, aktivPrio)) {
                GatePolitik.Entscheidung.VERWERFEN -> {
                    diagnose("gate: VERWORFEN ($tag, aktiv=$aktivTag prio=$aktivPrio)")
                    false
                }
                else -> {
                    // Every accepted clip first stops and releases the previous player, so player
                    // is null here and a fresh MediaPlayer is created.
                    stopIntern("gate: ersetze ${aktivTag.ifEmpty { "nichts" }}")
                    try {
                        val m = player ?: MediaPlayer().also { player = it }
                        m.reset()
                        m.setAudioAttributes(
                            AudioAttributes.Builder()
                                .setUsage(EchoKanal.wiedergabeUsage())
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build()
                        )
                        m.setDataSource(datei.absolutePath)
                        // Completion and error both clear the flag and call onFertig, so a caller
                        // gets its callback exactly once per clip either way.
                        m.setOnCompletionListener { laeuft = false; onFertig() }
                        m.setOnErrorListener { _, what, extra ->
                            diagnose("gate: MediaPlayer-Fehler $what/$extra bei $tag")
                            // Returning true marks the error as handled, so MediaPlayer does not
                            // also fire the completion listener.
                            laeuft = false; onFertig(); true
                        }
                        m.prepare(); m.start()
                        // The flag is set only after start succeeded; on any exception it stays
                        // false from stopIntern.
                        laeuft = true
                        aktivTag = tag; aktivPrio = prio
                        diagnose("gate: SPIELEN $tag (${datei.length()} B)")
                        true
                    } catch (e: Exception) {
                        diagnose("gate: Start fehlgeschlagen (${e.message})")
                        false
                    }
                }
            }
        } ?: true

    /**
     * Streaming-Wiedergabe per URL mit denselben Gate-Regeln wie bei Dateien.
     * Die URL selbst wird nicht geloggt.
     */
    fun abspielenUrl(tag: String, prio: Int, url: String, onFertig: () -> Unit): Boolean =
        aufGate {
            when (GatePolitik.entscheide(prio, laeuft, aktivPrio)) {
                GatePolitik.Entscheidung.VERWERFEN -> {
                    diagnose("gate: VERWORFEN ($tag-URL)")
                    false
                }
                else -> {
                    // Unlike the file path, the old player is not stopped first; reset on the
                    // reused player drops its current playback.
                    try {
                        val m = player ?: MediaPlayer().also { player = it }
                        m.reset()
                        m.setAudioAttributes(
                            AudioAttributes.Builder()
                                .setUsage(EchoKanal.wiedergabeUsage())
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build()
                        )
                        m.setDataSource(url)
                        m.setOnCompletionListener { laeuft = false; onFertig() }
                        m.setOnErrorListener { _, what, extra ->
                            diagnose("gate: Streaming-Fehler $what/$extra bei $tag")
                            laeuft = false; onFertig(); true
                        }
                        // prepare is synchronous, so for a stream it blocks the gate thread while
                        // buffering, which can exceed the 3 s wait of aufGate.
                        m.prepare(); m.start()
                        laeuft = true
                        aktivTag = tag; aktivPrio = prio
                        diagnose("gate: SPIELEN (URL) $tag")
                        true
                    } catch (e: Exception) {
                        diagnose("gate: Streaming-Start fehlgeschlagen (${e.message})")
                        false
                    }
                }
            }
        } ?: true

    private fun stopIntern(grund: String) {
        // Clearing the flag first means laeuftGerade already reports false while stop and release
        // are still running.
        laeuft = false
        try { player?.stop() } catch (_: Exception) {}
        try { player?.release() } catch (_: Exception) {}
        player = null
        diagnose(grund)
    }
}
