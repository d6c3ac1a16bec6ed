/*
 * Opens a realtime WebSocket through OkHttp, sends a start message as soon as it opens, and hands
 * incoming text frames (parsed) and binary frames to a Zuhoerer. The AtomicBoolean beendet is
 * shared by the caller thread and the OkHttp callbacks. Whichever of beenden, onClosed or
 * onFailure sets it first ends delivery, so later frames are dropped and onGetrennt fires at most
 * once. Call start before sende or sendeAudio; until then ws is null and both return false.
 */
package de.melrivia.kayhermes

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

// Realtime-WebSocket (Audio + Events). Die Callbacks laufen auf dem OkHttp-Thread.
class MiraVerbindung(
    private val url: String = MiraProtokoll.wsUrl(),
    private val appKey: String,
    private val sessionId: String,
    private val userId: String,
    private val startModus: String,
    private val sprache: String,
    private val zuhoerer: Zuhoerer,
) {
    interface Zuhoerer {
        fun onVerbunden(ms: Long)                      // Verbindung offen; ms seit Erzeugung
        fun onAudio(bytes: ByteArray)                  // eingehende Binaerdaten
        fun onEreignis(e: MiraProtokoll.Ereignis)      // eingehende Textnachricht, geparst
        fun onGetrennt(grund: String, httpCode: Int)   // hoechstens einmal, wenn die Verbindung endet
    }

    @Volatile private var ws: WebSocket? = null
    /**
     * If beenden wins this flag, onClosed and onFailure find it already set, so a deliberate
     * shutdown never reports onGetrennt.
     */
    private val beendet = AtomicBoolean(false)
    private val startMillis = System.currentTimeMillis()

    fun start() {
        val req = Request.Builder().url(url).build()
        ws = client().newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                sende(MiraProtokoll.start(appKey, sessionId, userId, startModus, sprache))
                zuhoerer.onVerbunden(System.currentTimeMillis() - startMillis)
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                if (beendet.get()) return
                zuhoerer.onEreignis(MiraProtokoll.parse(text))
            }
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                if (beendet.get()) return
                zuhoerer.onAudio(bytes.toByteArray())
            }
            // Answers the server's close with normal code 1000 so the handshake completes and
            // onClosed follows.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                try { webSocket.close(1000, null) } catch (_: Exception) {}
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (beendet.compareAndSet(false, true)) zuhoerer.onGetrennt(grundAusCode(code), 0)
            }
            // http is 0 when no HTTP response exists, such as a connection error. The reason is
            // the exception class plus its message, cut to 160 characters.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                val http = response?.code ?: 0
                if (beendet.compareAndSet(false, true))
                    zuhoerer.onGetrennt((t.javaClass.simpleName + ": " + (t.message ?: "")).take(160), http)
            }
        })
    }

    /**
     * Returns false when start has not run yet, after beenden has cleared ws, when OkHttp refuses
     * the frame, or when send throws.
     */
    fun sende(json: String): Boolean = try { ws?.send(json) ?: false } catch (_: Exception) { false }
    fun sendeAudio(bytes: ByteArray): Boolean = try { ws?.send(bytes.toByteString()) ?: false } catch (_: Exception) { false }

    /** Sauber beenden (idempotent). @param sessionLief true = Stop-Nachricht vor dem Schliessen senden. */
    fun beenden(sessionLief: Boolean) {
        if (!beendet.compareAndSet(false, true)) return
        ws?.let {
            // The stop message is queued before close, so it goes out ahead of the close frame.
            if (sessionLief) try { it.send(MiraProtokoll.stop()) } catch (_: Exception) {}
            try { it.close(1000, "ende") } catch (_: Exception) {}
        }
        ws = null
    }

    fun istBeendet(): Boolean = beendet.get()

    // Normaler Beenden-Code 1000 -> "getrennt"; alles andere -> "fehler".
    private fun grundAusCode(code: Int) = if (code == 1000) "getrennt" else "fehler"

    companion object {
        private var testClient: OkHttpClient? = null   // nur fuer Tests
        /**
         * Passing null restores the default client built in client().
         */
        fun setzeClient(c: OkHttpClient?) { testClient = c }

        /**
         * Without a test client, each call builds a fresh client. Read timeout 0 turns off the
         * read limit for the stream, and pings every 15 seconds keep the idle connection alive.
         */
        private fun client(): OkHttpClient = testClient ?: OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)      // Realtime-Strom, kein Lese-Timeout
            .pingInterval(15, TimeUnit.SECONDS)
            .build()
    }
}
