package de.melrivia.kayhermes

/**
 * Stimmregistrierung — REINE Helfer OHNE Android (testbar): Entscheidungs-
 * Mapping, Audio-Gate, WAV-Bau, Geräte-ID, Schwellwerte.
 */
object StimmWerkzeug {

    const val SAMPLE_RATE = 16000
    const val NACHLAUF_MS = 1500L
    const val QUELLE_STIMME = "stimme"
    const val QUELLE_TEXT = "text"
    const val SCHWELLE_STRENG = 0.85
    const val SCHWELLE_NORMAL = 0.75
    const val SCHWELLE_LOCKER = 0.62

    /**
     * Ergebnis der Stimmprüfung: "offen" ohne brauchbares Audio, ohne Entscheidung
     * oder bei ungültigem Score (NaN bzw. außerhalb 0..1), sonst "ok" / "ablehnen".
     */
    fun entscheidung(score: Double?, kay: Boolean?, audioBrauchbar: Boolean): String {
        if (!audioBrauchbar) return "offen"
        if (kay == null) return "offen"
        // A null score is accepted; only a present score outside 0..1 or NaN blocks the decision.
        if (score != null && (score.isNaN() || score < 0.0 || score > 1.0)) return "offen"
        return if (kay) "ok" else "ablehnen"
    }

    // Audio-Gate: 16-Bit-PCM (mono, SAMPLE_RATE) muss lang und laut genug sein.
    fun audioBrauchbar(pcm: ByteArray, minSekunden: Double = 0.7, minPegel: Double = 0.01): Boolean {
        // Sample count is bytes / 2 (16-bit), so at 16000 Hz the default 0.7 s needs 11200
        // samples, i.e. 22400 bytes; a trailing odd byte is ignored.
        if (pcm.size / 2 < (minSekunden * SAMPLE_RATE).toInt()) return false
        return pegel(pcm) >= minPegel
    }

    /** RMS-Pegel (0..1) von 16-Bit-Little-Endian-PCM. */
    fun pegel(pcm: ByteArray): Double {
        if (pcm.size < 2) return 0.0
        var i = 0
        var anzahl = 0
        var summe = 0.0
        while (i + 1 < pcm.size) {
            // Little-endian: high byte is sign-extended by shl, low byte masked to 0..255;
            // toShort() restores the signed range, so -32768 maps to -1.0 and 32767 to just under
            // 1.0.
            val wert = ((pcm[i + 1].toInt() shl 8) or (pcm[i].toInt() and 0xff)).toShort() / 32768.0
            summe += wert * wert
            anzahl++
            i += 2
        }
        // Defensive; with size >= 2 the loop runs at least once.
        if (anzahl == 0) return 0.0
        return Math.sqrt(summe / anzahl)
    }

    /** Packt 16-Bit-Mono-PCM in einen WAV-Container (44-Byte-Header). */
    fun wav(pcm: ByteArray, rate: Int = SAMPLE_RATE): ByteArray {
        val out = ByteArray(pcm.size + 44)
        fun text(off: Int, s: String) {
            for (i in s.indices) out[off + i] = s[i].code.toByte()
        }
        fun u32(off: Int, v: Int) {
            out[off] = (v and 0xff).toByte()
            out[off + 1] = ((v shr 8) and 0xff).toByte()
            out[off + 2] = ((v shr 16) and 0xff).toByte()
            out[off + 3] = ((v shr 24) and 0xff).toByte()
        }
        fun u16(off: Int, v: Int) {
            out[off] = (v and 0xff).toByte()
            out[off + 1] = ((v shr 8) and 0xff).toByte()
        }
        text(0, "RIFF")
        // RIFF size counts everything after this field: 36 header bytes plus data, e.g. 32000 PCM
        // bytes give 32036.
        u32(4, pcm.size + 36)
        text(8, "WAVEfmt ")
        u32(16, 16)
        // Format 1 is uncompressed PCM; the next field is the channel count 1.
        u16(20, 1)
        u16(22, 1)
        u32(24, rate)
        // Byte rate = rate * channels(1) * 2 bytes, e.g. 16000 Hz gives 32000.
        u32(28, rate * 2)
        // Block align: 1 channel * 2 bytes per sample.
        u16(32, 2)
        u16(34, 16)
        text(36, "data")
        u32(40, pcm.size)
        System.arraycopy(pcm, 0, out, 44, pcm.size)
        return out
    }

    /**
     * Welches WAV geht mit einem Befehl mit? Nur bei `quelle` = "stimme" eines:
     * solange der Ring lebt, das (lazy gelieferte) Ring-WAV, sonst bzw. als
     * Fallback das Pipe-WAV.
     */
    fun wavFuerBefehl(quelle: String, ringLebt: Boolean, ringWav: () -> ByteArray?, pipeWav: ByteArray?): ByteArray? = when {
        quelle != QUELLE_STIMME -> null
        // ringWav is only invoked when the ring is alive, so a dead ring never produces its WAV.
        ringLebt -> ringWav() ?: pipeWav              // echter Ringpuffer; Pipe-Fallback bleibt erhalten
        else -> pipeWav
    }

    /// Liegt `jetztMs` innerhalb der Nachlauf-Zeit nach dem Wiedergabe-Ende?
    fun imNachlauf(jetztMs: Long, wiedergabeEndeMs: Long, nachlaufMs: Long = NACHLAUF_MS): Boolean =
        wiedergabeEndeMs > 0 && jetztMs >= wiedergabeEndeMs && jetztMs - wiedergabeEndeMs < nachlaufMs

    // Text-Quelle ist immer zulässig, Stimme nur mit Audio.
    fun audioZulaessig(quelle: String, hatAudio: Boolean): Boolean = quelle == QUELLE_TEXT || hatAudio

    // --- Phantom-Guard: Stoppwörter und Intent-Wörter lassen einen Text immer durch.
    private val STOPP_WOERTER = listOf("stopp", "stop", "halt", "schweig")
    private val INTENT_WOERTER = listOf(
        "wetter", "uhr", "zeit", "timer", "wecker", "mail", "mails", "suche", "musik",
        "anruf", "termin", "termine", "kalender", "merke", "notiz",
        "licht", "senden", "an", "aus", "hallo gemma", "hey gemma", "gemma",
    )
    // Each intent word as a whole word, compiled once rather than on every check.
    private val INTENT_MUSTER = INTENT_WOERTER.map { Regex("\\b$it\\b") }
    // Einleitende Floskeln, die allein nie ein Befehl sind.
    private val FUELLWOERTER = setOf("aeh", "äh", "ähm", "aehm", "mhm", "hm", "hmm", "ja", "nein", "ok", "okay", "so", "na", "tja", "oh", "ah", "achso")

    /**
     * TRUE, wenn der Text ein Stopp- oder Intent-Wort enthält oder mindestens
     * zwei Wörter (≥2 Zeichen, keine Füllwörter) hat.
     */
    fun textQualitaetOk(text: String): Boolean {
        val t = text.trim().lowercase()
        if (t.isEmpty()) return false
        // contains() makes "an" impossible here but "stop" also matches inside longer words such
        // as "stoppuhr"; any hit lets the text through.
        if (STOPP_WOERTER.any { t == it || t.contains(it) }) return true
        // Whole words only, so short entries like "an" or "aus" don't pass words that merely
        // contain those letters ("danke").
        if (INTENT_MUSTER.any { it.containsMatchIn(t) }) return true
        // Splitting on non-letters keeps umlauts; "äh ja" yields only filler words and fails,
        // "licht küche" would already pass via the intent check.
        val woerter = t.split(Regex("[^a-zäöüß0-9]+")).filter { it.length >= 2 && it !in FUELLWOERTER }
        return woerter.size >= 2
    }

    /**
     * Stoppwort und Text-Quelle sind immer zulässig,
     * sonst nur ohne laufende Wiedergabe.
     */
    fun befehlZulaessig(quelle: String, wiedergabeAktiv: Boolean, istStoppWort: Boolean = false): Boolean =
        istStoppWort || quelle == QUELLE_TEXT || !wiedergabeAktiv

    /** Neue Geräte-ID: "g-" plus 22 alphanumerische Zeichen. */
    fun geraetIdNeu(): String {
        val zeichen = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
        var id = "g-"
        // Math.random is not a cryptographic source; 62^22 combinations.
        repeat(22) { id += zeichen[(Math.random() * zeichen.length).toInt()] }
        return id
    }

    /** Nur A-Z, a-z, 0-9, _ und -, höchstens 64 Zeichen; leer wird "default". */
    fun geraetIdBereinigen(roh: String): String =
        Regex("[^A-Za-z0-9_\\-]").replace(roh, "").take(64).ifEmpty { "default" }

    /** Schwellwert je Empfindlichkeit: 0 streng, 2 locker, sonst normal. */
    fun schwellwert(stufe: Int): Double = when (stufe) {
        0 -> SCHWELLE_STRENG
        2 -> SCHWELLE_LOCKER
        else -> SCHWELLE_NORMAL
    }
}
