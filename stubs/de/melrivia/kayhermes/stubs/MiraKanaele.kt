// Stand-in for the two WebSockets of the MIRA back end, written from what MiraVerbindung/MiraProtokoll
// (voice stream /stream) and MiraGeraetKanal (device channel /geraet) send and read. The stream
// takes the start event (key checked: a key the back end did not issue gets fehler "unbefugt" and
// close 4403), collects the PCM frames, and at utterance_end (or a text event) recognises them
// (MiraStimme), answers through MiraBackend.antworte and sends the answer as satz + WAV, then fertig.
package de.melrivia.kayhermes.stubs

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject
import java.io.ByteArrayOutputStream

class MiraStrom(private val be: MiraBackend) : WebSocketListener() {
    private val puffer = ByteArrayOutputStream()
    private var key = ""
    private var sprache = "de"

    override fun onMessage(webSocket: WebSocket, text: String) {
        val e = JSONObject(text)
        val art = e.optString("event")
        be.stromEreignisse += art
        when (art) {
            "start" -> {
                key = e.optString("app_key"); sprache = e.optString("lang", "de")
                if (!be.gilt(key)) {
                    webSocket.send(ev("fehler").put("code", "unbefugt").put("text", "Schlüssel unbekannt").toString())
                    webSocket.close(4403, "unbefugt"); return
                }
                webSocket.send(ev("ready").put("kette", "selbstbau").put("name", "MIRA").toString())
                webSocket.send(ev("start_ok").put("tenant", "haushalt").put("sprache", sprache)
                    .put("modus", e.optString("modus")).put("rufname", "Mira").put("stil", "").put("kette", "selbstbau").toString())
            }
            "utterance_end" -> antworte(webSocket, MiraStimme.erkenne(synchronized(puffer) { puffer.toByteArray().also { puffer.reset() } }))
            "text" -> antworte(webSocket, e.optString("text"))
            "reset", "barge_in" -> synchronized(puffer) { puffer.reset() }
            "stop" -> { webSocket.send(ev("bye").toString()); webSocket.close(1000, "ende") }
        }
    }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) { synchronized(puffer) { puffer.write(bytes.toByteArray()) } }

    private fun antworte(ws: WebSocket, gehoert: String) {
        if (gehoert.isBlank()) { ws.send(ev("ignoriert").put("grund", "stille").toString()); return }
        be.gehoert += gehoert
        ws.send(ev("text").put("text", gehoert).put("sprache", sprache).toString())
        val antwort = be.antworte(key, gehoert)
        ws.send(ev("mira_text").put("text", antwort).toString())
        // The WAV carries MiraStimme's tone code, not synthesized speech, so only
        // MiraStimme.erkenne can read it back as text.
        val wav = MiraStimme.wav(MiraStimme.sprich(antwort))
        ws.send(ev("satz").put("i", 0).put("text", antwort).put("format", "wav").put("bytes", wav.size).toString())
        ws.send(wav.toByteString())
        ws.send(ev("fertig").put("text", antwort).toString())
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
    private fun ev(name: String) = JSONObject().put("event", name)
}

/** Geräte-Kanal: hält den Socket je Schlüssel; geraet_ergebnis (Feld ergebnis oder text) schließt den offenen Befehl ab. */
class MiraGeraeteKanal(private val be: MiraBackend, private val key: String) : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) { be.geraete[key] = webSocket }
    override fun onMessage(webSocket: WebSocket, text: String) {
        val e = JSONObject(text)
        if (e.optString("event") != "geraet_ergebnis") return
        be.offen[e.optString("id")]?.complete(e.optString("ergebnis", e.optString("text")))
    }
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { be.geraete.remove(key, webSocket); webSocket.close(1000, null) }
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { be.geraete.remove(key, webSocket) }
}
