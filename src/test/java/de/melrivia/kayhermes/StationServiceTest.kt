/*
 * Robolectric tests of the StationService voice loop against StationServer. Recognizer results are
 * injected through ShadowSpeechRecognizer. Outcomes are checked through the text-to-speech spoken
 * list, the views of a started MainActivity and the server's count of sentence requests. The
 * @Before method starts the paced silent microphone and the server, stores the server address and
 * token with live mode off, creates the service and reports the speech engine ready. warte
 * advances the main looper in steps of 100 ms.
 */
package de.melrivia.kayhermes

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import de.melrivia.kayhermes.stubs.GemmaLiveStandIn
import de.melrivia.kayhermes.stubs.GoveeCloudStub
import de.melrivia.kayhermes.stubs.HueBridgeStub
import de.melrivia.kayhermes.stubs.StationServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import java.time.Duration

/** The voice loop as the app joins it: recognizer sentences in, stand-in answers, speech and screen out. */
@RunWith(RobolectricTestRunner::class)
class StationServiceTest {

    @org.junit.After fun schirmeSchliessen() = Schirme.schliesse()
    private val app = RuntimeEnvironment.getApplication()
    private val station = StationServer()
    private lateinit var dienst: StationService

    @Before
    fun start() {
        // The silent source is set before the service is created, so its recorder reads paced
        // silence from the start.
        Mikrofon.an()
        // Every clip lasts 400 ms and prepares without delay, so playback finishes quickly in
        // looper time.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(400, 0) }
        Store.set(app, Store.SERVER_URL, station.starte())
        Store.set(app, Store.TOKEN, station.token)
        // With live mode off, sentences go to the station server; only the live test switches it
        // on.
        Store.setBool(app, Store.LIVE_MODUS, false)
        dienst = Robolectric.buildService(StationService::class.java).create().startCommand(0, 1).get()
        // The shadow engine does not report readiness by itself, and one warte round lets the
        // queued startup work run.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        warte { true }
    }

    @After
    fun ende() {
        // onDestroy is called directly on the service, since no controller holds it here.
        dienst.onDestroy()
        station.stoppe()
        Mikrofon.aus()
    }

    /**
     * Idles first and checks afterwards, so work posted by the last action has run before the
     * condition is read. Each round moves the looper 100 ms forward, with a default limit of 8 s
     * in real time.
     */
    private fun warte(ms: Long = 8000, bedingung: () -> Boolean) {
        val bis = System.currentTimeMillis() + ms
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (bedingung()) return
            assertTrue("Zeit abgelaufen", System.currentTimeMillis() < bis)
            Thread.sleep(20)
        }
    }

    /**
     * null simulates a recognizer error with no match; otherwise a single candidate goes to the
     * newest recognizer, followed by one looper round.
     */
    private fun sage(satz: String?) {
        val sr = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        if (satz == null) sr.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        else sr.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(satz)) })
        warte { true }
    }

    private fun gesagt() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

    /**
     * startId 2 is used because create().startCommand already used 1.
     */
    private fun sende(i: Intent) { dienst.onStartCommand(i, 0, 2); warte { true } }

    @Test
    fun micQuestionAnsweredInChatThenFollowUpWithoutWakeWord() {
        val a = Schirme.starte()
        a.findViewById<View>(R.id.micButton).performClick()
        // Takes queued start intents until the first listen action; if none is found, the sequence
        // ends at null and first() throws.
        val knopf = generateSequence { shadowOf(app).nextStartedService }.first { it.action == StationService.ACTION_ZUHOEREN }
        sende(knopf)
        sage("wie ist das wetter")
        val chat = a.findViewById<LinearLayout>(R.id.chatContainer)
        // Two chat rows, question and answer; the question comes back with a capital first letter.
        warte { chat.childCount == 2 }
        assertEquals("Wie ist das wetter", a.findViewById<TextView>(R.id.askText).text.toString())
        assertEquals("Es sind 14 Grad, wolkig.", a.findViewById<TextView>(R.id.answerText).text.toString())
        // The stored last filler starts with "ack_", so an acknowledgment was chosen before the
        // answer.
        assertTrue(Store.get(app, Store.LAST_FLOSKEL).startsWith("ack_"))
        // Once the answer has finished and the stop hint is gone, the follow-up is taken without a
        // wake word and appears as rows three and four.
        warte { station.satzAbrufe == 1 && a.findViewById<View>(R.id.stopHint).visibility == View.GONE }
        sage("und habe ich mails")
        warte { chat.childCount == 4 }
        assertEquals("Du hast 2 ungelesene Mails.", (chat.getChildAt(3) as TextView).text.toString())
    }

    @Test
    fun audioGateKeepsTheHigherClipAndAnswersWhenPreparationOutlastsItsWait() {
        // A gate with a no-op callback plays a 4000-byte file whose info claims 60 s, so the first
        // clip is still playing when the second is offered.
        val gate = AudioGate {}
        val datei = kotlin.io.path.createTempFile("satz", ".mp3").toFile().apply { writeBytes(ByteArray(4000)); deleteOnExit() }
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        assertTrue(gate.abspielenDatei("satz", GatePolitik.PRIO_SATZ, datei) {})
        // A filler of lower priority is refused while the sentence plays.
        assertFalse(gate.abspielenDatei("floskel", GatePolitik.PRIO_FLOSKEL, datei) {})
        gate.stoppen("test")
        // still preparing after the 3 s wait: started as far as the caller's hang watcher knows
        ShadowMediaPlayer.setCreateListener { _, _ -> Thread.sleep(3500) }
        // Preparing takes 3.5 s, longer than the gate's wait, yet the call still reports a start.
        assertTrue(gate.abspielenDatei("satz", GatePolitik.PRIO_SATZ, datei) {})
    }

    @Test
    fun unclearRecognitionGetsShortQuestionBack() {
        sende(Intent(app, StationService::class.java).setAction(StationService.ACTION_ZUHOEREN))
        sage(null)
        // An empty result triggers the spoken question for "leer verworfen"; the next sentence is
        // then sent without a wake word.
        assertEquals(SttHandoff.rueckfrageText("leer verworfen"), gesagt().last())
        sage("wie ist das wetter")
        warte { station.satzAbrufe == 1 }
    }

    @Test
    fun wakeWordRulesAndTextCommand() {
        // Without a wake word nothing reaches the server. "Gemma" alone opens the next sentence,
        // and a text command intent is sent straight away as the second request.
        sage("wie ist das wetter")
        sage("Gemma")
        assertEquals(0, station.satzAbrufe)
        sage("wie ist das wetter")
        warte { station.satzAbrufe == 1 }
        sende(Intent(app, StationService::class.java).setAction(StationService.ACTION_BEFEHL).putExtra("text", "habe ich mails"))
        warte { station.satzAbrufe == 2 }
    }

    @Test
    fun slowAnswerComesLaterThroughTheQueue() {
        sage("Gemma, recherchiere die Geschichte von Rom")
        // A slow answer first gives "Ich schaue nach." and the final sentence later; a second
        // research request also finishes.
        warte { gesagt().contains("Ich schaue nach.") }
        warte { gesagt().contains("Zu die Geschichte von Rom habe ich nichts Neues gefunden.") }
        sage("Gemma, recherchiere die Geschichte von Ulm")
        warte { gesagt().contains("Zu die Geschichte von Ulm habe ich nichts Neues gefunden.") }
    }

    @Test
    fun stoppEndsOutputAndBargeInFollowsSetting() {
        // Clips of 5 s keep playback running, so the stop hint stays visible until "stopp" hides
        // it at once.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(5000, 0) }
        val a = Schirme.starte()
        val hinweis = a.findViewById<View>(R.id.stopHint)
        sage("Gemma, wie ist das wetter")
        warte { station.satzAbrufe == 1 && hinweis.visibility == View.VISIBLE }
        sage("stopp")
        assertEquals(View.GONE, hinweis.visibility)
        // With barge-in off, a wake-word sentence during playback is ignored: after 500 ms the
        // count is still 2. With barge-in back on, it is accepted.
        Store.setBool(app, Store.BARGE_IN, false)
        sage("Gemma, wie ist das wetter")
        warte { station.satzAbrufe == 2 && hinweis.visibility == View.VISIBLE }
        sage("Gemma, habe ich mails")
        Thread.sleep(500); warte { true }
        assertEquals(2, station.satzAbrufe)
        Store.setBool(app, Store.BARGE_IN, true)
        sage("Gemma, habe ich mails")
        warte { station.satzAbrufe == 3 }
    }

    @Test
    fun announcementWithGongIsSpoken() {
        sende(Intent(app, StationService::class.java).setAction(StationService.ACTION_ANNOUNCE)
            .putExtra("text", "Das Essen ist fertig.").putExtra("audio", "").putExtra("gong", true))
        // With a gong, the text is not spoken at once but only after the gong.
        assertFalse(gesagt().contains("Das Essen ist fertig."))
        warte { gesagt().contains("Das Essen ist fertig.") }
    }

    @Test
    fun timerSetByVoiceRingsAndStoppOrTapEndsIt() {
        sage("Gemma, Timer 2 Sekunden")
        // The timer rings after its 2 s run; "stopp" silences it and removes every active timer.
        warte { gesagt().contains("Timer 1 gestellt: 2 Sekunden.") }
        Thread.sleep(2000)
        warte { TimerAlarm.an }
        sage("stopp")
        assertFalse(TimerAlarm.an)
        assertTrue(TimerStore.active().isEmpty())
        val a = Schirme.starte()
        sage("Gemma, Timer 1 Sekunde")
        Thread.sleep(1000)
        warte { TimerAlarm.an }
        // the answer is spoken: the start screen is back, with the ringing timer's card
        warte { a.findViewById<View>(R.id.timerCard).isShown }
        // With a screen open, the ringing timer's card shows and the active view is gone; tapping
        // the card ends the alarm.
        assertEquals(View.GONE, a.findViewById<View>(R.id.activeView).visibility)
        a.findViewById<View>(R.id.timerCard).performClick()
        assertFalse(TimerAlarm.an)
    }

    @Test
    fun alarmClockRingsWithItsRadioStation() {
        // An alarm due in 300 ms starts its named radio station; "stopp" turns the radio off and
        // clears the ringing alarm.
        WeckerStore.stelle(System.currentTimeMillis() + 300, "Radio Paradise")
        warte { Radio.an }
        assertEquals("Radio Paradise", Radio.aktiverName)
        sage("stopp")
        assertFalse(Radio.an)
        assertEquals(null, WeckerStore.klingelt)
    }

    @Test
    fun localLightCommandIsDoneAndAnsweredLocally() {
        // A bridge with one lit lamp in one room and a cloud lamp account; cacheLaden loads that
        // account's devices, so voice commands can name the lamp.
        val hue = HueBridgeStub("nutzer1").apply {
            lampen["1"] = HueBridgeStub.Lampe("Sofa").apply { an = true }
            gruppen["1"] = HueBridgeStub.Gruppe("Wohnzimmer", listOf("1"))
        }
        Store.set(app, "hue_ip", hue.starte())
        Store.set(app, "hue_user", "nutzer1")
        Store.set(app, "hue_raeume", """[{"id":"1","name":"Wohnzimmer"}]""")
        val govee = GoveeCloudStub("gk")
        val stehlampe = GoveeCloudStub.Lampe("AA:01", "H6008", "Stehlampe").apply { an = true }
        govee.lampen[stehlampe.device] = stehlampe
        govee.starte()
        Store.set(app, "govee_key", "gk")
        Govee.cacheLaden(app, "gk")
        try {
            sage("Gemma, Licht im Wohnzimmer aus")
            warte { gesagt().contains("Wohnzimmer aus.") }
            assertFalse(hue.lampen["1"]!!.an)
            // The light command is carried out and answered without any server request.
            assertEquals(0, station.satzAbrufe)
            // short "… aus" commands while nothing runs are commands, not "stopp"
            hue.lampen["1"]!!.an = true
            sage("Gemma, Licht aus")
            warte { !hue.lampen["1"]!!.an }
            // After the listen action no wake word is needed, and the lamp name alone reaches the
            // cloud lamp.
            sende(Intent(app, StationService::class.java).setAction(StationService.ACTION_ZUHOEREN))
            sage("Stehlampe aus")
            warte { gesagt().contains("Stehlampe aus.") }
            assertFalse(stehlampe.an)
        } finally { hue.stoppe(); govee.stoppe() }
    }

    @Test
    fun reminderIsAnnounced() {
        ErinnerungReceiver().onReceive(app, Intent(ErinnerungReceiver.ACTION_FIRE).putExtra("text", "Zahnarzt in einer Stunde."))
        // The receiver starts the service with an intent, which is passed on here so the reminder
        // is spoken.
        sende(shadowOf(app).nextStartedService)
        warte { gesagt().contains("Zahnarzt in einer Stunde.") }
    }

    @Test
    fun autostartStartsTheServiceOnlyWhenItIsNotRunning() {
        // While the service is running, the check action starts nothing; after onDestroy, boot
        // completion starts it.
        AutostartReceiver().onReceive(app, Intent(AutostartReceiver.ACTION_CHECK))
        assertEquals(null, shadowOf(app).nextStartedService)
        dienst.onDestroy()
        AutostartReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(StationService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun liveConversationWithToolCallAnsweredThroughLocalCommands() {
        val hue = HueBridgeStub("nutzer1").apply {
            lampen["1"] = HueBridgeStub.Lampe("Sofa").apply { an = true }
            gruppen["1"] = HueBridgeStub.Gruppe("Wohnzimmer", listOf("1"))
        }
        val liveStandIn = GemmaLiveStandIn("geheim")
        val liveServer = okhttp3.mockwebserver.MockWebServer().apply { dispatcher = liveStandIn; start() }
        Store.set(app, "hue_ip", hue.starte())
        Store.set(app, "hue_user", "nutzer1")
        Store.set(app, "hue_raeume", """[{"id":"1","name":"Wohnzimmer"}]""")
        Store.set(app, Store.SERVER_URL, "http://127.0.0.1:${liveServer.port}/alexa/api.php")
        Store.set(app, Store.TOKEN, "geheim")
        Store.setBool(app, Store.LIVE_MODUS, true)
        // an earlier test's refused token locks live mode for two minutes (same JVM)
        LiveGespraech::class.java.getDeclaredField("gesperrtBis").apply { isAccessible = true }.setLong(null, 0L)
        try {
            val a = Schirme.starte()
            sage("Gemma, Licht im Wohnzimmer aus")
            warte { a.findViewById<TextView>(R.id.answerText).text.toString() == "Wohnzimmer aus." }
            assertFalse(hue.lampen["1"]!!.an)
            // Reads the peer's received messages until the first tool result; if the queue runs
            // empty, poll gives null, the sequence ends and first() throws.
            val ergebnis = generateSequence { liveStandIn.empfangen.poll() }.first { it.getString("typ") == "werkzeug_ergebnis" }
            assertEquals("Wohnzimmer aus.", ergebnis.getString("ergebnis"))
        } finally { hue.stoppe(); dienst.onDestroy(); liveServer.shutdown() }
    }
}
