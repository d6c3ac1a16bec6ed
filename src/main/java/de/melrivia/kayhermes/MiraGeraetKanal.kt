/*
 * Holds a long-lived WebSocket to the server's /geraet endpoint and runs commands it pushes. start
 * sets the desired state and connects; each text message with event "geraet" is handled by
 * LocalCommands.tryHandle on a new thread, and the answer goes back as "geraet_ergebnis" with the
 * request id. onFailure and onClosed mark the channel disconnected and schedule a new connect
 * after 5 s on the main looper while soll is true. stop clears soll and pending reconnects, so no
 * reconnect follows a close. Connection status lives in the companion, shared by all instances.
 */
package de.melrivia.kayhermes

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import java.net.URLEncoder
import java.time.Duration

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONObject

// Persistenter Geraete-Kanal: oeffnet WS <basis>/geraet, empfaengt Befehle (event "geraet"),
// fuehrt sie aus (LocalCommands.tryHandle) und sendet geraet_ergebnis zurueck.
// Erkennt Verbindungsverlust (onFailure/onClosed/heartbeat), reconnectet mit 5s-Wartezeit.
class MiraGeraetKanal(
    private val ctx: Context,
    private val basis: String,
    private val appKey: String,
    private val userId: String = "default",
) {
    private val main = Handler(Looper.getMainLooper())
    private var ws: WebSocket? = null
    /**
     * Desired state, read from OkHttp threads; checked before every connect and reconnect.
     */
    @Volatile private var soll = false

    /**
     * A ping without a pong within the interval fails the socket, which reaches onFailure and so a
     * reconnect.
     */
    private val client = OkHttpClient.Builder()
        .pingInterval(Duration.ofSeconds(20)) // Heartbeat: Netz-Abbruch wird erkannt
        .build()

    private val warte = mutableMapOf<String, Pair<Long, () -> Unit>>()

    companion object {
        // Verbindungsstatus des Geraete-Kanals
        @Volatile var statusVerbunden = false
        @Volatile var statusSeit: Long? = null // System.currentTimeMillis wann verbunden
        // Returns 0 until the first onOpen; e.g. statusSeit 10000 and now 75500 gives 65.
        fun verbundenSekunden(): Long {
            val seit = statusSeit ?: return 0L
            return (System.currentTimeMillis() - seit) / 1000
        }
    }

    fun start() {
        // Repeated calls do not open a second socket.
        if (soll) return
        soll = true
        verbinde()
    }

    fun stop() {
        soll = false
        statusVerbunden = false
        // Drops a reconnect that nochmal may already have posted.
        main.removeCallbacksAndMessages(null)
        try { ws?.close(1000, "ende") } catch (_: Exception) {}
        ws = null
    }

    private fun verbinde() {
        if (!soll) return
        val wsUrl = basis.replace("https://", "wss://").replace("http://", "ws://") +
            "/geraet?app_key=${URLEncoder.encode(appKey, "UTF-8")}&user_id=${URLEncoder.encode(userId, "UTF-8")}"
        val req = Request.Builder().url(wsUrl).build()
        ws = client.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                statusVerbunden = true
                statusSeit = System.currentTimeMillis()
                Log.i("MiraGeraetKanal", "geraet-Kanal offen")
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                try {
                    val obj = JSONObject(text)
                    if (obj.optString("event") != "geraet") return
                    Log.i("MiraGeraetKanal", "befehl empfangen: ${obj.optString("befehl","")}")
                    val id = obj.optString("id", "")
                    val befehl = obj.optString("befehl", "")
                    // Befehl asynchron ausfuehren (kein Netzwerk-Thread-Block)
                    Thread {
                        val antwort: String = try {
                            // A null result becomes a "Nicht verstanden" reply and an exception a
                            // "Fehler" reply, so every command parsed here gets an answer with its
                            // id.
                            LocalCommands.tryHandle(ctx, befehl) ?: "Nicht verstanden: $befehl"
                        } catch (e: Exception) {
                            "Fehler: ${e.message ?: e.javaClass.simpleName}"
                        }
                        try {
                            val res = JSONObject()
                                .put("event", "geraet_ergebnis")
                                .put("id", id)
                                .put("ok", true)
                                .put("ergebnis", antwort)
                                .toString()
                            // Replies on the socket that delivered the command; OkHttp returns
                            // false instead of throwing if it has closed since.
                            webSocket.send(res)
                        } catch (se: Exception) {
                            Log.w("MiraGeraetKanal", "send: ${se.message}")
                        }
                    }.start()
                } catch (e: Exception) {
                    Log.w("MiraGeraetKanal", "message: ${e.message}")
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                statusVerbunden = false
                Log.w("MiraGeraetKanal", "kanal: ${t.message ?: t.javaClass.simpleName}")
                nochmal()
            }

            // Also fires after stop closes the socket, but then soll is false and nochmal does
            // nothing.
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                statusVerbunden = false
                nochmal()
            }
        })
    }

    private fun nochmal() {
        if (!soll) return
        // Runs later on the main looper; stop removes it if still pending.
        main.postDelayed({ verbinde() }, 5000L)
    }
}
