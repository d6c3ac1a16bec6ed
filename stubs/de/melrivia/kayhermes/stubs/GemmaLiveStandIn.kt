// Stand-in for the station server's gemma-live WebSocket (/gemma-live/ws, the protocol of LiveLogik),
// not part of the app: checks the token (wrong one: close 4403), says "bereit", answers each text
// turn with du/denkt/gemma, a short 24 kHz voice clip and zug_ende, hands sentences about devices
// (Licht, Timer, Wecker) to the app as a "geraet" tool call and speaks the tool's result.
package de.melrivia.kayhermes.stubs

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.sin
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

class GemmaLiveStandIn(private val token: String) : Dispatcher() {
    /** Every JSON message the app sent, in order. */
    val empfangen = LinkedBlockingQueue<JSONObject>()
    /** Microphone bytes received. */
    val mikroBytes = AtomicLong()
    private val werkzeugNr = AtomicInteger()
    private val offen = HashMap<String, String>()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl
        if (url?.encodedPath != "/gemma-live/ws") return MockResponse().setResponseCode(404)
        val erlaubt = url.queryParameter("token") == token
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (!erlaubt) webSocket.close(4403, "token")
                else senden(webSocket, JSONObject().put("typ", "bereit").put("vollduplex", false).put("stille_ende_s", 30))
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                val o = JSONObject(text)
                empfangen.add(o)
                when (o.optString("typ")) {
                    "text" -> zug(webSocket, o.getString("text"))
                    "werkzeug_ergebnis" -> synchronized(offen) { offen.remove(o.getString("id")) }
                        ?.let { antworten(webSocket, o.getString("ergebnis")) }
                    "ende" -> webSocket.close(1000, null)
                }
            }
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) { mikroBytes.addAndGet(bytes.size.toLong()) }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        })
    }

    private fun zug(ws: WebSocket, text: String) {
        senden(ws, JSONObject().put("typ", "du").put("text", text))
        senden(ws, JSONObject().put("typ", "denkt"))
        if (Regex("licht|lampe|timer|wecker", RegexOption.IGNORE_CASE).containsMatchIn(text)) {
            val id = "w" + werkzeugNr.incrementAndGet()
            synchronized(offen) { offen[id] = text }
            senden(ws, JSONObject().put("typ", "geraet").put("id", id).put("befehl", text))
        } else antworten(ws, "Du hast gesagt: $text")
    }

    /** gemma text, 200 ms of a 440 Hz tone as PCM16 mono 24 kHz, zug_ende. */
    private fun antworten(ws: WebSocket, text: String) {
        senden(ws, JSONObject().put("typ", "gemma").put("text", text))
        val pcm = ByteArray(9600)
        for (i in 0 until pcm.size / 2) {
            val s = (sin(2 * Math.PI * 440 * i / 24000) * 8000).toInt()
            pcm[2 * i] = s.toByte(); pcm[2 * i + 1] = (s shr 8).toByte()
        }
        ws.send(pcm.toByteString())
        senden(ws, JSONObject().put("typ", "zug_ende"))
    }

    private fun senden(ws: WebSocket, o: JSONObject) { ws.send(o.toString()) }
}
