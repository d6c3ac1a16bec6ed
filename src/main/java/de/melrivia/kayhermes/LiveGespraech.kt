/*
 * Runs one live voice conversation over an OkHttp WebSocket. start opens the socket and arms a
 * ready timeout; parsed text messages go to the Zuhoerer, and binary messages are played through
 * an AudioTrack that is built on first use. Once the server reports ready, a daemon thread reads
 * microphone frames and sends them, gated by whether playback is still running. Every exit path
 * (server close, socket failure, ready timeout, microphone end, app request) goes through ende,
 * which acts only once via the beendet flag, releases socket and track and reports the reason. An
 * error or token reason sets a lockout, shared by all instances, that versuchen checks before the
 * next attempt.
 */
package de.melrivia.kayhermes

import android.content.Context
import android.media.AudioFormat
import android.media.AudioTrack
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * Live-Gespräch über den gemma-live-WebSocket des Station-Servers (Protokoll und Regeln: LiveLogik).
 * Mikro-Frames (16 kHz) gehen hinaus, die Stimme (24 kHz) kommt zurück und spielt über einen AudioTrack.
 * Die Callbacks laufen auf dem OkHttp-Thread.
 */
class LiveGespraech(
    private val ctx: Context,
    private val mikro: MikroQuelle?,
    private val zuhoerer: Zuhoerer,
) {
    /**
     * onEnde is called from whichever thread reaches ende first: the OkHttp thread, the
     * ready-timeout thread, the microphone thread or the caller of beenden. onNachricht is only
     * called from the OkHttp thread.
     */
    interface Zuhoerer {
        fun onNachricht(n: LiveLogik.Nachricht)        // alles außer Ende, geparst (Bereit, Gemma, Du, Geraet, ...)
        fun onEnde(grund: String, fallback: Boolean)   // höchstens einmal; fallback = bisheriger Betrieb übernimmt
    }

    /**
     * Set to null in ende, so any later sende returns false and the microphone loop's sends become
     * no-ops.
     */
    @Volatile private var ws: WebSocket? = null
    /**
     * Flipped once by compareAndSet in ende; every callback and the microphone loop check it so
     * nothing runs after the end.
     */
    private val beendet = AtomicBoolean(false)
    /**
     * Read by the ready-timeout thread and passed to fallbackNoetig, so an end before "bereit" can
     * be reported differently from one after it.
     */
    @Volatile private var warBereit = false
    @Volatile private var vollduplex = false
    /**
     * Replaced by start before connecting, because bereit (on the OkHttp thread) reads its text
     * and ringVorlauf.
     */
    private var einstieg = LiveLogik.Einstieg(null, false)

    // Wiedergabe: geschriebene Frames gegen den Abspielkopf (ab [basis]).
    private var track: AudioTrack? = null
    /**
     * Frames (16-bit mono, so bytes / 2) written to the track since the last interruption;
     * compared with the head position to tell whether audio is still queued.
     */
    @Volatile private var geschrieben = 0L
    /**
     * Head position at the last flush; kopfFrames counts the head relative to it, so flushed
     * frames are not counted as played.
     */
    @Volatile private var basis = 0L
    /**
     * Time of the last write or of the last frame seen while playing; the microphone loop passes
     * the time since it to mikroSenden for the half-duplex quiet period.
     */
    @Volatile private var letzteWiedergabe = 0L
    /**
     * Set when a turn ends; the microphone loop sends wiedergabeLeer once, at the first frame
     * where playback has drained, then clears it.
     */
    @Volatile private var leerMelden = false

    /** Verbindet; [einstieg] (LiveLogik.einstieg) geht nach "bereit" als Text oder als Ring-Vorlauf hinaus. */
    fun start(einstieg: LiveLogik.Einstieg) {
        this.einstieg = einstieg
        val url = LiveLogik.wsUrl(Store.get(ctx, Store.SERVER_URL, Store.DEFAULT_SERVER), Store.get(ctx, Store.TOKEN),
            Store.geraetId(ctx), BuildConfig.VERSION_NAME)
        ws = client.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Messages arriving after ende are dropped, including a late "bereit" that would
                // otherwise start the microphone thread.
                if (beendet.get()) return
                val n = LiveLogik.parse(text)
                // Ende returns before onNachricht, so the listener learns of it only through
                // onEnde. Unterbrochen cuts playback before the listener sees the message.
                when (n) {
                    is LiveLogik.Nachricht.Ende -> return ende(n.grund)
                    is LiveLogik.Nachricht.Bereit -> bereit(n)
                    is LiveLogik.Nachricht.Unterbrochen -> wiedergabeAbbrechen()
                    is LiveLogik.Nachricht.ZugEnde -> leerMelden = true
                    else -> {}
                }
                zuhoerer.onNachricht(n)
            }
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                if (!beendet.get()) abspielen(bytes.toByteArray())
            }
            // Answers the server's close handshake; onClosed may follow and call ende again, which
            // compareAndSet turns into a no-op.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                try { webSocket.close(1000, null) } catch (_: Exception) {}
                ende(LiveLogik.grundAusCloseCode(code))
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = ende(LiveLogik.grundAusCloseCode(code))
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = ende(LiveLogik.GRUND_FEHLER)
        })
        // If no "bereit" has arrived when the timeout expires, the session ends with the error
        // reason, which also sets the lockout; if it already ended, ende returns at once.
        thread(isDaemon = true, name = "live-bereit") {
            Thread.sleep(LiveLogik.BEREIT_TIMEOUT_MS)
            if (!warBereit) ende(LiveLogik.GRUND_FEHLER)
        }
    }

    /** Ergebnis eines Geräte-Werkzeugs an den Server; von jedem Thread aus. */
    fun werkzeugErgebnis(id: String, ergebnis: String) {
        sende(LiveLogik.werkzeugErgebnis(id, ergebnis))
    }

    /**
     * Antwort-Callback für LocalCommands.enqueue zu einem Geraet-Aufruf: nur das erste Ergebnis geht
     * hinaus; kommt keins binnen WERKZEUG_TIMEOUT_MS, geht der Timeout-Text.
     */
    fun geraetAntwort(id: String): (String?) -> Unit {
        // The same antwort instance is reached by the timeout thread below and handed to the
        // returned wrapper.
        val antwort = GeraetErgebnisAntwort(AtomicBoolean(false), this, id)
        // The thread is never cancelled: it always sleeps the full timeout and then calls antwort
        // with the timeout text, even after a real result.
        thread(isDaemon = true, name = "live-werkzeug") {
            Thread.sleep(LiveLogik.WERKZEUG_TIMEOUT_MS)
            antwort(LiveLogik.werkzeugText(null, LiveLogik.GRUND_TIMEOUT))
        }
        return GeraetTextAntwort(antwort)
    }

    /** Die App beendet das Gespräch (idempotent; kein Fallback). */
    fun beenden() = ende(LiveLogik.GRUND_APP)

    /**
     * Returns false when the session has ended (ws null) or send throws, so callers never see an
     * exception.
     */
    private fun sende(json: String): Boolean = try { ws?.send(json) ?: false } catch (_: Exception) { false }

    private fun bereit(b: LiveLogik.Nachricht.Bereit) {
        warBereit = true
        vollduplex = b.vollduplex
        // The text entry goes out only after "bereit"; a ring pre-roll is instead sent by the
        // microphone thread.
        einstieg.text?.let { sende(LiveLogik.textNachricht(it)) }
        mikro?.let { m -> thread(isDaemon = true, name = "live-mikro") { mikroSchleife(m) } }
    }

    /** Ring-Vorlauf, dann 100-ms-Frames; im Halbduplex erst nach der Wiedergabe plus Ruhezeit. */
    private fun mikroSchleife(m: MikroQuelle) {
        // Pre-roll audio is cut into frames and only the last VORLAUF_MAX_FRAMES are sent, keeping
        // the newest part of the buffer.
        if (einstieg.ringVorlauf) m.letztePcm(LiveLogik.RING_VORLAUF_MS)?.let { pcm ->
            LiveLogik.inFrames(pcm).takeLast(LiveLogik.VORLAUF_MAX_FRAMES).forEach { ws?.send(it.toByteString()) }
        }
        val ein = m.leseStrom()
        while (!beendet.get()) {
            val frame = ByteArray(LiveLogik.FRAME_BYTES)
            var n = 0
            // read may return fewer bytes than asked, so it loops until a full FRAME_BYTES frame
            // is filled; a negative count means the stream ended and closes the session with the
            // microphone reason.
            while (n < frame.size) {
                val k = ein.read(frame, n, frame.size - n)
                if (k < 0) return ende(LiveLogik.GRUND_MIKRO)
                n += k
            }
            // While playing, letzteWiedergabe keeps moving forward, so the quiet time counted by
            // mikroSenden starts only when the queue is empty.
            val spielt = spielt()
            if (spielt) letzteWiedergabe = System.currentTimeMillis()
            else if (leerMelden) { leerMelden = false; sende(LiveLogik.wiedergabeLeer()) }
            if (LiveLogik.mikroSenden(vollduplex, spielt, System.currentTimeMillis() - letzteWiedergabe))
                ws?.send(frame.toByteString())
        }
    }

    private fun abspielen(pcm: ByteArray) {
        // Built lazily on the first audio message: mono, 16-bit, at RATE_STIMME, with a buffer of
        // RATE_STIMME * 2 bytes, which is one second of audio.
        val t = track ?: AudioTrack.Builder()
            .setAudioFormat(AudioFormat.Builder().setSampleRate(LiveLogik.RATE_STIMME)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setBufferSizeInBytes(LiveLogik.RATE_STIMME * 2)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build().also { it.play(); track = it }
        val n = t.write(pcm, 0, pcm.size)
        // Only positive byte counts are added, as frames: 4800 bytes written add 2400 frames.
        if (n > 0) geschrieben += n / 2
        letzteWiedergabe = System.currentTimeMillis()
    }

    private fun spielt(): Boolean {
        val t = track ?: return false
        // Without a track nothing has been played, so the microphone is never held back.
        return LiveLogik.spieltNoch(geschrieben, LiveLogik.kopfFrames(t.playbackHeadPosition, basis))
    }

    /** Unterbrochen: Gepuffertes verwerfen, Zählung ab dem jetzigen Kopf neu. */
    private fun wiedergabeAbbrechen() {
        val t = track ?: return
        // pause and flush drop the queued speech; basis then takes the current head and
        // geschrieben restarts at zero so both counts measure from the same point.
        t.pause(); t.flush()
        basis = LiveLogik.kopfFrames(t.playbackHeadPosition, 0)
        geschrieben = 0
        t.play()
    }

    private fun ende(grund: String) {
        if (!beendet.compareAndSet(false, true)) return
        // Only error and token endings block new attempts for SPERRE_NACH_FEHLER_MS; app, timeout
        // or server endings do not.
        if (grund == LiveLogik.GRUND_FEHLER || grund == LiveLogik.GRUND_TOKEN)
            gesperrtBis = System.currentTimeMillis() + LiveLogik.SPERRE_NACH_FEHLER_MS
        // Only an app-initiated end tells the server before the socket is closed.
        if (grund == LiveLogik.GRUND_APP) sende(LiveLogik.ende())
        ws?.let { try { it.close(1000, null) } catch (_: Exception) {} }
        ws = null
        track?.let { try { it.release() } catch (_: Exception) {} }
        StationService.erkLogZeile("live: Ende ($grund)")
        zuhoerer.onEnde(grund, LiveLogik.fallbackNoetig(grund, warBereit))
    }

    companion object {
        /**
         * Shared by all instances, so a failed session blocks the next one created.
         */
        @Volatile private var gesperrtBis = 0L

        /** Darf live versucht werden? Schalter live_modus, Token, keine Sperre nach einem Fehler. */
        fun versuchen(ctx: Context): Boolean = LiveLogik.liveVersuchen(Store.getBool(ctx, Store.LIVE_MODUS, true),
            Store.get(ctx, Store.TOKEN).isNotBlank(), System.currentTimeMillis(), gesperrtBis)

        /**
         * A read timeout of 0 disables read timeouts for the long-lived socket; the 15-second ping
         * keeps the connection checked instead.
         */
        private val client: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .pingInterval(15, TimeUnit.SECONDS)
            .build()
    }
}
