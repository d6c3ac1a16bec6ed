package de.melrivia.kayhermes

import de.melrivia.kayhermes.stubs.StationServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {

    private val station = StationServer("richtig")
    private lateinit var url: String

    @Before fun an() { url = station.starte() }
    @After fun aus() { station.stoppe() }

    @Test
    fun unreachableServerGivesTheFailureValuesCallersReadAndNeverThrows() {
        val tot = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/alexa/api.php"
        val tado = ApiClient.tado(tot, "richtig", "tado_status", geraetId = "g")
        assertFalse(tado.optBoolean("ok"))
        assertEquals("netz", tado.getString("fehler"))
        val spotify = ApiClient.spotifyAktion(tot, "richtig", "spotify_next", phone = "g")
        assertFalse(spotify.ok)
        assertEquals("netz", spotify.fehler)
        ApiClient.durchsageOk(tot, "richtig", "d1")
        assertNull(ApiClient.terminListe(tot, "richtig", 30, "g"))
        assertNull(ApiClient.spotifyNow(tot, "richtig", "g"))
        assertNull(ApiClient.configLaden(tot, "richtig", "g"))
        assertTrue(ApiClient.dashboard(tot, "richtig", "g").isEmpty())
    }

    @Test
    fun wrongTokenIsRefusedAndNotMistakenForNetworkFailure() {
        val tado = ApiClient.tado(url, "falsch", "tado_status", geraetId = "g")
        assertFalse(tado.optBoolean("ok"))
        assertEquals("token", tado.getString("fehler"))
        val spotify = ApiClient.spotifyAktion(url, "falsch", "spotify_pause", phone = "g")
        assertFalse(spotify.ok)
        assertEquals(403, spotify.http)
        assertNull(ApiClient.mailListe(url, "falsch", 20, "g"))
        // Diagnostics reads the same server: 403 with a wrong token, 200 with the right one.
        assertEquals(403, Diagnostics.pingServer(url, "falsch").httpCode)
        assertEquals(true, Diagnostics.pingServer(url, "richtig").tokenOk)
        val ctx = RuntimeEnvironment.getApplication()
        assertEquals("nein (leer)", Diagnostics.cockpitStatus(ctx, "falsch", url))
        assertEquals("ja (6 Panels)", Diagnostics.cockpitStatus(ctx, "richtig", url))
    }

    @Test
    fun bothCallFormsSendTokenActionAndTheDeviceIdAsPhone() {
        // KachelSheets passes geraetId =, Music passes phone =.
        val wechsel = ApiClient.spotifyAktion(url, "richtig", "spotify_wechsel", geraetId = "tab-1", id = "w1")
        assertTrue(wechsel.ok)
        assertEquals("Wohnzimmer", wechsel.geraet)
        val laut = ApiClient.spotifyAktion(url, "richtig", "spotify_volume", geraet = "Küche",
            phone = "tab-1", prozent = -1, richtung = 1)
        assertEquals(50, laut.volumen)
        for (action in listOf("spotify_wechsel", "spotify_volume")) {
            val r = station.anfrage()
            assertEquals("richtig", r.getHeader("X-HERMES-TOKEN"))
            val body = JSONObject(r.body.readUtf8())
            assertEquals(action, body.getString("action"))
            assertEquals("tab-1", body.getString("phone"))
        }
    }

    @Test
    fun searchWithoutHitIsNullAndSavedConfigComesBackWithItsTimestamp() {
        assertNull(ApiClient.spotifySuche(url, "richtig", "xyzzy", false, "g"))
        assertEquals("spotify:track:2", ApiClient.spotifySuche(url, "richtig", "Yellow Coldplay", false, "g")?.uri)
        val ts = ApiClient.configSpeichern(url, "richtig", """{"hue":{"raeume":["Küche","Bad"]}}""", "g")
        val (config, stand) = ApiClient.configLaden(url, "richtig", "g")!!
        assertEquals(ts, stand)
        assertEquals("Bad", config!!.getJSONObject("hue").getJSONArray("raeume").getString(1))
    }
}
