/*
 * Checks the pure rules in MiraProtokoll that the voice session relies on: turning server JSON
 * into typed events, building outgoing messages, reading WAV headers, loudness thresholds,
 * barge-in timing, stop and wake words, microphone source order and error hints. The Robolectric
 * runner supplies Android's org.json classes.
 */
package de.melrivia.kayhermes

import de.melrivia.kayhermes.MiraProtokoll.Ereignis
import de.melrivia.kayhermes.MiraProtokoll.Kette
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The MiraProtokoll rules the voice session rests on. */
@RunWith(RobolectricTestRunner::class)
class MiraProtokollTest {

    @Test
    fun parseTurnsServerEventsIntoTypedEventsAndNeverThrows() {
        // Fields missing from the JSON take defaults, here "Mira" and an empty string, and
        // "gemini-live" selects Kette.GEMINI_LIVE.
        assertEquals(Ereignis.StartOk("t", "en", "dialog", "Mira", "", Kette.GEMINI_LIVE),
            MiraProtokoll.parse("""{"event":"start_ok","tenant":"t","sprache":"en","modus":"dialog","kette":"gemini-live"}"""))
        // A kette value other than "gemini-live", here "Gemini", yields SELBSTBAU.
        assertEquals(Kette.SELBSTBAU, (MiraProtokoll.parse("""{"event":"ready","kette":"Gemini"}""") as Ereignis.Bereit).kette)
        // The format is missing, so it defaults to "wav", and "bytes" becomes the last field
        // (900).
        assertEquals(Ereignis.Satz(2, "Hallo", "wav", 900), MiraProtokoll.parse("""{"event":"satz","i":2,"text":"Hallo","bytes":900}"""))
        // The url is empty, so the page comes from "text".
        assertEquals(Ereignis.Webseite("a.example"), MiraProtokoll.parse("""{"event":"webseite_oeffnen","url":"","text":"a.example"}"""))
        // A fehler event without a code gets the code "intern".
        assertEquals(Ereignis.Fehler("intern", "x"), MiraProtokoll.parse("""{"event":"fehler","text":"x"}"""))
        // Input that is not JSON does not throw; the raw text comes back inside Unbekannt.
        assertEquals(Ereignis.Unbekannt("kein json"), MiraProtokoll.parse("kein json"))
        assertTrue(MiraProtokoll.parse("""{"text":"ohne event"}""") is Ereignis.Unbekannt)
        val start = JSONObject(MiraProtokoll.start("mira_sk_1", "s", "u", "dialog", "de"))
        // The positional arguments of start map in order to app_key, session_id, user_id, modus
        // and lang.
        assertEquals(listOf("start", "mira_sk_1", "s", "u", "dialog", "de"),
            listOf("event", "app_key", "session_id", "user_id", "modus", "lang").map { start.getString(it) })
        val erg = JSONObject(MiraProtokoll.geraetErgebnis(true, "an", befehl = " "))
        // A blank befehl and a missing id leave both keys out of the result message.
        assertFalse(erg.has("befehl") || erg.has("id"))
    }

    @Test
    fun wavInfoFindsRateAndDataBehindOtherChunks() {
        // Round trip: a plain 44-byte header gives the stored rate, with the audio starting at
        // byte 44.
        assertEquals(MiraProtokoll.WavInfo(24000, 44), MiraProtokoll.wavInfo(MiraProtokoll.wavKopf(24000)))
        val kopf = MiraProtokoll.wavKopf()
        // ein "LIST"-Chunk ungerader Groesse (3 + 1 Fuellbyte) vor "data"
        val mitListe = kopf.copyOfRange(0, 36) + "LIST".toByteArray() + byteArrayOf(3, 0, 0, 0, 1, 2, 3, 0) + kopf.copyOfRange(36, 44)
        assertEquals(MiraProtokoll.WavInfo(16000, 56), MiraProtokoll.wavInfo(mitListe))
        val dataVorFmt = kopf.copyOfRange(0, 12) + kopf.copyOfRange(36, 44) + kopf.copyOfRange(12, 36)
        // A data chunk before fmt gives null, so the rate has to be known before the audio begins.
        assertNull(MiraProtokoll.wavInfo(dataVorFmt))
        // At 43 bytes the data chunk header is one byte short, which gives null.
        assertNull(MiraProtokoll.wavInfo(kopf.copyOf(43)))
    }

    @Test
    fun levelBargeInStopAndWakeWordRules() {
        // Little-endian samples: low byte 0 and high byte 0x80 give -32768, full scale, so the RMS
        // is exactly 1.0.
        val voll = ByteArray(3200) { if (it % 2 == 0) 0 else 0x80.toByte() }   // -32768 je Sample
        assertEquals(1.0, MiraProtokoll.rms(voll), 1e-9)
        // A single byte is not a whole 16-bit sample, so the RMS is 0.
        assertEquals(0.0, MiraProtokoll.rms(ByteArray(1)), 0.0)
        val leise = ByteArray(3200) { if (it % 2 == 0) 0 else 8 }              // 2048 ≈ 0,0625
        // A sample of 2048 gives an RMS of 2048/32768 = 0.0625. That is above schwelle(false) but
        // not above schwelle(true), which puts the two thresholds on either side of 0.0625.
        assertTrue(MiraProtokoll.rms(leise) > MiraProtokoll.schwelle(false))
        assertFalse(MiraProtokoll.rms(leise) > MiraProtokoll.schwelle(true))
        // Barge-in needs more than 200 ms (250 passes, 200 fails) together with a true flag; even
        // 5000 ms fails when the flag is false.
        assertTrue(MiraProtokoll.istBargeIn(250, true))
        assertFalse(MiraProtokoll.istBargeIn(200, true) || MiraProtokoll.istBargeIn(5000, false))
        assertTrue(MiraProtokoll.istStoppwort(" Stopp! ") && MiraProtokoll.istStoppwort("Mira, hör auf".replace(",", "")))
        // A stop word must make up the whole utterance: a trailing "bitte" or a longer word such
        // as "stoppuhr" does not count.
        assertFalse(MiraProtokoll.istStoppwort("stopp, bitte") || MiraProtokoll.istStoppwort("stoppuhr"))
        // The wake word matches near spellings ("Meera", "miraa?") after a leading greeting, and
        // the second argument adds a custom word. The same word at the end of a sentence does not
        // count.
        assertTrue(MiraProtokoll.hatWeckwort("Hey Meera, Licht an", "") && MiraProtokoll.hatWeckwort("miraa?", ""))
        assertTrue(MiraProtokoll.hatWeckwort("Jana bitte", "Jana") && !MiraProtokoll.hatWeckwort("Licht an, Mira", ""))
        assertTrue(MiraProtokoll.hatWeckwort("Okay Mira, Licht an", "") && MiraProtokoll.hatWeckwort("Hallo, Mira", ""))
        // Expected order of the three microphone sources when the argument is true.
        assertEquals(listOf(7, 6, 1), MiraProtokoll.mikroQuellen(true))
        assertTrue(MiraProtokoll.fehlerHinweis("Mikrofon timeout")!!.startsWith("Ich brauche dein Mikrofon"))
        assertTrue(MiraProtokoll.fehlerHinweis("unbefugt")!!.startsWith("Dein persoenlicher Schluessel"))
        // Only known failures get a hint; "getrennt" gives null.
        assertNull(MiraProtokoll.fehlerHinweis("getrennt"))
    }
}
