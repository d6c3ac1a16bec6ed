// Stand-in for the station server (server_url): answers the voice loop's command call.
package de.melrivia.kayhermes.stubs

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

class StationStandIn : Dispatcher() {
    private val server = MockWebServer().apply { dispatcher = this@StationStandIn; start() }
    val url: String = server.url("/alexa/api.php").toString()
    @Volatile var satzAbrufe = 0
    @Volatile var befehle = 0
    private val auftraege = ConcurrentHashMap<String, Pair<Long, String>>()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val pfad = request.path.orEmpty()
        if (pfad.startsWith("/audio/")) { satzAbrufe++; return MockResponse().setBody(Buffer().write(wav(300))) }
        if (request.getHeader("X-HERMES-TOKEN") != TOKEN) return MockResponse().setResponseCode(403)
        val o = JSONObject(request.body.readUtf8())
        if (o.optString("action") == "queue_result") {
            val (fertigAb, speech) = auftraege[o.optString("id")] ?: return MockResponse().setResponseCode(404)
            val fertig = System.currentTimeMillis() >= fertigAb
            return json(JSONObject().put("fertig", fertig).put("speech", if (fertig) speech else ""))
        }
        return sprachBefehl(o.optString("text"))
    }

    /** Zeilenstrom: Teilantwort, Satz-Audio je Satz, zuletzt die ganze Antwort (langsame Fragen über die Queue). */
    private fun sprachBefehl(text: String): MockResponse {
        befehle++
        val t = text.lowercase()
        if (t.contains("recherch")) {
            val id = "q${auftraege.size + 1}"
            auftraege[id] = System.currentTimeMillis() + 500 to "Recherche fertig: ${text.substringAfter(' ')}."
            return json(JSONObject().put("speech", "Das dauert einen Moment.").put("queue_id", id))
        }
        val jetzt = Date()
        val antwort = when {
            t.contains("spät") || t.contains("uhr") -> "Es ist ${SimpleDateFormat("HH:mm", Locale.GERMANY).format(jetzt)} Uhr. Noch etwas?"
            t.contains("tag") -> "Heute ist ${SimpleDateFormat("EEEE, d. MMMM", Locale.GERMANY).format(jetzt)}."
            else -> "Dazu weiß ich nichts. Frag mich nach Uhrzeit oder Datum."
        }
        val saetze = antwort.split(Regex("(?<=[.?!])\\s+"))
        val zeilen = StringBuilder()
        saetze.forEachIndexed { i, s ->
            zeilen.append(JSONObject().put("delta", saetze.take(i + 1).joinToString(" "))).append('\n')
            zeilen.append(JSONObject().put("satz_url", server.url("/audio/${System.nanoTime()}-$i.wav"))).append('\n')
        }
        zeilen.append(JSONObject().put("speech", antwort).put("weg", "stream")).append('\n')
        return MockResponse().setHeader("Content-Type", "application/x-ndjson").setBody(zeilen.toString())
    }

    private fun json(o: JSONObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(o.toString())

    /** Ein Sinuston als WAV (16 kHz mono), [ms] lang. */
    private fun wav(ms: Int): ByteArray {
        val n = 16 * ms
        val b = Buffer().writeUtf8("RIFF").writeIntLe(36 + 2 * n).writeUtf8("WAVEfmt ").writeIntLe(16).writeShortLe(1).writeShortLe(1)
            .writeIntLe(16000).writeIntLe(32000).writeShortLe(2).writeShortLe(16).writeUtf8("data").writeIntLe(2 * n)
        for (i in 0 until n) b.writeShortLe((8000 * Math.sin(i * 2 * Math.PI * 440 / 16000)).toInt())
        return b.readByteArray()
    }

    fun close() = server.shutdown()

    companion object { const val TOKEN = "stand-in-token" }
}
