/*
 * End-to-end Robolectric tests of MIRA features on the main screen. MiraBackend is served over TLS
 * by StubTls under the host names each test lists. Each test stores a key with MiraStore, grants
 * the microphone permission and starts MainActivity, then builds MiraDienst from the intent the
 * app itself requested. Background threads talk to the backend while warte drives the main looper.
 * The @After methods close servers, the audio source, timers, alarms, radio and activities,
 * because those singletons live for the whole JVM.
 */
package de.melrivia.kayhermes

import android.Manifest
import android.app.Dialog
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Canvas
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import de.melrivia.kayhermes.MiraOrbView.Zustand
import de.melrivia.kayhermes.stubs.HueBridgeStub
import de.melrivia.kayhermes.stubs.MiraBackend
import de.melrivia.kayhermes.stubs.MiraStimme
import de.melrivia.kayhermes.stubs.StubTls
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.ByteArrayOutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** MIRA from the main screen, against the MIRA back-end stand-in. */
@RunWith(RobolectricTestRunner::class)
class MiraTest {

    @org.junit.After fun schirmeSchliessen() = Schirme.schliesse()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new test instance for each test, so every test gets a fresh backend with no
     * keys or recorded events.
     */
    private val be = MiraBackend()
    /**
     * Every server started by a test is kept here, so ende can shut each one down.
     */
    private val server = ArrayList<okhttp3.mockwebserver.MockWebServer>()

    @After fun ende() {
        server.forEach { it.shutdown() }; ShadowAudioRecord.clearSource()
        // TimerStore, WeckerStore and Radio are process-wide, so leftovers would ring or play in
        // the next test.
        TimerStore.cancelAll(); WeckerStore.loescheAlle(); Radio.stoppen()
    }

    /**
     * Each host name gets its own TLS server for the same backend, because different features
     * reach different hosts. The permission is granted before the activity starts.
     */
    private fun start(vararg hosts: String, key: String = be.neuerKey()): MainActivity {
        hosts.forEach { server += StubTls.starte(it, be) }
        MiraStore.speichern(app, key, "anna", "de", "immer_zu")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        return Schirme.starte()
    }

    /**
     * Runs until the condition holds, with a 20 s limit. Each round idles the main looper and then
     * sleeps 20 ms, so worker threads can advance; on timeout the test fails with "Zeit
     * abgelaufen".
     */
    private fun warte(bis: () -> Boolean) {
        val ende = System.currentTimeMillis() + 20_000
        while (!bis()) { assertTrue("Zeit abgelaufen", System.currentTimeMillis() < ende); ShadowLooper.idleMainLooper(); Thread.sleep(20) }
    }

    /**
     * Depth-first list of the view and all its descendants, with the parent first.
     */
    private fun alle(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { alle(v.getChildAt(it)) } else emptyList()
    private fun texte(v: View) = alle(v).filterIsInstance<TextView>().map { it.text.toString() }
    /**
     * Also matches the hint, so empty EditTexts can be found by their placeholder; first() throws
     * if nothing matches.
     */
    private inline fun <reified T : TextView> mit(v: View, text: String) =
        alle(v).filterIsInstance<T>().first { it.text.toString() == text || it.hint?.toString() == text }
    private fun text(a: MainActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** Der Dienst, den die App beim Start mit Schluessel angefordert hat, laeuft; sein Geraete-Kanal steht. */
    private fun dienst(key: String): ServiceController<MiraDienst> {
        // Takes the start intent the activity issued and checks that it targets MiraDienst.
        val i = shadowOf(app).nextStartedService
        assertEquals(MiraDienst::class.java.name, i.component!!.className)
        // Creates and starts the service from that same intent, then waits until the backend has
        // registered a device channel for the key.
        val d = Robolectric.buildService(MiraDienst::class.java, i).create().startCommand(0, 1)
        warte { be.geraete[key] != null }
        return d
    }

    @Test
    fun serviceRunsInForegroundDoesBackendCommandLocallyAndReportsTimers() {
        val hue = HueBridgeStub("nutzer1").apply {
            lampen["3"] = HueBridgeStub.Lampe("Herd"); gruppen["2"] = HueBridgeStub.Gruppe("Küche", listOf("3"))
        }
        Store.set(app, "hue_ip", hue.starte()); Store.set(app, "hue_user", "nutzer1")
        Store.set(app, "hue_raeume", """[{"id":"2","name":"Küche"}]""")
        val key = be.neuerKey()
        start("mira.example", "melrivia.de", key = key)
        try {
            val d = dienst(key)
            assertTrue(MiraDienst.aktiv)
            assertTrue(shadowOf(d.get()).lastForegroundNotification != null)
            // The command travels from the backend through the device channel; the answer and the
            // lamp's new state show that it ran on the local bridge.
            assertEquals("Küche an.", be.geraet(key, "Licht Küche an"))
            assertTrue(hue.lampen["3"]!!.an)

            TimerStore.add("Tee", 1)
            Thread.sleep(5)
            // The short sleep plus one second of looper time lets the timer's scheduled finish
            // run; the service then reports "Timer fertig." to the backend.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            warte { "Timer fertig." in be.durchsagen }

            // With an empty key, the next MainActivity launch stops the service, and destroying it
            // must close the backend channel.
            MiraStore.speichern(app, "", "anna", "de", "immer_zu")    // ohne Schluessel: Dienst stoppt, Kanal zu
            Robolectric.buildActivity(MainActivity::class.java).setup()
            assertEquals(MiraDienst::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
            d.destroy()
            warte { be.geraete[key] == null }

            // Kanal nach einem Verbindungsfehler angehalten und neu gestartet: nur ein Socket
            fun log(anfang: String) = ShadowLog.getLogsForTag("MiraGeraetKanal").count { it.msg.startsWith(anfang) }
            ShadowLog.clear()
            // No server answers for this host yet, so the first attempt logs exactly one "kanal:"
            // line. The server then starts, and the channel is stopped and started again.
            val kanal = MiraGeraetKanal(app, "https://hermes.example/mira/api/v1", key)
            kanal.start()
            warte { log("kanal:") == 1 }
            server += StubTls.starte("hermes.example", be)
            kanal.stop(); kanal.start()
            warte { log("geraet-Kanal offen") == 1 }
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS); Thread.sleep(500)
            // After five more looper seconds and 500 ms of real time there is still only one
            // opened socket, so the stopped run did not reconnect alongside the new one.
            assertEquals(1, log("geraet-Kanal offen"))
            kanal.stop()
        } finally { hue.stoppe() }
    }

    @Test
    fun cockpitShowsPanelsAndSheetSetsTimerAlarmRadioAndGoveeLamp() {
        // Every media source gets default info, so radio playback can prepare.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        val key = be.neuerKey()
        be.verbunden["govee"] = mapOf("api_key" to "g1")
        be.temperatur = 17
        val a = start("melrivia.de", "mira-kachel.example", "mira.example", key = key)
        val d = dienst(key)
        val cockpit = alle(a.window.decorView).filterIsInstance<MiraCockpit>().single()
        // The cockpit is found as the single MiraCockpit in the view tree; one connected module
        // gives "1 Bausteine verbunden".
        warte { "17°" in texte(cockpit) && "1 Bausteine verbunden" in texte(cockpit) }
        be.temperatur = 9    // bei offenem Schirm geändert: der nächste Takt zeigt es
        // Thirty seconds of looper time pass the cockpit's refresh tick, so the changed
        // temperature shows without reopening.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
        warte { "9°" in texte(cockpit) }

        cockpit.findViewWithTag<View>("musik").performClick()
        var blatt = ShadowDialog.getLatestDialog().window!!.decorView
        // Optionally fills a field found by its hint, clicks the button found by its text, and
        // waits for any line that starts with the expected reply.
        fun tippe(knopf: String, satz: String, feld: String = "", wert: String = "") {
            if (feld.isNotEmpty()) mit<EditText>(blatt, feld).setText(wert)
            mit<TextView>(blatt, knopf).performClick()
            warte { texte(blatt).any { it.startsWith(satz) } }
        }
        tippe("Timer stellen", "Timer 1 gestellt: 10 Minuten.", "Timer, Minuten (z.B. 10)", "10")
        // 10 minutes is 10 × 60,000 = 600,000 ms.
        assertEquals(600_000L, TimerStore.active().single().durationMs)
        tippe("Wecker stellen", "Wecker gestellt: ", "Wecker, Zeit (z.B. 7:00)", "7:00")
        assertEquals("07:00", WeckerStore.zeitText(WeckerStore.liste().single().zeitMs))
        tippe("Radio an", "Radio Radio Paradise läuft.", "Radiostation (z.B. Paradise)", "Paradise")
        assertEquals("Radio Paradise", Radio.aktiverName)

        cockpit.findViewWithTag<View>("licht").performClick()
        blatt = ShadowDialog.getLatestDialog().window!!.decorView
        warte { "Stehlampe" in texte(blatt) }
        tippe("AN", "Stehlampe an.")
        // "AN" switches only the listed lamp to 100; the other lamp stays at 0.
        assertEquals(mapOf("Stehlampe" to 100, "Regal" to 0), be.lampen.toMap())
        d.destroy()
    }

    @Test
    fun failingForegroundStartIsReportedToBackend() {
        server += StubTls.starte("mira.example", be)
        // A context whose startForegroundService throws. starten must catch the exception, store
        // it as "class: message" and report it to the backend.
        MiraDienst.starten(object : ContextWrapper(app) {
            override fun startForegroundService(i: Intent): ComponentName? = throw IllegalStateException("Hintergrund-Start verboten")
        })
        assertEquals("IllegalStateException: Hintergrund-Start verboten", MiraDienst.letzterStartFehler)
        warte { be.fehlerBerichte.isNotEmpty() }
        val bericht = be.fehlerBerichte.single()
        assertEquals("apk-fgs-start", bericht.getString("art"))
        // The report has the type "apk-fgs-start", and its message ends with the failed step
        // followed by the exception.
        assertTrue(bericht.getString("meldung").endsWith("| startForegroundService fehlgeschlagen | IllegalStateException: Hintergrund-Start verboten"))
    }

    @Test
    fun heatingTileListsRoomsAndPlusRaisesTargetOnBackend() {
        val key = be.neuerKey()
        val a = start("hermes.example", key = key)
        // Heating is connected straight on the backend for this key, so the tile opens MIRA's
        // heating sheet.
        assertTrue(MiraVerbindungen.verbinden(key, "heizung", mapOf("email" to "anna@example.org", "pass" to "geheim")).first)
        a.findViewById<View>(R.id.cardTado).performClick()
        val blatt = ShadowDialog.getLatestDialog().window!!.decorView
        warte { "Wohnzimmer" in texte(blatt) }
        assertTrue("2 Räume · Warmwasser 50,0°" in texte(blatt))
        assertTrue("Bad" in texte(blatt) && "Warmwasser" !in texte(blatt))
        // The first "+" belongs to the first room, Wohnzimmer, with a target of 21.0; each click
        // adds 0.5.
        val plus = alle(blatt).filterIsInstance<Button>().first { it.text == "+" }   // Wohnzimmer, Soll 21,0
        plus.performClick()
        warte { "Wohnzimmer auf 21,5 Grad gestellt." in texte(blatt) }
        assertEquals(21.5, be.raeume["Wohnzimmer"]!!.soll, 0.0)
        // The second click comes before the sheet reloads its rooms, yet it must still count from
        // 21.5 and give 22.0; Bad keeps its own 22.0.
        plus.performClick()    // noch bevor das Blatt die Räume neu lädt
        warte { "Wohnzimmer auf 22,0 Grad gestellt." in texte(blatt) }
        assertEquals(22.0, be.raeume["Wohnzimmer"]!!.soll, 0.0)
        assertEquals(22.0, be.raeume["Bad"]!!.soll, 0.0)
    }

    @Test
    fun orbTapStreamsSentenceShowsStatesPlaysAnswerAndStoppEnds() {
        // Audio the microphone should hear is queued here. The source below slices queued audio
        // into reads and returns n zero bytes, which is silence, when nothing arrives within 10
        // ms.
        val mikro = LinkedBlockingQueue<ByteArray>()
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            var rest = ByteArray(0)
            override fun readInByteArray(b: ByteArray, off: Int, n: Int, blocking: Boolean): Int {
                if (rest.isEmpty()) rest = mikro.poll(10, TimeUnit.MILLISECONDS) ?: ByteArray(n)   // Stille
                val k = minOf(n, rest.size)
                System.arraycopy(rest, 0, b, off, k); rest = rest.copyOfRange(k, rest.size)
                return k
            }
        })
        val a = start("sprachdienst.example")
        val orb = a.window.decorView.findViewWithTag<MiraOrbView>("miraOrb")
        val ruhend = Canvas().also { orb.draw(it) }    // AUS: der ruhende graue Kern ist zu sehen
        // The idle orb draws its first circle fully opaque.
        assertEquals(0xFF, shadowOf(ruhend).getDrawnCircle(0).paint.alpha)
        val gespielt = ByteArrayOutputStream()
        val zustandBeimSpielen = ArrayList<Zustand>()
        // Records the played bytes and the orb state at each write. Both sides synchronize on
        // gespielt, because the audio thread writes while the test reads.
        ShadowAudioTrack.addAudioDataListener { _, d, _ -> synchronized(gespielt) { gespielt.write(d); zustandBeimSpielen += orb.zustand } }

        orb.performClick()
        warte { orb.zustand == Zustand.ZUHOERT }
        assertEquals("SELBSTBAU", text(a, R.id.chainText))
        mikro.put(MiraStimme.sprich("Wie wird das Wetter?"))
        // Waits until some audio has played and the orb is back to listening, which ends the first
        // exchange.
        warte { synchronized(gespielt) { gespielt.size() } > 0 && orb.zustand == Zustand.ZUHOERT }
        assertEquals(listOf("Wie wird das Wetter?"), be.gehoert)
        assertEquals("Wie wird das Wetter?", text(a, R.id.askText))
        assertEquals("Draußen sind es 14 Grad, Wolken, Regen 40 Prozent.", text(a, R.id.answerText))
        // The played audio must decode to the same text as the shown answer; the orb was speaking
        // during the first write.
        assertEquals(text(a, R.id.answerText), MiraStimme.erkenne(synchronized(gespielt) { gespielt.toByteArray() }))
        assertEquals(Zustand.SPRICHT, zustandBeimSpielen.first())

        mikro.put(MiraStimme.sprich("Stopp!"))
        warte { orb.zustand == Zustand.AUS }
        assertEquals("Gestoppt.", text(a, R.id.statusText))
        warte { "stop" in be.stromEreignisse }
        // After "Stopp!" the backend has heard exactly one other sentence, so nothing further was
        // streamed.
        assertEquals(1, be.gehoert.count { it != "Stopp!" })
    }

    @Test
    fun connectingHeatingFromConnectionsThenChatAnswersFromIt() {
        val a = start("hermes.example")
        // the speech engine of the MIRA chat reports ready, as Android does shortly after it is created
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        // The filled weather tile shows that the backend is reachable before the connections sheet
        // opens.
        warte { a.findViewById<View>(R.id.cardWetter).findViewById<TextView>(R.id.tileMain).text == "14,0° Wolken, Regen 40%" }
        a.findViewById<View>(R.id.cardServer).performClick()
        val d: Dialog = ShadowDialog.getLatestDialog()
        val v = d.window!!.decorView
        warte { "🌡️ Heizung: noch nicht verbunden" in texte(v) }
        mit<TextView>(v, "🌡️ Heizung: noch nicht verbunden").performClick()
        mit<EditText>(v, "tado E-Mail").setText("anna@example.org")
        mit<EditText>(v, "tado Passwort").setText("geheim")
        mit<Button>(v, "Verbinden").performClick()
        warte { "🌡️ Heizung: verbunden" in texte(v) }
        assertTrue("Heizung verbunden." in texte(v))
        assertEquals(mapOf("email" to "anna@example.org", "pass" to "geheim"), be.verbunden["heizung"])

        mit<EditText>(v, "Frag MIRA …").setText("Wie warm ist es im Wohnzimmer?")
        mit<Button>(v, "Senden").performClick()
        warte { "Im Wohnzimmer sind es 20,5 Grad, eingestellt sind 21,0 Grad." in texte(v) }
        // The chat answer is both shown and spoken exactly once.
        assertEquals(listOf("Im Wohnzimmer sind es 20,5 Grad, eingestellt sind 21,0 Grad."),
            shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList)
    }

    @Test
    fun refusedKeyShowsRefusalAndStartsNothing() {
        // This key is rejected before any session starts, and the status shows the refusal.
        val a = start("sprachdienst.example", key = "sk_irgendwas")
        val orb = a.window.decorView.findViewWithTag<MiraOrbView>("miraOrb")
        orb.performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(text(a, R.id.statusText).startsWith("Kein gültiger MIRA-Schlüssel"))
        a.findViewById<View>(R.id.cardTado).performClick()
        // Ohne gültigen Schlüssel öffnet die Kachel das Heizungsblatt der Station, nicht MIRAs.
        assertEquals("TADO", texte(ShadowDialog.getLatestDialog().window!!.decorView).first())

        // This key reaches the backend, which refuses it. The stream sees only "start", the orb
        // stays AUS, and AudioRecord is never initialised.
        MiraStore.speichern(app, "mira_sk_nicht_ausgegeben", "anna", "de", "immer_zu")
        orb.performClick()
        warte { text(a, R.id.statusText).startsWith("Dein persoenlicher Schluessel passt nicht") }
        assertEquals(Zustand.AUS, orb.zustand)
        assertEquals(listOf("start"), be.stromEreignisse)
        assertFalse(MiraDiagnose.audioRecordInit)
    }
}
