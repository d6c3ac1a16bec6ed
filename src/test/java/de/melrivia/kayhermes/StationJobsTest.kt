package de.melrivia.kayhermes

import android.app.AlarmManager
import android.content.Context
import de.melrivia.kayhermes.stubs.StationServer
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.util.Calendar
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Jobs of issue 3 that run without GeraeteLogik/Hue. They call the entry points LocalCommands
 * calls for each sentence (LocalCommands itself needs Lights → GeraeteLogik, and Music/TadoLogik
 * need GeraeteLogik, so jobs 3 and 4 go through the ApiClient calls Music.connectRuf /
 * Music.lautstaerke / TadoLogik.execute make).
 */
@RunWith(RobolectricTestRunner::class)
class StationJobsTest {

    private val ctx = RuntimeEnvironment.getApplication()
    private val alarme get() = shadowOf(ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    @Before fun leer() { TimerStore.cancelAll(); WeckerStore.loescheAlle(); SchlafTimer.stoppen(); Radio.stoppen() }

    /** Radio.spiele with a stream the shadow player knows; returns what the player was handed. */
    private fun radioParadise(): DataSource? {
        val sender = Radio.suche("radio paradise")!!
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sender.url), ShadowMediaPlayer.MediaInfo(600_000, 0))
        var player: ShadowMediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { _, s -> player = s }
        Radio.spiele(ctx, sender)
        ShadowLooper.idleMainLooper()
        return player?.dataSource
    }

    @Test
    fun job3SpotifyPlayNextAndLouderChangeTheStationsState() {
        val station = StationServer("t")
        val url = station.starte()
        try {
            val spiel = ApiClient.spotifyAktion(url, "t", "spotify_spiel", "Yellow", "", false, phone = "g", gemischt = false)
            assertTrue(spiel.ok && spiel.isPlaying)
            assertEquals("Yellow", spiel.titel)
            assertEquals("Küche", spiel.geraet)
            assertTrue(ApiClient.spotifyAktion(url, "t", "spotify_next", "", "", false, phone = "g").ok)
            assertEquals("Hallelujah", ApiClient.spotifyNow(url, "t", "g")!!.titel)
            val laut = ApiClient.spotifyAktion(url, "t", "spotify_volume", geraet = "", phone = "g", prozent = -1, richtung = 1)
            assertEquals(50, laut.volumen)
        } finally { station.stoppe() }
    }

    @Test
    fun job4HeatingZoneIsSetOnTheStation() {
        val station = StationServer("t")
        val url = station.starte()
        try {
            val zonen = Tado.zonen(ApiClient.tado(url, "t", "tado_status", geraetId = "g"))
            val wohnzimmer = zonen.first { it.name == "Wohnzimmer" }
            assertEquals(20.0, wohnzimmer.soll!!, 0.0)
            assertTrue(ApiClient.tado(url, "t", "tado_set", wohnzimmer.name, 21.0, "g").optBoolean("ok"))
            val danach = Tado.zonen(ApiClient.tado(url, "t", "tado_status", geraetId = "g")).first { it.name == "Wohnzimmer" }
            assertEquals(21.0, danach.soll!!, 0.0)
            assertTrue(danach.overlay)
        } finally { station.stoppe() }
    }

    @Test
    fun job5RadioParadisePlaysItsStreamAndStopEndsIt() {
        assertEquals(DataSource.toDataSource("https://stream.radioparadise.com/aac-320"), radioParadise())
        assertTrue(Radio.an)
        assertTrue(Radio.stoppen())
        assertFalse(Radio.an)
    }

    @Test
    fun job6SleepTimerRunsTellsItsRestAndStops() {
        val jetzt = System.currentTimeMillis()
        SchlafTimer.stelle(30 * 60_000L, jetzt)
        // LocalCommands asks a few ms after setting it: still "30 Minuten", rounded up.
        assertEquals("30 Minuten", SchlafTimer.restText(jetzt + 5))
        assertEquals("1 Stunde 5 Minuten", SchlafTimer.restText(jetzt - 35 * 60_000L))
        assertEquals("45 Sekunden", SchlafTimer.restText(jetzt + 30 * 60_000L - 45_000))
        assertTrue(SchlafTimer.stoppen())
        assertNull(SchlafTimer.restText())
        assertFalse(SchlafTimer.stoppen())
    }

    @Test
    fun job6SleepTimerStopsTheMusicAtExpiry() {
        radioParadise()
        val gestoppt = CountDownLatch(1)
        SchlafTimer.beiAblauf = { gestoppt.countDown() }
        try {
            SchlafTimer.stelle(200, System.currentTimeMillis())
            assertTrue(gestoppt.await(5, TimeUnit.SECONDS))
            assertFalse(Radio.an)
            assertNull(SchlafTimer.restText())
        } finally { SchlafTimer.beiAblauf = null }
    }

    @Test
    fun job7TimerAndAlarmAreHeldAndTheTimerWakeIsPlanned() {
        // As LocalCommands.timerLogic for "Timer 5 Minuten".
        val jetzt = System.currentTimeMillis()
        TimerStore.add("Timer 1", 5 * 60_000L)
        TimerWach.plan(ctx, jetzt + 5 * 60_000L)
        assertEquals(listOf("Timer 1"), TimerStore.active().map { it.name })
        val wach = alarme.scheduledAlarms.single { shadowOf(it.operation).savedIntent.action == TimerWach.ACTION }
        assertEquals(jetzt + 5 * 60_000L, wach.triggerAtMs)
        // As LocalCommands.weckerBefehl for "weck mich um 7 uhr".
        WeckerStore.stelle(WeckerStore.parseWeckzeit("weck mich um 7 uhr")!!, null)
        WeckerStore.speichere(ctx)
        val cal = Calendar.getInstance().apply { timeInMillis = WeckerStore.naechster()!!.zeitMs }
        assertEquals(7, cal.get(Calendar.HOUR_OF_DAY))
        assertEquals(1, JSONArray(Store.get(ctx, "wecker_liste")).length())
    }

    @Test
    fun job8ReminderIsPlannedAndAnnouncedWhenItFires() {
        val termin = System.currentTimeMillis() + 2 * 3_600_000L
        assertEquals(2, ErinnerungStore.planeTermin(ctx, "Zahnarzt", termin))
        val jetztAlarm = alarme.scheduledAlarms.single { it.triggerAtMs == termin }
        alarme.fireAlarm(jetztAlarm)
        ShadowLooper.idleMainLooper()
        val ansage = shadowOf(ctx).nextStartedService
        assertEquals("de.melrivia.kayhermes.ANNOUNCE", ansage.action)
        assertEquals(StationService::class.java.name, ansage.component!!.className)
        assertEquals("Jetzt: Zahnarzt.", ansage.getStringExtra("text"))
        assertEquals(1, JSONArray(Store.get(ctx, "erinnerungen")).length())
        assertEquals(0, ErinnerungStore.planeTermin(ctx, "Gestern", System.currentTimeMillis() - 60_000L))
    }

    @Test
    fun remindersSurviveARebootAndThePastOnesAreDropped() {
        ErinnerungStore.planeTermin(ctx, "Arzt", System.currentTimeMillis() + 10 * 60_000L)
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        for (a in alarme.scheduledAlarms) am.cancel(a.operation)
        ErinnerungStore.neuPlanenNachBoot(ctx)
        assertEquals(1, alarme.scheduledAlarms.size)
        assertEquals(1, JSONArray(Store.get(ctx, "erinnerungen")).length())
    }
}
