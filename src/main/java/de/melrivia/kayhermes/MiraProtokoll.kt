package de.melrivia.kayhermes

import org.json.JSONException
import org.json.JSONObject

/**
 * MIRA App-Protokoll (STT->LLM->TTS): baut und liest die JSON-Nachrichten
 * und die Ereignis-Typen des Sprach-Backends.
 *
 * Bewusst OHNE Android-/WebSocket-Abhaengigkeit: nur JSON bauen/lesen,
 * WAV-Header zerlegen, Pegel messen.
 */
object MiraProtokoll {

    const val BASIS = "wss://sprachdienst.example"
    const val WS_PFAD = "/mira/api/v1/stream"
    const val HEALTH_URL = "https://sprachdienst.example/mira/api/v1/health"

    const val RATE_MIKRO = 16000        // App nimmt mit 16 kHz auf (STT)
    const val RATE_STIMME_GEMINI = 24000 // Gemini-Live-TTS-Ausgabe (PCM)
    /**
     * At 16 kHz mono PCM-16, 1600 samples * 2 bytes = 3200 bytes per 100 ms.
     */
    const val FRAME_BYTES = 3200        // 100 ms = 1600 Samples

    // Wartezeit auf start_ok nach dem Start.
    const val START_OK_TIMEOUT_MS = 8000L

    // Sprachmodi
    const val MODUS_DIALOG = "dialog"       // Orb (Standard)
    const val MODUS_IMMER_ZU = "immer_zu"   // Dauer-Gespraech
    const val MODUS_WECKWORT = "weckwort"   // Mira? an -> ein Satz

    fun wsUrl(): String = BASIS + WS_PFAD

    // ---- Eingehend ----
    sealed class Ereignis {
        data class Bereit(val kette: Kette, val name: String) : Ereignis()
        data class Teilstext(val text: String) : Ereignis()
        data class Text(val text: String, val sprache: String) : Ereignis()
        data class MiraText(val text: String) : Ereignis()
        data class Fertig(val text: String) : Ereignis()
        /** Ein Antwortsatz als Audio. */
        data class Satz(val nr: Int, val text: String, val format: String, val bytes: Int) : Ereignis()
        data class TtsFehlt(val text: String) : Ereignis()
        object Weckwort : Ereignis()
        data class Ignoriert(val grund: String) : Ereignis()
        data class Geraet(val befehl: String, val id: String) : Ereignis()
        /** Webseite oeffnen. */
        data class Webseite(val url: String) : Ereignis()
        data class Abgebrochen(val grund: String) : Ereignis()
        data class Tools(val roh: String) : Ereignis()
        data class Hinweis(val text: String) : Ereignis()
        data class Fehler(val code: String, val text: String) : Ereignis()
        data class StartOk(val tenant: String, val sprache: String, val modus: String, val rufname: String, val stil: String, val kette: Kette) : Ereignis()
        object Bye : Ereignis()
        data class Unbekannt(val roh: String) : Ereignis()
    }

    enum class Kette {
        SELBSTBAU, GEMINI_LIVE;
        companion object {
            /**
             * A missing or null name gives SELBSTBAU. The check is case-sensitive, so "Gemini"
             * also gives SELBSTBAU.
             */
            fun aus(name: String?): Kette =
                if ((name ?: "").contains("gemini")) GEMINI_LIVE else SELBSTBAU
        }
    }

    fun parse(json: String): Ereignis {
        // Unparseable input never throws here. It becomes Unbekannt with at most 80 characters of
        // the raw text.
        val j = try { JSONObject(json) } catch (e: Exception) {
            return Ereignis.Unbekannt(json.take(80))
        }
        // A missing "event" field lands in the else branch as Unbekannt.
        return when (j.optString("event", "")) {
            "ready" -> Ereignis.Bereit(
                Kette.aus(j.optString("kette")), j.optString("name", "MIRA"))
            "start_ok" -> Ereignis.StartOk(j.optString("tenant", ""),
                j.optString("sprache", "de"), j.optString("modus", MODUS_DIALOG),
                j.optString("rufname", "Mira"), j.optString("stil", ""),
                Kette.aus(j.optString("kette")))
            "teilstext" -> Ereignis.Teilstext(j.optString("text", ""))
            "text" -> Ereignis.Text(j.optString("text", ""), j.optString("sprache", ""))
            "mira_text" -> Ereignis.MiraText(j.optString("text", ""))
            "fertig" -> Ereignis.Fertig(j.optString("text", ""))
            "satz" -> Ereignis.Satz(j.optInt("i", 0), j.optString("text", ""),
                j.optString("format", "wav"), j.optInt("bytes", 0))
            "tts_fehlt" -> Ereignis.TtsFehlt(j.optString("text", ""))
            "weckwort" -> Ereignis.Weckwort
            "ignoriert" -> Ereignis.Ignoriert(j.optString("grund", ""))
            "geraet" -> Ereignis.Geraet(j.optString("befehl", ""), j.optString("id", ""))
            // Die Adresse steht in "url", sonst in "webseite", sonst in "text"
            // -- alle drei Formen landen auf dasselbe Ereignis.
            "webseite_oeffnen" -> Ereignis.Webseite(j.optString("url", "").ifBlank {
                j.optString("webseite", "").ifBlank { j.optString("text", "") } })
            "abgebrochen" -> Ereignis.Abgebrochen(j.optString("grund", ""))
            "tools" -> Ereignis.Tools(json)
            "hinweis" -> Ereignis.Hinweis(j.optString("text", ""))
            "fehler" -> Ereignis.Fehler(j.optString("code", "intern"), j.optString("text", ""))
            "bye" -> Ereignis.Bye
            else -> Ereignis.Unbekannt(json.take(80))
        }
    }

    // ---- Ausgehend ----
    @Throws(JSONException::class)
    fun start(appKey: String, sessionId: String, userId: String, modus: String, sprache: String): String =
        JSONObject().put("event", "start").put("app_key", appKey).put("session_id", sessionId)
            .put("user_id", userId).put("modus", modus).put("lang", sprache)
            .put("t", System.currentTimeMillis()).toString()

    @Throws(JSONException::class)
    fun modus(m: String): String =
        JSONObject().put("event", "modus").put("modus", m)
            .put("t", System.currentTimeMillis()).toString()

    fun utteranceEnd(): String =
        JSONObject().put("event", "utterance_end").put("t", System.currentTimeMillis()).toString()

    fun bargeIn(): String =
        JSONObject().put("event", "barge_in").put("t", System.currentTimeMillis()).toString()

    @Throws(JSONException::class)
    fun text(t: String): String =
        JSONObject().put("event", "text").put("text", t).put("t", System.currentTimeMillis()).toString()

    @Throws(JSONException::class)
    fun stop(): String =
        JSONObject().put("event", "stop").toString()

    @Throws(JSONException::class)
    fun reset(): String =
        JSONObject().put("event", "reset").toString()

    /**
     * Ergebnis eines Geraete-Befehls; befehl und id werden nur
     * mitgeschickt, wenn sie nicht leer sind.
     */
    fun geraetErgebnis(ok: Boolean, text: String, befehl: String = "",
                       id: String = ""): String =
        JSONObject().put("event", "geraet_ergebnis").put("ok", ok)
            .put("text", text).put("t", System.currentTimeMillis()).also {
                // Blank values are left out entirely rather than sent as empty strings.
                if (befehl.isNotBlank()) it.put("befehl", befehl)
                if (id.isNotBlank()) it.put("id", id)
            }.toString()

    // ---- WAV-Header zerlegen ----
    /** Findet Sample-Rate und Beginn des `data`-Blocks in einem WAV
     *  (andere Chunks werden uebersprungen). null = kein WAV. */
    data class WavInfo(val sampleRate: Int, val datenAb: Int)

    fun wavInfo(b: ByteArray): WavInfo? {
        // 44 bytes is the size of the smallest canonical header: RIFF, fmt and data headers with
        // no extra chunks.
        if (b.size < 44) return null
        if (wavText(b, 0) != "RIFF" || wavText(b, 8) != "WAVE") return null
        var pos = 12
        var rate = -1
        while (pos + 8 <= b.size) {
            // The chunk size is read as a little-endian 32-bit value into an Int.
            val id = wavText(b, pos); val size = wavU8(b,pos+4) or (wavU8(b,pos+5) shl 8) or
                (wavU8(b,pos+6) shl 16) or (wavU8(b,pos+7) shl 24)
            if (id == "fmt ") {
                // The fmt chunk needs its 8-byte header plus the first 16 bytes of format data
                // before the sample rate at chunk offset 12 can be read.
                if (pos + 24 > b.size) return null
                // SampleRate LE ab Chunk-Offset 12
                rate = wavU8(b,pos+12) or (wavU8(b,pos+13) shl 8) or (wavU8(b,pos+14) shl 16) or (wavU8(b,pos+15) shl 24)
            }
            // The data chunk only counts if an earlier fmt chunk gave a positive rate. Data before
            // fmt, or a zero rate, returns null. datenAb points past the 8-byte data header.
            if (id == "data") return if (rate > 0) WavInfo(rate, pos + 8) else null
            // RIFF pads odd-sized chunks with one byte, so a chunk of size 15 advances pos by 8 +
            // 15 + 1 = 24.
            pos += 8 + size + (size and 1)
        }
        return null
    }
    private fun wavText(b: ByteArray, o: Int) = String(b, o, 4, Charsets.US_ASCII)
    private fun wavU8(b: ByteArray, o: Int) = b[o].toInt() and 0xFF

    /** Minimal-WAV-Header fuer rohe PCM-16-Mono-Frames; die Laengenfelder
     *  stehen auf einem Maximalwert, da die Datenmenge offen ist. */
    fun wavKopf(sampleRate: Int = RATE_MIKRO): ByteArray {
        // The data length is unknown, so a large fixed value stands in. Readers of a stream then
        // treat the data as open-ended.
        val dataBytes = 0x7FFFFFF0
        val b = ByteArray(44)
        fun text(s: String, o: Int) = s.forEachIndexed { i, c -> b[o + i] = c.code.toByte() }
        fun u32(v: Int, o: Int) { b[o]=(v and 0xFF).toByte(); b[o+1]=((v shr 8) and 0xFF).toByte();
            b[o+2]=((v shr 16) and 0xFF).toByte(); b[o+3]=((v shr 24) and 0xFF).toByte() }
        fun u16(v: Int, o: Int) { b[o]=(v and 0xFF).toByte(); b[o+1]=((v shr 8) and 0xFF).toByte() }
        // Only the low 32 bits of 36 + dataBytes are written, so the RIFF size bytes equal the
        // unsigned sum even if the Int wraps.
        text("RIFF", 0); u32(36 + dataBytes, 4); text("WAVE", 8)
        // Writes fmt chunk length 16, format 1 (PCM) and 1 channel.
        text("fmt ", 12); u32(16, 16); u16(1, 20); u16(1, 22)
        // Byte rate is sampleRate * 2 for 16-bit mono, e.g. 16000 -> 32000. Block align is 2 bytes
        // per sample frame.
        u32(sampleRate, 24); u32(sampleRate * 2, 28); u16(2, 32); u16(16, 34)
        text("data", 36); u32(dataBytes, 40)
        return b
    }

    // ---- Energie-VAD (lokale Satzendeerkennung) ----
    /** RMS eines PCM-16-LE-Frames, normiert 0.0..1.0. ~100 ms pro Frame
     *  bei FRAME_BYTES. */
    fun rms(frame: ByteArray): Double {
        var sum = 0.0
        var n = 0
        // Sums only whole 16-bit samples, so a trailing odd byte is ignored. An empty or one-byte
        // frame gives n = 0 and returns 0.0.
        for (i in 0 until frame.size - frame.size % 2 step 2) {
            // The low byte is masked to 0..255, but the high byte keeps its sign when converted to
            // Int. Shifting it left by 8 therefore yields a signed little-endian sample in
            // -32768..32767.
            val s = (frame[i].toInt() and 0xFF) or (frame[i + 1].toInt() shl 8)
            val v = s.toDouble(); sum += v * v; n++
        }
        if (n == 0) return 0.0
        // Dividing by 32768 maps full-scale samples to about 1.0. A constant -32768 frame gives
        // exactly 1.0.
        return Math.sqrt(sum / n) / 32768.0
    }

    /** Pegelschwellen; waehrend der TTS-Wiedergabe gilt die strengere
     *  (Barge-in). */
    const val RMS_SCHWELLE = 0.035
    /**
     * The threshold is higher during playback so that the app's own output is less likely to count
     * as speech.
     */
    const val RMS_SCHWELLE_WIEDERGABE = 0.09
    const val STILLE_MS = 700L

    /** Barge-in: so viele ms muss der Pegel waehrend der Wiedergabe
     *  ueber der Schwelle bleiben. */
    const val BARGE_BESTAETIGUNG_MS = 250L

    /** Mikrofon-Quellen (MediaRecorder.AudioSource) in Reihenfolge der
     *  Prioritaet; VOICE_COMMUNICATION nur fuer Gemini Live. */
    fun mikroQuellen(geminiLive: Boolean): List<Int> {
        // The list order is the order in which sources are tried: VOICE_COMMUNICATION first for
        // Gemini Live, then VOICE_RECOGNITION, then MIC.
        val liste = ArrayList<Int>()
        if (geminiLive) {
            liste += 7   // VOICE_COMMUNICATION
        }
        liste += 6       // VOICE_RECOGNITION
        liste += 1       // MIC
        return liste.distinct()
    }

    // ---- Stoppwort / Weckwort ----

    /** Reine Stopp-Aeusserungen, die die Wiedergabe abbrechen. */
    val STOPP_WOERTER = setOf("stopp", "stop", "abbruch", "warte", "halt",
        "stopp bitte", "bitte stopp", "mira stopp", "mira stop",
        "hey mira stopp", "hey mira stop", "hör auf", "hoer auf", "mira hör auf")

    fun istStoppwort(text: String): Boolean {
        // Outer spaces and .,!? are stripped from both ends only, so "Stopp!" matches but "stopp,
        // bitte" does not.
        val t = text.trim().lowercase().trim { it == ' ' || it == '.' || it == ',' || it == '!' || it == '?' }
        return t in STOPP_WOERTER
    }

    /** Weckwort-Treffer im Transkript; toleriert typische STT-Verhoerer
     *  des Namens (mira -> meera/miera). */
    fun hatWeckwort(text: String, rufname: String): Boolean {
        val kurz = text.trim().lowercase()
        if (kurz.isEmpty()) return false
        // A blank rufname adds nothing, so only the fixed spellings apply.
        val namen = mutableSetOf("mira", "meera", "miera", "myra", "milla")
        if (rufname.isNotBlank()) namen += rufname.trim().lowercase()
        // Anrede-Muster: Aeusserung beginnt (nach hey/hallo) mit einem Namen.
        val m = Regex("^\\s*(?:(?:hey|hallo|ok|okay|hei)\\b)?[\\s,]*([a-zäöüß]+)\\b").find(kurz) ?: return false
        val wort = m.groupValues[1]
        if (wort in namen) return true
        // oder aehnlich genug zu einem erwarteten Namen
        return namen.any { aehnlichkeit(wort, it) > 0.8 }
    }

    /** Aehnlichkeit (0..1) ueber die laengste gemeinsame Teilfolge:
     *  2 * LCS / (Laenge a + Laenge b). */
    fun aehnlichkeit(a: String, b: String): Double {
        // Equal strings, including two empty ones, return 1.0 before the empty check.
        if (a == b) return 1.0
        if (a.isEmpty() || b.isEmpty()) return 0.0
        val lcs = Array(a.length + 1) { IntArray(b.length + 1) }
        for (i in 1..a.length) {
            for (j in 1..b.length) {
                lcs[i][j] = if (a[i - 1] == b[j - 1]) lcs[i - 1][j - 1] + 1
                    else maxOf(lcs[i - 1][j], lcs[i][j - 1])
            }
        }
        // Worked example: "miraa" vs "mira" has an LCS of 4, giving 8 / 9 ≈ 0.89, which passes the
        // 0.8 test. "myra" vs "mira" has an LCS of 3, giving 6 / 8 = 0.75, which does not.
        return lcs[a.length][b.length] * 2.0 / (a.length + b.length)
    }

    // ---- Hilfen ----
    /** Fehler-Uebersetzer: macht aus einer technischen Fehlermeldung einen
     *  verstaendlichen Hinweis fuer den Nutzer, oder null, wenn keiner passt. */
    fun fehlerHinweis(text: String): String? {
        // Matching is by substring of the lowercased text, checked in order, so the first matching
        // group wins. For example, a text with both "mikrofon" and "timeout" gets the microphone
        // hint.
        val t = text.lowercase()
        return when {
            // Mikrofon-Berechtigung fehlt
            t.contains("mikrofon") ->
                "Ich brauche dein Mikrofon: Tippe im Dialog auf „Erlauben“. " +
                "Falls nichts kommt: Einstellungen > Apps > MIRA > Berechtigungen > Mikrofon."
            // Kein Netz
            t.contains("unknownhost") || t.contains("unable to resolve") || t.contains("no address")
                    || t.contains("offline") || t.contains("kein internet") ->
                "Dein Handy ist nicht mit dem Internet verbunden. Pruefe WLAN oder mobile Daten und tippe auf den Orb."
            // Server nicht erreichbar, z. B. Timeout
            t.contains("timeout") || t.contains("timed out") || t.contains("failed to connect") ||
            t.contains("econnrefused") || t.contains("etimedout") ->
                "Der Server ist gerade nicht erreichbar. Ich versuche es automatisch wieder - oder tippe spaeter auf den Orb."
            // Schluessel ungueltig oder Kontingent aufgebraucht
            t.contains("unbefugt") || t.contains("401") || t.contains("403") ||
            t.contains("quota") || t.contains("monatslimit") ->
                "Dein persoenlicher Schluessel passt nicht oder das Monatslimit ist erreicht. " +
                "Pruef ihn unter dem Zahnrad oben, oder hol ihn dir auf sprachdienst.example/mira/start."
            else -> null
        }
    }

    /**
     * Anzeigezeile fuer den Server-Status:
     * ok=null = noch nie geprueft, true/false = Ergebnis des letzten Checks
     * mit seinem Alter.
     */
    fun updateZeile(ok: Boolean?, msSeitCheck: Long): String = when {
        ok == null -> "noch nicht gepr\u00fcft"
        ok -> {
            // A negative age also falls into "gerade eben".
            val s = msSeitCheck / 1000
            when {
                s < 5 -> "ok \u00b7 gerade eben"
                s < 90 -> "ok \u00b7 vor $s s"
                // Seconds switch to minutes at 90 s and to hours at 5400 s. For example, 120 s ->
                // "vor 2 min" and 7200 s -> "vor 2 h". Division truncates, so 5399 s shows "vor 89
                // min".
                s < 5400 -> "ok \u00b7 vor ${s / 60} min"
                else -> "ok \u00b7 vor ${s / 3600} h"
            }
        }
        else -> "FEHLER - Server nicht erreichbar"
    }

    /** Kette aus der Health-Antwort; bei ungueltigem JSON SELBSTBAU. */
    fun healthKette(json: String): Kette = try {
        // An empty or unparseable response, or one with no "kette" field, yields SELBSTBAU.
        Kette.aus(JSONObject(json).optString("kette"))
    } catch (e: Exception) { Kette.SELBSTBAU }

    // ---- Akku-Optimierungs-Hinweis ----
    /** Nur noetig, wenn die Optimierung nicht aus ist und der Hinweis in
     *  diesem Start noch nicht gezeigt wurde. */
    fun akkuHinweisNoetig(optimierungAus: Boolean, schonGezeigtDiesenStart: Boolean): Boolean =
        !optimierungAus && !schonGezeigtDiesenStart

    // ---- Pegelschwelle je nach Wiedergabe ----
    fun schwelle(wiedergabeLaeuft: Boolean): Double =
        if (wiedergabeLaeuft) RMS_SCHWELLE_WIEDERGABE else RMS_SCHWELLE

    /** Barge-in: nur waehrend der Wiedergabe und wenn `msUeberSchwelle`
     *  mindestens BARGE_BESTAETIGUNG_MS erreicht. */
    fun istBargeIn(msUeberSchwelle: Long, wiedergabeLaeuft: Boolean): Boolean =
        wiedergabeLaeuft && msUeberSchwelle >= BARGE_BESTAETIGUNG_MS
}
