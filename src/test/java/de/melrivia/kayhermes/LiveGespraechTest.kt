package de.melrivia.kayhermes

import de.melrivia.kayhermes.LiveLogik.Nachricht
import de.melrivia.kayhermes.stubs.GemmaLiveStandIn
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LiveGespraechTest {

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Records listener callbacks in thread-safe queues. naechste returns null on timeout, so a
     * missing message fails the assert instead of hanging the test.
     */
    private class Mitschrift : LiveGespraech.Zuhoerer {
        val nachrichten = LinkedBlockingQueue<Nachricht>()
        val ende = LinkedBlockingQueue<Pair<String, Boolean>>()
        override fun onNachricht(n: Nachricht) { nachrichten.add(n) }
        override fun onEnde(grund: String, fallback: Boolean) { ende.add(grund to fallback) }
        fun naechste(): Nachricht? = nachrichten.poll(10, TimeUnit.SECONDS)
    }

    private fun gespraech(token: String, block: (GemmaLiveStandIn, Mitschrift, LiveGespraech) -> Unit) {
        val standIn = GemmaLiveStandIn("geheim")
        val server = MockWebServer().apply { dispatcher = standIn; start() }
        try {
            Store.set(app, Store.SERVER_URL, "http://127.0.0.1:${server.port}/alexa/api.php")
            Store.set(app, Store.TOKEN, token)
            val m = Mitschrift()
            block(standIn, m, LiveGespraech(app, null, m))
        } finally { server.shutdown() }
    }

    private fun naechsteVomApp(s: GemmaLiveStandIn): JSONObject = s.empfangen.poll(10, TimeUnit.SECONDS)!!

    @Test
    fun textTurnWithToolCallIsAnsweredAndTheResultGoesBackOnce() = gespraech("geheim") { s, m, g ->
        g.start(LiveLogik.einstieg("Licht im Wohnzimmer an", ausTeilErgebnis = false))
        assertEquals(Nachricht.Bereit(vollduplex = false, stilleEndeS = 30), m.naechste())
        assertEquals("text", naechsteVomApp(s).getString("typ"))
        assertEquals(Nachricht.Du("Licht im Wohnzimmer an"), m.naechste())
        assertEquals(Nachricht.Denkt, m.naechste())
        val aufruf = m.naechste() as Nachricht.Geraet
        assertEquals("Licht im Wohnzimmer an", aufruf.befehl)
        // geraetAntwort returns a callback bound to this call id. It is invoked twice to check
        // that only the first result is forwarded.
        val antwort = g.geraetAntwort(aufruf.id)
        antwort("Wohnzimmer ist an.")
        antwort("zweites Ergebnis")
        assertEquals(Nachricht.Gemma("Wohnzimmer ist an."), m.naechste())
        assertEquals(Nachricht.ZugEnde, m.naechste())
        g.beenden()
        assertEquals(LiveLogik.GRUND_APP to false, m.ende.poll(10, TimeUnit.SECONDS))
        val ergebnis = naechsteVomApp(s)
        assertEquals(listOf("werkzeug_ergebnis", aufruf.id, "Wohnzimmer ist an."),
            listOf(ergebnis.getString("typ"), ergebnis.getString("id"), ergebnis.getString("ergebnis")))
        assertEquals("ende", naechsteVomApp(s).getString("typ"))
    }

    @Test
    fun closeCode4403EndsWithTokenFallsBackAndBlocksLive() = gespraech("falsch") { _, m, g ->
        assertTrue(LiveGespraech.versuchen(app))
        g.start(LiveLogik.einstieg(null, ausTeilErgebnis = false))
        // Close code 4403 ends the session with the token reason and requests the fallback,
        // without any message reaching the listener. Afterwards versuchen refuses live.
        assertEquals(LiveLogik.GRUND_TOKEN to true, m.ende.poll(10, TimeUnit.SECONDS))
        assertTrue(m.nachrichten.isEmpty())
        assertFalse(LiveGespraech.versuchen(app))
    }
}
