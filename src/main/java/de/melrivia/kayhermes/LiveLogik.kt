package de.melrivia.kayhermes

import java.net.URLEncoder
import java.util.Locale
import org.json.JSONObject

/**
 * Reine Logik fuer den Live-Gespraechsmodus — ohne Android-Abhaengigkeiten.
 */
object LiveLogik {

    // Stimme kommt mit 24 kHz, Mikro geht mit 16 kHz.
    const val RATE_STIMME = 24000
    const val RATE_MIKRO = 16000

    // 100 ms PCM 16-Bit mono bei 16 kHz.
    const val FRAME_BYTES = 3200

    // Ruhezeit nach der letzten Wiedergabe, bevor das Mikro wieder sendet.
    const val STILLE_TAIL_MS = 400L

    // Wartezeit auf die "bereit"-Nachricht des Servers.
    const val BEREIT_TIMEOUT_MS = 5_000L

    // Sperre fuer neue Live-Versuche nach einem Fehler.
    const val SPERRE_NACH_FEHLER_MS = 2 * 60 * 1000L

    // Wartezeit fuer ein Werkzeug-Ergebnis.
    const val WERKZEUG_TIMEOUT_MS = 9_000L
    const val GRUND_TIMEOUT = "timeout"

    // Vorlauf aus dem Ringpuffer, ~2 s.
    const val RING_VORLAUF_MS = 2000
    const val VORLAUF_MAX_FRAMES = 60

    // Gruende fuer das Ende des Gespraechs. GRUND_APP loest keinen Fallback aus.
    const val GRUND_APP = "app"
    const val GRUND_MIKRO = "mikro"
    const val GRUND_TOKEN = "token"
    const val GRUND_GETRENNT = "getrennt"
    const val GRUND_FEHLER = "fehler"

    data class Einstieg(val text: String?, val ringVorlauf: Boolean)

    fun wsUrl(serverUrl: String, token: String, geraet: String, version: String): String {
        fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
        return basisHost(serverUrl) + "/gemma-live/ws?token=" + enc(token) +
            "&device=" + enc(geraet) + "&version=" + enc(version)
    }

    /** Schema und Host aus der Server-URL: http wird ws, sonst wss. */
    fun basisHost(serverUrl: String): String {
        // Only scheme and host:port are kept; any path, query or fragment of the server URL is
        // dropped. An unparseable URL falls back to the fixed default host.
        val treffer = Regex("^(https?)://([^/?#]+)", RegexOption.IGNORE_CASE)
            .find(serverUrl.trim()) ?: return "wss://live-server.example"
        val schema = treffer.groupValues[1].lowercase(Locale.ROOT)
        // Any scheme other than plain http, including https, maps to the encrypted wss scheme.
        return (if (schema == "http") "ws" else "wss") + "://" + treffer.groupValues[2]
    }

    /** Rohposition als vorzeichenlose 32-Bit-Zahl, abzueglich Basis, nie negativ. */
    fun kopfFrames(rohPosition: Int, basis: Long): Long =
        ((rohPosition.toLong() and 0xffffffffL) - basis).coerceAtLeast(0L)

    /** Leerer Rest: kein Einstieg. Aus einem Teilergebnis: Ring-Vorlauf statt Text. */
    fun einstieg(rest: String?, ausTeilErgebnis: Boolean): Einstieg {
        val text = rest?.trim().orEmpty()
        // A null or whitespace-only rest counts as empty, so no entry text and no ring lead-in are
        // used.
        if (text.isEmpty()) return Einstieg(null, false)
        // From a partial result the trimmed text is not sent; the lead-in audio from the ring
        // buffer replaces it.
        return if (ausTeilErgebnis) Einstieg(null, true) else Einstieg(text, false)
    }

    /**
     * Soll auf den bisherigen Betrieb zurueckgefallen werden?
     * Nur wenn die Verbindung nie bereit war und nicht die App selbst beendet hat.
     */
    fun fallbackNoetig(grund: String, warBereit: Boolean): Boolean =
        !warBereit && grund != GRUND_APP

    fun grundAusCloseCode(code: Int): String = when (code) {
        // Close code 4403 is mapped to a token problem; 1000 is the normal WebSocket close.
        4403 -> GRUND_TOKEN
        1000 -> GRUND_GETRENNT
        else -> GRUND_FEHLER
    }

    /** PCM auf Frames verteilen; ein ungerades letztes Byte wird verworfen. */
    fun inFrames(pcm: ByteArray, frameBytes: Int = FRAME_BYTES): List<ByteArray> {
        if (pcm.isEmpty()) return emptyList()
        // Rounds down to whole 16-bit samples so no frame ever splits a sample; a 3201-byte buffer
        // yields a single 3200-byte frame.
        val gerade = pcm.size - (pcm.size % 2)
        val frames = mutableListOf<ByteArray>()
        var i = 0
        while (i < gerade) {
            // The last frame may be shorter than frameBytes; 7000 bytes become frames of 3200,
            // 3200 and 600.
            val ende = minOf(i + frameBytes, gerade)
            frames.add(pcm.copyOfRange(i, ende))
            i = ende
        }
        return frames
    }

    sealed class Nachricht {
        data class Bereit(val vollduplex: Boolean, val stilleEndeS: Int) : Nachricht()
        object Denkt : Nachricht()
        data class Gemma(val text: String) : Nachricht()
        data class Du(val text: String) : Nachricht()
        data class Geraet(val id: String, val befehl: String) : Nachricht()
        object Unterbrochen : Nachricht()
        object ZugEnde : Nachricht()
        data class Fehler(val text: String) : Nachricht()
        data class Ende(val grund: String) : Nachricht()
        data class Unbekannt(val roh: String) : Nachricht()
    }

    fun parse(json: String): Nachricht {
        val o = try {
            JSONObject(json)
        } catch (e: Exception) {
            // Malformed JSON never throws out of parse; the first 80 characters are kept for
            // logging.
            return Nachricht.Unbekannt(json.take(80))
        }
        return when (o.optString("typ", "")) {
            "bereit" -> Nachricht.Bereit(
                vollduplex = o.optBoolean("vollduplex", false),
                stilleEndeS = o.optInt("stille_ende_s", 30),
            )
            "denkt" -> Nachricht.Denkt
            "gemma" -> Nachricht.Gemma(o.optString("text", ""))
            "du" -> Nachricht.Du(o.optString("text", ""))
            "geraet" -> Nachricht.Geraet(o.optString("id", ""), o.optString("befehl", ""))
            "unterbrochen" -> Nachricht.Unterbrochen
            "zug_ende" -> Nachricht.ZugEnde
            "fehler" -> Nachricht.Fehler(o.optString("text", ""))
            "ende" -> Nachricht.Ende(o.optString("grund", "").ifBlank { "getrennt" })
            else -> Nachricht.Unbekannt(json.take(80))
        }
    }

    // Nachrichten an den Server.
    fun textNachricht(text: String): String =
        JSONObject().put("typ", "text").put("text", text).toString()

    fun werkzeugErgebnis(id: String, ergebnis: String): String =
        JSONObject().put("typ", "werkzeug_ergebnis")
            .put("id", id).put("ergebnis", ergebnis).toString()

    fun wiedergabeLeer(): String = JSONObject().put("typ", "wiedergabe_leer").toString()

    fun ende(): String = JSONObject().put("typ", "ende").toString()

    /** Ergebnistext fuer ein Werkzeug: Fehler, lokales Ergebnis oder unbekannter Befehl. */
    fun werkzeugText(lokal: String?, fehler: String? = null): String = when {
        // An error always wins over a local result, even a non-blank one.
        fehler != null -> "nicht moeglich: $fehler"
        !lokal.isNullOrBlank() -> lokal
        else -> "nicht moeglich: Befehl auf dem Geraet unbekannt"
    }

    /** Darf live versucht werden? */
    fun liveVersuchen(
        schalterAn: Boolean,
        tokenDa: Boolean,
        jetzt: Long,
        gesperrtBis: Long,
    ): Boolean = schalterAn && tokenDa && jetzt >= gesperrtBis

    /**
     * Im Halbduplex darf das Mikro erst senden, wenn die Wiedergabe vorbei ist
     * und STILLE_TAIL_MS Ruhe war.
     */
    fun mikroSenden(
        vollduplex: Boolean,
        spielt: Boolean,
        msSeitWiedergabe: Long,
    ): Boolean {
        // In full duplex the microphone is sent continuously, even during playback.
        if (!vollduplex) return !spielt && msSeitWiedergabe >= STILLE_TAIL_MS
        return true
    }

    /** Hat der AudioTrack noch nicht alle geschriebenen Frames abgespielt? */
    fun spieltNoch(geschriebeneFrames: Long, abgespielteFrames: Long): Boolean =
        geschriebeneFrames > abgespielteFrames
}
