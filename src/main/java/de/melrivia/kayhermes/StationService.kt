package de.melrivia.kayhermes

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.media.AudioFormat
import android.media.MediaPlayer
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import java.util.Calendar
import kotlin.concurrent.thread
import org.json.JSONObject
import org.vosk.Model
import org.vosk.Recognizer

/**
 * Die immer laufende Sprach-Station ("Gemma"). Der Companion hält die app-weiten Protokolle und
 * Zustände, die auch ohne laufenden Dienst gelesen und geschrieben werden.
 */
class StationService : Service() {

    val main = Handler(Looper.getMainLooper())

    /** Zählt jede neue Ausgabe und jede Unterbrechung; alte Ende-Rückrufe tun dann nichts. */
    @Volatile var outputEpoch = 0L
    /** Folgefenster nach einer Antwort (GespraechModus.fenster des Server-Wegs). */
    var folgeFensterMs = GespraechModus.FENSTER_KURZ
    /** Ein Satz-Clip spielt gerade (Haupt-Thread). */
    var satzAktiv = false
    /** Audio-URLs der noch nicht gespielten Sätze. */
    val satzQueue = ArrayDeque<String>()
    /** Ein Queue-Ergebnis wird abgefragt; ein neuer Befehl oder "Stopp" bricht das ab. */
    @Volatile var wartetAufErgebnis = false

    private lateinit var mikro: MikroQuelle
    private lateinit var tts: TtsHelper
    private lateinit var ack: AckPlayer
    private lateinit var gate: AudioGate
    private lateinit var player: AudioPlayer
    private var erkenner: SpeechRecognizer? = null
    private var lesePipe: ParcelFileDescriptor? = null
    private var sttModus = Store.DEFAULT_STT
    @Volatile private var voskLaeuft = false
    @Volatile private var voskHaelt = false
    private var voskThread: Thread? = null
    private var live: LiveGespraech? = null

    private var gestartet = false
    private var sitzungLaeuft = false
    private var befehlFenster = false
    private var folgeBis = 0L
    private var lauschPause = false
    private var googleFehler = 0
    private var wiedergabeEnde = 0L
    private var gesprochen = ""

    private var satzGeneration = 0
    private var satzZahl = 0
    private var streamFertig = false
    private var ackLaeuft = false
    private var antwortFertig: (() -> Unit)? = null
    private val nachTts = ArrayList<() -> Unit>()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        running = true
        EchoKanal.einschalten(this)
        mikro = MikroQuelle()
        tts = TtsHelper(this) { main.post { nachTts.toList().also { nachTts.clear() }.forEach { it() } } }
        ack = AckPlayer(this).also { it.prepare() }
        gate = AudioGate(SatzLogSchreiber)
        player = AudioPlayer(StatusWeiterleitung(this))
        sttModus = Store.sttMigrationErzwingen(this)
        TimerSignal.lade(this)
        WeckerStore.lade(this)
        timerEinrichten()
        // Schlaf-Timer: Radio stoppt er selbst, Spotify und andere Musik hält die Station an.
        SchlafTimer.beiAblauf = { Music.pause(this) }
        takt.run()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        running = true
        vordergrund()
        if (!gestartet) { gestartet = true; lauschenStarten() }
        when (intent?.action) {
            ACTION_ANNOUNCE -> durchsage(intent.getStringExtra("text").orEmpty(),
                intent.getStringExtra("audio").orEmpty(), intent.getBooleanExtra("gong", false))
            ACTION_TIMER_TICK -> {
                timerEinrichten()
                TimerStore.tick()
                TimerStore.active().filter { !it.expired }.minOfOrNull { it.endAt }?.let { TimerWach.plan(this, it) }
            }
            ACTION_ZUHOEREN -> { if (playing) unterbrechen(); befehlOeffnen() }
            ACTION_BEFEHL -> erkannt(intent.getStringExtra("text").orEmpty(), StimmWerkzeug.QUELLE_TEXT)
        }
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        SchlafTimer.beiAblauf = null
        main.removeCallbacksAndMessages(null)
        wartetAufErgebnis = false
        voskLaeuft = false
        live?.beenden()
        try { erkenner?.destroy() } catch (_: Exception) {}
        erkenner = null
        try { lesePipe?.close() } catch (_: Exception) {}
        mikro.freigeben()
        tts.shutdown()
        try { gate.stoppen("ende") } catch (_: Exception) {}
        player.release()
        ack.release()
        EchoKanal.ausschalten(this)
        setPlaying(false)
        super.onDestroy()
    }

    // ---- Takt: Timer, Wecker, Akku-Lauschen ---------------------------------------------------

    private val takt = object : Runnable {
        override fun run() {
            TimerStore.tick()
            WeckerStore.tick()?.let { klingeln(it) }
            akkuPruefen()
            if (folgeBis in 1..System.currentTimeMillis()) { folgeBis = 0; zeigeZustand() }
            main.postDelayed(this, 1000)
        }
    }

    private fun timerEinrichten() {
        TimerStore.onExpire = { t -> main.post {
            TimerAlarm.start(this, TimerSignal.aktive().datei)
            status("${t.name} ist abgelaufen.")
        } }
        TimerStore.onConfirm = TimerStopper
    }

    private fun klingeln(w: WeckerStore.Wecker) {
        WeckerStore.speichere(this)
        status("Wecker ${WeckerStore.zeitText(w.zeitMs)}")
        val sender = w.sender?.let { Radio.suche(it) }
        if (sender != null) Radio.spiele(this, sender) else TimerAlarm.start(this, TimerSignal.aktive().datei)
    }

    private fun akkuPruefen() {
        val akku = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val laedt = akku == null || akku.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
        val lage = AkkuLauschen.Lage(
            regelAn = Store.getBool(this, Store.WECKWORT_DUNKEL, true),
            dunkel = AmbientTheme.nachtDimmung(Calendar.getInstance().get(Calendar.HOUR_OF_DAY)),
            laedt = laedt, gespraech = live != null, wiedergabe = playing,
            befehlFenster = befehlFenster || imFolgefenster(), googleAktiv = befehlFenster && sitzungLaeuft,
            pausiert = lauschPause,
        )
        when (AkkuLauschen.entscheidung(lage)) {
            AkkuLauschen.Aktion.PAUSE -> {
                lauschPause = true
                sitzungAbbrechen(); mikro.stoppe()
                status("Lauschen pausiert (Akku)")
            }
            AkkuLauschen.Aktion.WEITER -> { lauschPause = false; mikro.weiter(); lauschenStarten() }
            AkkuLauschen.Aktion.NICHTS -> {}
        }
    }

    // ---- Erkennung ----------------------------------------------------------------------------

    private fun lauschenStarten() {
        if (sttModus == "vosk" && !voskLaeuft) voskStarten(1)
        hoeren()
    }

    /** Eine Google-Sitzung: im Weckwort-Modus fortlaufend, sonst für den Befehl. */
    private fun hoeren() {
        if (!running || sitzungLaeuft || live != null || (lauschPause && !befehlFenster)) return
        if (voskLaeuft && !befehlFenster) { zeigeZustand(); return }
        val sr = erkenner ?: try {
            SpeechRecognizer.createSpeechRecognizer(this).also { it.setRecognitionListener(hoerer); erkenner = it }
        } catch (e: Exception) { erkLogZeile("stt: Google nicht verfügbar (${e.javaClass.simpleName})"); return }
        val i = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "de-DE")
            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        if (Build.VERSION.SDK_INT >= 33) {
            // Das Mikro bleibt bei MikroQuelle (Ring für Stimm-Check und Live-Vorlauf); Google liest über die Pipe.
            val pipe = ParcelFileDescriptor.createPipe()
            if (mikro.pipeStarten(ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]))) {
                lesePipe = pipe[0]
                i.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, pipe[0])
                    .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1)
                    .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
                    .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, StimmWerkzeug.SAMPLE_RATE)
            } else pipe.forEach { it.close() }
        }
        sitzungLaeuft = true
        sr.startListening(i)
        zeigeZustand()
    }

    private fun sitzungAbbrechen() {
        try { erkenner?.cancel() } catch (_: Exception) {}
        sitzungEnde()
    }

    private fun sitzungEnde() {
        sitzungLaeuft = false
        mikro.pipeStoppen()
        try { lesePipe?.close() } catch (_: Exception) {}
        lesePipe = null
    }

    private val hoerer = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onEvent(eventType: Int, params: Bundle?) {}
        override fun onPartialResults(partialResults: Bundle?) { teilText(erster(partialResults)) }
        override fun onResults(results: Bundle?) { sitzungEnde(); googleErgebnis(erster(results), null) }
        override fun onError(error: Int) { sitzungEnde(); googleErgebnis("", error) }
    }

    private fun erster(b: Bundle?): String =
        b?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()

    private fun googleErgebnis(text: String, fehler: Int?) {
        val timeout = fehler == SpeechRecognizer.ERROR_SPEECH_TIMEOUT
        val leer = text.isBlank() || !StimmWerkzeug.textQualitaetOk(text)
        if (!befehlFenster) {
            if (!leer) erkannt(text, StimmWerkzeug.QUELLE_STIMME)
        } else {
            val hartFehler = fehler != null && fehler != SpeechRecognizer.ERROR_NO_MATCH && !timeout
            if (leer) googleFehler++ else googleFehler = 0
            when (SttHandoff.nachGoogle(googleFehler, !leer, hartFehler, timeout)) {
                SttHandoff.Schritt.BEFEHL_VERARBEITEN -> erkannt(text, StimmWerkzeug.QUELLE_STIMME)
                SttHandoff.Schritt.VOSK_UEBERNAHME_DAUERHAFT -> {
                    googleFehler = 0; befehlFenster = false
                    if (ModelManager.hasModel(this)) { Store.set(this, Store.STT_MODE, "vosk"); sttModus = "vosk"; voskStarten(1) }
                    status("Nicht verstanden.")
                }
                else -> rueckfrage(SttHandoff.rueckfrageText(when {
                    timeout -> "Timeout"; hartFehler -> "Fehler $fehler"; else -> "leer verworfen" }))
            }
        }
        main.post { hoeren() }
    }

    /** Teilergebnis während unserer Ausgabe: "Stopp" oder Barge-in. */
    private fun teilText(text: String) {
        if (!playing || text.isBlank()) return
        when (BargeIn.entscheide(text, true, gesprochen, Store.getBool(this, Store.BARGE_IN, true))) {
            BargeIn.Aktion.STOPP -> stoppen()
            BargeIn.Aktion.BARGE_IN -> unterbrechen()
            else -> {}
        }
    }

    /** Vosk (offline): Weckwort und Befehl aus dem Mikro-Strom; lädt nur mit Modell und nativer Bibliothek. */
    private fun voskStarten(versuch: Int) {
        if (!SttHandoff.voskStartRetry(versuch) || !(ModelManager.hasModel(this) || ModelManager.migrateLegacy(this)) || !mikro.start()) {
            erkLogZeile("stt: Vosk nicht verfügbar, Google übernimmt")
            sttModus = Store.DEFAULT_STT; hoeren(); return
        }
        voskLaeuft = true
        val pfad = ModelManager.modelPath(this)
        val strom = mikro.leseStrom()
        voskThread = thread(name = "vosk") {
            try {
                Model(pfad).use { model -> Recognizer(model, 16000f).use { rec ->
                    val buf = ByteArray(LiveLogik.FRAME_BYTES)
                    while (voskLaeuft) {
                        val n = strom.read(buf, 0, buf.size)
                        if (n < 0) { Thread.sleep(100); continue }
                        if (rec.acceptWaveForm(buf, n)) {
                            val t = JSONObject(rec.result).optString("text")
                            if (t.isNotBlank() && !voskHaelt) main.post { voskErgebnis(t) }
                        } else {
                            val p = JSONObject(rec.partialResult).optString("partial")
                            if (p.isNotBlank()) main.post { teilText(p) }
                        }
                    }
                } }
            } catch (e: Throwable) {
                erkLogZeile("stt: Vosk-Start $versuch fehlgeschlagen (${e.javaClass.simpleName})")
                main.post { voskLaeuft = false; voskStarten(versuch + 1) }
            }
        }
    }

    private fun voskErgebnis(text: String) {
        if (befehlFenster || imFolgefenster() || playing) { erkannt(text, StimmWerkzeug.QUELLE_STIMME); return }
        val rest = Store.wakePrefixRemainder(text, empfindlichkeit()) ?: return
        if (rest.isNotBlank() && Store.isSensibleCommand(rest)) { erkannt(text, StimmWerkzeug.QUELLE_STIMME); return }
        // Weckwort ohne klaren Befehl: Google nimmt den Befehl genauer auf.
        for (schritt in SttHandoff.handoffPlan(SpeechRecognizer.isRecognitionAvailable(this))) when (schritt) {
            SttHandoff.Schritt.VOSK_FREIGEBEN -> voskHaelt = true
            else -> {}
        }
        befehlOeffnen()
    }

    /** Ausgabe ist zu Ende: Erkennung wieder im Weckwort-Modus, der Nachlauf beginnt. */
    fun resumeVoskAfterEcho() {
        voskHaelt = false
        wiedergabeEnde = System.currentTimeMillis()
        zeigeZustand()
    }

    fun startFollowup(ms: Long) {
        folgeBis = System.currentTimeMillis() + ms
        status("Du kannst direkt weiterfragen.")
        zeigeZustand()
        hoeren()
    }

    private fun imFolgefenster() = System.currentTimeMillis() < folgeBis

    private fun empfindlichkeit() = Store.get(this, Store.SENSITIVITY, "1").toIntOrNull() ?: 1

    /** Mikro-Knopf oder Weckwort allein: der nächste Satz ist ein Befehl. */
    private fun befehlOeffnen() {
        befehlFenster = true
        status("Ich höre …")
        if (sitzungLaeuft) sitzungAbbrechen()
        hoeren()
    }

    // ---- Text-Regeln und Befehl ---------------------------------------------------------------

    /** Ein erkannter (oder als Text übergebener) Satz: Stopp, Barge-in, Weckwort, dann der Befehl. */
    private fun erkannt(roh: String, quelle: String) {
        val text = roh.trim()
        if (text.isEmpty()) return
        val ohneWeckwort = quelle == StimmWerkzeug.QUELLE_TEXT || befehlFenster || imFolgefenster()
        if (!playing && quelle == StimmWerkzeug.QUELLE_STIMME && !befehlFenster &&
            StimmWerkzeug.imNachlauf(System.currentTimeMillis(), wiedergabeEnde) && BargeIn.istEchoVon(text, gesprochen)) return
        val laeuft = playing || TimerAlarm.an || WeckerStore.klingelt != null
        when (BargeIn.entscheide(text, laeuft, gesprochen, Store.getBool(this, Store.BARGE_IN, true))) {
            // Stopp nur, solange etwas läuft (auch das Radio); sonst ist "Licht aus" ein Befehl.
            BargeIn.Aktion.STOPP -> if (laeuft || Radio.an) { stoppen(); return }
            BargeIn.Aktion.VERWERFEN_ECHO, BargeIn.Aktion.IGNORIEREN -> if (quelle != StimmWerkzeug.QUELLE_TEXT) return
            BargeIn.Aktion.BARGE_IN -> if (playing) unterbrechen()
        }
        val cmd = if (ohneWeckwort) Store.withoutWake(text)
                  else Store.wakePrefixRemainder(text, empfindlichkeit()) ?: return
        if (cmd.isBlank()) { befehlOeffnen(); return }
        if (!StimmWerkzeug.textQualitaetOk(cmd)) { rueckfrage(SttHandoff.rueckfrageText("leer verworfen")); return }
        if (quelle == StimmWerkzeug.QUELLE_STIMME && LiveGespraech.versuchen(this)) liveStarten(cmd) else befehl(cmd, quelle)
    }

    /** Live-Gespräch über gemma-live; endet es, bevor der Server bereit war, übernimmt die klassische Schleife. */
    private fun liveStarten(cmd: String) {
        if (sitzungLaeuft) sitzungAbbrechen()
        befehlFenster = false; folgeBis = 0
        mikro.start()
        var frage = cmd
        lateinit var g: LiveGespraech
        g = LiveGespraech(this, mikro, object : LiveGespraech.Zuhoerer {
            override fun onNachricht(n: LiveLogik.Nachricht) {
                when (n) {
                    is LiveLogik.Nachricht.Geraet -> LocalCommands.enqueue(this@StationService, n.befehl, g.geraetAntwort(n.id))
                    is LiveLogik.Nachricht.Du -> main.post { frage = n.text; anzeigen { it.frage(n.text) } }
                    is LiveLogik.Nachricht.Gemma -> main.post { zeigeAntwort(frage, n.text) }
                    else -> {}
                }
            }
            override fun onEnde(grund: String, fallback: Boolean) {
                main.post { live = null; if (fallback) befehl(cmd, StimmWerkzeug.QUELLE_STIMME) else hoeren() }
            }
        })
        live = g
        status("Live-Gespräch")
        zeigeZustand()
        g.start(LiveLogik.einstieg(cmd, ausTeilErgebnis = false))
    }

    private fun befehl(cmd: String, quelle: String) {
        if (!StimmWerkzeug.befehlZulaessig(quelle, playing)) return
        befehlFenster = false; folgeBis = 0; googleFehler = 0
        wartetAufErgebnis = false
        zeigeZustand()
        val f = cmd.replaceFirstChar { it.uppercase() }
        anzeigen { it.frage(f) }
        status("Verstanden: $f")
        LocalCommands.enqueue(this, cmd) { a -> main.post { if (a != null) lokal(f, a) else frageServer(f, quelle) } }
    }

    private fun lokal(cmd: String, antwort: String) {
        val epoch = neueAusgabe(antwort)
        zeigeAntwort(cmd, antwort)
        tts.speak(antwort, LokalFertig(epoch, this))
    }

    private fun rueckfrage(text: String) {
        befehlFenster = true
        val epoch = neueAusgabe(text)
        status(text)
        tts.speak(text, LokalFertig(epoch, this))
    }

    private fun frageServer(cmd: String, quelle: String) {
        val epoch = neueAusgabe("")
        satzZahl = 0; streamFertig = false
        ackLaeuft = true
        val dauer = ack.play(FertigWeiterleitung(this) { ackLaeuft = false; if (!satzAktiv) naechsterSatz() })
        if (dauer == 0) ackLaeuft = false
        gesprochen = ack.letzterText
        main.postDelayed(QuittungDauerEnde(epoch, this), dauer.toLong())
        val wav = if (Store.getBool(this, Store.STIMM_CHECK, false))
            StimmWerkzeug.wavFuerBefehl(quelle, mikro.ringLebt(), StimmAufnahme(mikro), null) else null
        val server = Store.get(this, Store.SERVER_URL, Store.DEFAULT_SERVER)
        val token = Store.get(this, Store.TOKEN)
        val geraet = Store.geraetId(this)
        thread(name = "befehl") {
            val r = try {
                ApiClient.sprachBefehl(server, token, cmd, geraet, wav, DeltaListenerWeiterleitung(this),
                    UrlEinreihung(this), StatusWeiterleitung(this), SatzLogSchreiber)
            } catch (e: Exception) { null }
            FertigWeiterleitung(this) { streamEnde(epoch, cmd, r) }()
        }
    }

    private fun streamEnde(epoch: Long, cmd: String, r: ApiClient.SprachAntwort?) {
        if (epoch != outputEpoch) return
        if (r == null) { answer(cmd, "Der Server ist gerade nicht erreichbar.", null, keinFollowup = true); return }
        folgeFensterMs = GespraechModus.fenster(r.weg)
        r.queueId?.let { id ->
            wartetAufErgebnis = true
            thread(name = "queue") { QueueErgebnisPoll(id, this, cmd)() }
        }
        if (satzZahl == 0) { answer(cmd, r.speech, r.audioUrl, keinFollowup = r.queueId != null); return }
        zeigeAntwort(cmd, r.speech)
        streamFertig = true
        antwortFertig = AntwortMitFollowup(epoch, this, r.queueId != null)
        if (!satzAktiv && !ackLaeuft) naechsterSatz()
    }

    /** Die endgültige Antwort (auch vom Queue-Poll, von jedem Thread): Audio oder TTS, dann Folgefenster. */
    fun answer(cmd: String, text: String, audioUrl: String?, keinFollowup: Boolean = false) {
        main.post {
            val epoch = neueAusgabe(text)
            zeigeAntwort(cmd, text)
            if (audioUrl.isNullOrBlank()) tts.speak(text, AntwortMitFollowup(epoch, this, keinFollowup))
            else audioOderTts(epoch, audioUrl, text, AntwortMitFollowup(epoch, this, keinFollowup),
                AntwortMitFollowup(epoch, this, keinFollowup))
        }
    }

    /** Lädt [url] und spielt sie; geht das nicht, spricht TTS [text]. Nur, solange [epoch] gilt. */
    private fun audioOderTts(epoch: Long, url: String, text: String, fertig: () -> Unit, ttsFertig: () -> Unit) {
        thread(name = "audio") {
            val datei = player.fetchToFile(this, url)
            main.post {
                if (epoch == outputEpoch && (datei == null || !player.playFile(datei, fertig))) tts.speak(text, ttsFertig)
            }
        }
    }

    // ---- Sätze --------------------------------------------------------------------------------

    fun satzEinreihen(url: String) {
        satzZahl++
        satzQueue.addLast(url)
        if (!satzAktiv) naechsterSatz()
    }

    private fun naechsterSatz() {
        if (ackLaeuft) {
            if (!GatePolitik.floskelWirdUeberblendet(GatePolitik.PRIO_SATZ, true)) return
            ack.stoppen(); ackLaeuft = false
        }
        val url = satzQueue.removeFirstOrNull()
        if (url == null) {
            satzAktiv = false
            if (streamFertig) { antwortFertig?.invoke(); antwortFertig = null }
            return
        }
        satzAktiv = true
        setPlaying(true)
        val gen = ++satzGeneration
        thread(name = "satz") { satzSpielen(url, gen) }
    }

    /** SatzWahl: ein Download-Neuversuch, dann Streaming, sonst weiter zum nächsten Satz. */
    private fun satzSpielen(url: String, gen: Int) {
        var versuch = 0
        while (true) {
            val datei = player.fetchToFile(this, url, 1)
            when (SatzWahl.nachDownload(versuch, datei?.length() ?: 0L)) {
                SatzWahl.Aktion.SPIELEN -> {
                    if (gate.abspielenDatei("satz", GatePolitik.PRIO_SATZ, datei!!, SatzFertigNachPost(this, gen))) waechter(gen)
                    else main.post { satzFertig(gen) }
                    return
                }
                SatzWahl.Aktion.NOCH_EIN_DOWNLOAD -> { versuch++; Thread.sleep(SatzWahl.BACKOFF_MS) }
                else -> {
                    val spielt = gate.abspielenUrl("satz", GatePolitik.PRIO_SATZ, url, SatzFertigNachPost(this, gen))
                    if (SatzWahl.nachStreaming(spielt) == SatzWahl.Aktion.SPIELEN) waechter(gen)
                    else { satzLogZeile("satz: übersprungen"); main.post { satzFertig(gen) } }
                    return
                }
            }
        }
    }

    /** Hängt ein Player ohne Fertig-Signal, geht es nach HANG_WAECHTER_MS weiter. */
    private fun waechter(gen: Int) {
        main.postDelayed({
            if (!SatzWahl.veraltet(gen, satzGeneration)) {
                if (SatzWahl.waechterAbbrechen(gate.laeuftGerade())) satzFertig(gen) else waechter(gen)
            }
        }, SatzWahl.HANG_WAECHTER_MS)
    }

    fun satzFertig(generation: Int) {
        if (SatzWahl.veraltet(generation, satzGeneration)) return
        satzGeneration++
        satzAktiv = false
        naechsterSatz()
    }

    // ---- Ausgabe, Stopp, Durchsage ------------------------------------------------------------

    private fun ausgabeStoppen() {
        satzGeneration++
        satzQueue.clear(); satzAktiv = false; antwortFertig = null; ackLaeuft = false
        try { gate.stoppen("neu") } catch (_: Exception) {}
        player.stop(); tts.cancel(); ack.stoppen()
    }

    private fun neueAusgabe(text: String): Long {
        ausgabeStoppen()
        outputEpoch++
        gesprochen = text
        setPlaying(true)
        return outputEpoch
    }

    private fun unterbrechen() {
        ausgabeStoppen()
        outputEpoch++
        wartetAufErgebnis = false
        setPlaying(false)
        resumeVoskAfterEcho()
    }

    /** "Stopp": jede Ausgabe, ein klingelnder Timer oder Wecker und das Radio verstummen. */
    private fun stoppen() {
        unterbrechen()
        befehlFenster = false; folgeBis = 0
        TimerStore.confirmAll()
        if (WeckerStore.stoppeKlingeln()) TimerAlarm.stoppen()
        Radio.stoppen()
        live?.beenden()
        status("Gestoppt.")
    }

    private fun durchsage(text: String, audio: String, gong: Boolean) {
        if (audio.isBlank() && !tts.isReady) { nachTts += { durchsage(text, audio, gong) }; return }
        val epoch = neueAusgabe(text)
        status("Durchsage")
        val sprechen = {
            if (epoch == outputEpoch) {
                if (audio.isBlank()) tts.speak(text, EchoEnde(epoch, this))
                else audioOderTts(epoch, audio, text, EchoEnde(epoch, this), EchoEnde(epoch, this))
            }
        }
        val mp = if (gong) try { MediaPlayer.create(this, R.raw.timer_glocke) } catch (_: Exception) { null } else null
        if (mp == null) sprechen()
        else { mp.setOnCompletionListener { it.release(); sprechen() }; mp.start() }
    }

    // ---- Anzeige ------------------------------------------------------------------------------

    /** Statuszeile für den Schirm; von jedem Thread aus. */
    fun status(text: String) {
        anzeigen { it.status(text) }
    }

    private fun zeigeAntwort(cmd: String, text: String) {
        gesprochen = text
        if (text.isBlank()) return
        History.add(cmd, text)
        anzeigen { it.antwort(cmd, text) }
    }

    private fun zeigeZustand() {
        val lauscht = sitzungLaeuft || voskLaeuft || live != null
        val aufnahme = befehlFenster || imFolgefenster()
        anzeigen { it.zustand(lauscht, aufnahme) }
    }

    /** Wie MiraDienst: sofort in den Vordergrund, mit Mikrofon-Typ, sonst ohne Typ. */
    private fun vordergrund() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(KANAL, "Station hört zu", NotificationManager.IMPORTANCE_LOW).apply { setShowBadge(false) }
        )
        val notif = Notification.Builder(this, KANAL)
            .setSmallIcon(R.drawable.ic_mira)
            .setContentTitle("Station hört zu")
            .setOngoing(true)
            .build()
        try {
            if (Build.VERSION.SDK_INT >= 29) startForeground(ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
            else startForeground(ID, notif)
        } catch (e: Exception) {
            erkLogZeile("dienst: Vordergrund mit Mikrofon-Typ fehlgeschlagen (${e.javaClass.simpleName})")
            try { startForeground(ID, notif) } catch (_: Exception) {}
        }
    }

    /** Was der Hauptschirm von der Sprachschleife zeigt; Aufrufe auf dem Haupt-Thread. */
    interface Schirm {
        fun status(text: String)
        fun zustand(lauscht: Boolean, aufnahme: Boolean)
        fun spricht(an: Boolean)
        fun frage(text: String)
        fun antwort(frage: String, text: String)
    }

    companion object {
        private const val KANAL = "station"
        private const val ID = 7
        private const val LOG_MAX = 300

        private val erkLog = ArrayDeque<String>()
        private val satzLog = ArrayDeque<String>()

        const val ACTION_ANNOUNCE = "de.melrivia.kayhermes.ANNOUNCE"
        const val ACTION_TIMER_TICK = "de.melrivia.kayhermes.TIMER_TICK"
        /** Mikro-Knopf: der nächste Satz ist ein Befehl, ohne Weckwort. */
        const val ACTION_ZUHOEREN = "de.melrivia.kayhermes.ZUHOEREN"
        /** Text-Befehl (Extra "text"), behandelt wie gesprochen. */
        const val ACTION_BEFEHL = "de.melrivia.kayhermes.BEFEHL"

        @Volatile private var running = false
        @Volatile private var playing = false

        /** Teilantwort des Servers, solange sie einläuft; der Schirm zeigt sie. */
        @Volatile var deltaListener: ((String) -> Unit)? = null

        @Volatile var schirm: Schirm? = null

        private fun anzeigen(block: (Schirm) -> Unit) {
            Handler(Looper.getMainLooper()).post { schirm?.let(block) }
        }

        fun isRunning(): Boolean = running

        /** Eigene Ausgabe läuft (Antwort, Quittung, Durchsage). */
        fun setPlaying(playing: Boolean) {
            this.playing = playing
            anzeigen { it.spricht(playing) }
        }

        /** App-weites Ereignisprotokoll ("Live-Log"); von jedem Thread aus. */
        fun erkLogZeile(zeile: String) = schreibe(erkLog, "ERK", zeile)

        /** Satz- und Gate-Protokoll der Sprachausgabe. */
        fun satzLogZeile(zeile: String) = schreibe(satzLog, "SATZ", zeile)

        private fun schreibe(log: ArrayDeque<String>, tag: String, zeile: String) {
            val zeit = java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.GERMANY).format(java.util.Date())
            synchronized(log) {
                log.addLast("$zeit $zeile")
                while (log.size > LOG_MAX) log.removeFirst()
            }
            Log.i("GEMMA", "$tag $zeile")
        }
    }
}
