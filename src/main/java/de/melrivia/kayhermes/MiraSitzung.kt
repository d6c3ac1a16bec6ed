package de.melrivia.kayhermes

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import de.melrivia.kayhermes.MiraOrbView.Zustand
import de.melrivia.kayhermes.MiraProtokoll.Ereignis

/**
 * Die MIRA-Sprachsitzung hinter dem Orb: Strom ueber [MiraVerbindung] nach [MiraProtokoll],
 * Mikrofon (16 kHz, 100-ms-Frames, Satzende und Barge-in nach Pegel), Wiedergabe der
 * Antwortsaetze, „stopp“ beendet. Der Orb folgt den Zustaenden; Texte gehen an [zeige]
 * (immer auf dem Main-Thread).
 */
class MiraSitzung(
    private val ctx: Context,
    private val orb: MiraOrbView,
    private val zeige: (Feld, String) -> Unit,
) : MiraVerbindung.Zuhoerer {

    enum class Feld { MELDUNG, FRAGE, ANTWORT, KETTE }

    private val main = Handler(Looper.getMainLooper())
    private val laeuft = AtomicBoolean(false)
    @Volatile private var startOk = false
    @Volatile private var fertig = false
    @Volatile private var kette = MiraProtokoll.Kette.SELBSTBAU
    @Volatile private var verbindung: MiraVerbindung? = null
    @Volatile private var spur: AudioTrack? = null
    private val offeneSaetze = AtomicInteger(0)
    private val wiedergabe = Executors.newSingleThreadExecutor()
    private var tts: TtsHelper? = null

    val aktiv: Boolean get() = laeuft.get()

    /** Orb-Tipp: startet die Sitzung, wenn ein MIRA-Schluessel da ist und das Mikro erlaubt ist. */
    fun start() {
        if (!MiraStore.hatKey(ctx)) {
            melde(Feld.MELDUNG, "Kein gültiger MIRA-Schlüssel - unter dem Zahnrad oben eintragen."); return
        }
        if (ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            melde(Feld.MELDUNG, MiraMikro.diagnose(false, 0, emptyList())); return
        }
        if (!laeuft.compareAndSet(false, true)) return
        startOk = false; fertig = false
        MiraDiagnose.zuruecksetzen()
        setze(Zustand.ATMEN)
        melde(Feld.MELDUNG, "Verbinde mit MIRA …")
        verbindung = MiraVerbindung(appKey = MiraStore.appKey(ctx), sessionId = MiraStore.sessionId(ctx),
            userId = MiraStore.userId(ctx), startModus = MiraStore.modus(ctx), sprache = MiraStore.sprache(ctx),
            zuhoerer = this).also { it.start() }
        main.postDelayed(startOkWache, MiraProtokoll.START_OK_TIMEOUT_MS)
    }

    private val startOkWache = Runnable { if (!startOk) ende("MIRA antwortet nicht - tippe nochmal auf den Orb.") }

    /** Orb-Tipp waehrend der Sitzung. */
    fun stopp() = ende("MIRA beendet.")

    private fun ende(meldung: String) {
        if (!laeuft.compareAndSet(true, false)) return
        main.removeCallbacks(startOkWache)
        verbindung?.beenden(startOk); verbindung = null
        wiedergabeStoppen()
        main.post { orb.zustand = Zustand.AUS }
        melde(Feld.MELDUNG, meldung)
    }

    override fun onVerbunden(ms: Long) {
        MiraDiagnose.wsVerbunden = true; MiraDiagnose.startGesendet = true
    }

    override fun onEreignis(e: Ereignis) {
        when (e) {
            is Ereignis.Bereit -> { kette = e.kette; melde(Feld.KETTE, e.kette.name) }
            is Ereignis.StartOk -> {
                startOk = true; MiraDiagnose.startOkErhalten = true
                kette = e.kette; melde(Feld.KETTE, e.kette.name)
                setze(Zustand.ZUHOERT); melde(Feld.MELDUNG, "${e.rufname} hört zu …")
                Thread({ mikroLauf() }, "mira-mikro").start()
            }
            is Ereignis.Teilstext -> melde(Feld.FRAGE, e.text)
            is Ereignis.Text -> {
                melde(Feld.FRAGE, e.text)
                if (MiraProtokoll.istStoppwort(e.text)) ende("Gestoppt.") else { fertig = false; setze(Zustand.DENKT) }
            }
            is Ereignis.MiraText -> melde(Feld.ANTWORT, e.text)
            is Ereignis.Fertig -> {
                if (e.text.isNotBlank()) melde(Feld.ANTWORT, e.text)
                fertig = true
                if (offeneSaetze.get() == 0) setze(Zustand.ZUHOERT)
            }
            is Ereignis.TtsFehlt -> main.post {
                if (MiraStore.sprichtAntworten(ctx)) (tts ?: TtsHelper(ctx).also { tts = it }).speak(e.text)
            }
            is Ereignis.Weckwort, is Ereignis.Ignoriert -> setze(Zustand.ZUHOERT)
            is Ereignis.Abgebrochen -> { wiedergabeStoppen(); setze(Zustand.ZUHOERT) }
            is Ereignis.Hinweis -> melde(Feld.MELDUNG, e.text)
            is Ereignis.Fehler -> ende(MiraProtokoll.fehlerHinweis("${e.code} ${e.text}") ?: e.text)
            is Ereignis.Bye -> ende("MIRA beendet.")
            else -> {}
        }
    }

    /** Antwort-Audio: WAV, bei Gemini Live rohes PCM mit 24 kHz. */
    override fun onAudio(bytes: ByteArray) {
        val (pcm, rate) = if (kette == MiraProtokoll.Kette.GEMINI_LIVE) bytes to MiraProtokoll.RATE_STIMME_GEMINI
            else MiraProtokoll.wavInfo(bytes)?.let { bytes.copyOfRange(it.datenAb, bytes.size) to it.sampleRate } ?: return
        offeneSaetze.incrementAndGet()
        main.post {
            if (laeuft.get()) orb.zustand = Zustand.SPRICHT
            wiedergabe.execute { spiele(pcm, rate) }
        }
    }

    override fun onGetrennt(grund: String, httpCode: Int) {
        MiraDiagnose.wsVerbunden = false
        ende(if (grund == "getrennt") "MIRA beendet."
             else MiraProtokoll.fehlerHinweis("$grund $httpCode") ?: "Verbindung zu MIRA verloren ($grund).")
    }

    private fun spiele(pcm: ByteArray, rate: Int) {
        try {
            if (!laeuft.get()) return
            val min = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
            @Suppress("DEPRECATION")
            val t = AudioTrack(AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, maxOf(min, MiraProtokoll.FRAME_BYTES), AudioTrack.MODE_STREAM)
            spur = t
            t.play()
            var o = 0
            while (o < pcm.size && spur === t) {
                val n = t.write(pcm, o, pcm.size - o)
                if (n <= 0) break
                o += n
            }
            if (spur === t) { spur = null; t.stop() }
            t.release()
        } catch (_: Exception) {
        } finally {
            if (offeneSaetze.decrementAndGet() == 0 && fertig) setze(Zustand.ZUHOERT)
        }
    }

    private fun wiedergabeStoppen() {
        spur?.let { spur = null; try { it.pause(); it.flush() } catch (_: Exception) {} }
        main.post { tts?.cancel() }
    }

    /** Liest 100-ms-Frames und streamt sie; Stille nach Sprache = Satzende, laute Stimme waehrend der Wiedergabe = Barge-in. */
    @SuppressLint("MissingPermission")
    private fun mikroLauf() {
        val rate = MiraProtokoll.RATE_MIKRO
        val min = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val versuche = ArrayList<MiraMikro.Versuch>()
        var rec: AudioRecord? = null
        var runde = 0
        while (rec == null && min > 0 && laeuft.get()) {
            for (q in MiraProtokoll.mikroQuellen(kette == MiraProtokoll.Kette.GEMINI_LIVE)) {
                val ar = try {
                    AudioRecord(q, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(min, MiraProtokoll.FRAME_BYTES * 2))
                } catch (e: Exception) { versuche += MiraMikro.Versuch("Quelle $q", 0, e.javaClass.simpleName); null } ?: continue
                if (ar.state == MiraMikro.ZUSTAND_OK) { rec = ar; break }
                versuche += MiraMikro.Versuch("Quelle $q", ar.state); ar.release()
            }
            if (rec == null && !MiraMikro.nochEinVersuch(runde++)) break
            if (rec == null) Thread.sleep(MiraMikro.PAUSE_MS)
        }
        val ar = rec ?: return ende(MiraMikro.diagnose(true, min, versuche))
        MiraDiagnose.audioRecordInit = true
        try { ar.startRecording() } catch (e: Exception) {
            ar.release(); return ende(MiraMikro.menschFuerException(e.javaClass.name) ?: "Mikrofon: ${e.message}")
        }
        MiraDiagnose.mikroLaeuft = true
        val frame = ByteArray(MiraProtokoll.FRAME_BYTES)
        var sprache = false; var stilleMs = 0L; var lautMs = 0L
        try {
            while (laeuft.get()) {
                var n = 0
                while (n < frame.size && laeuft.get()) {
                    val r = ar.read(frame, n, frame.size - n)
                    if (r < 0) return ende("Mikrofon liefert nichts (Code $r).")
                    n += r
                }
                if (n < frame.size) break
                val spielt = offeneSaetze.get() > 0
                val pegel = MiraProtokoll.rms(frame)
                val laut = pegel > MiraProtokoll.schwelle(spielt)
                lautMs = if (spielt && laut) lautMs + 100 else 0
                if (MiraProtokoll.istBargeIn(lautMs, spielt)) {
                    verbindung?.sende(MiraProtokoll.bargeIn()); wiedergabeStoppen(); lautMs = 0
                    setze(Zustand.ZUHOERT)
                }
                if (verbindung?.sendeAudio(frame.copyOf()) == true) MiraDiagnose.pcmGesendet++
                main.post { orb.pegel = (pegel * 4).toFloat() }
                if (laut) { sprache = true; stilleMs = 0 }
                else if (sprache) {
                    stilleMs += 100
                    if (stilleMs >= MiraProtokoll.STILLE_MS) {
                        sprache = false; stilleMs = 0
                        verbindung?.sende(MiraProtokoll.utteranceEnd()); setze(Zustand.DENKT)
                    }
                }
            }
        } finally {
            MiraDiagnose.mikroLaeuft = false
            try { ar.stop() } catch (_: Exception) {}
            ar.release()
        }
    }

    private fun setze(z: Zustand) = main.post { if (laeuft.get()) orb.zustand = z }
    private fun melde(f: Feld, text: String) = main.post { zeige(f, text) }
}
