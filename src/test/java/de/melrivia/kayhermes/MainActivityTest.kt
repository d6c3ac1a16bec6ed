/*
 * Robolectric tests of the start screen. The first test checks that a fresh launch shows a clock,
 * a date, a greeting for the current hour's phase, seven titled tiles and no timer card. The
 * second test checks that the theme button switches between the dark and light palettes of that
 * phase, stores the choice, and that the next launch restores it. Activities are started through
 * Schirme and closed after each test.
 */
package de.melrivia.kayhermes

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import de.melrivia.kayhermes.stubs.HueBridgeStub
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @org.junit.After fun schirmeSchliessen() = Schirme.schliesse()

    private fun text(a: MainActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    fun startShowsClockGreetingAndSevenEmptyTiles() {
        val a = Schirme.starte()
        // The pattern needs exactly two digits on each side of the colon, so an hour shown as
        // "7:05" would fail.
        assertTrue(text(a, R.id.clockText).matches(Regex("\\d\\d:\\d\\d")))
        assertTrue(text(a, R.id.dateText).isNotBlank())
        val phase = AmbientTheme.phase(Calendar.getInstance().get(Calendar.HOUR_OF_DAY))
        assertEquals(AmbientTheme.begruessung(phase), text(a, R.id.greetingText))
        val karten = listOf(R.id.cardWetter, R.id.cardTermine, R.id.cardLicht, R.id.cardMusik,
            R.id.cardTado, R.id.cardMail, R.id.cardServer)
        // Every card contains its own tileTitle view, so the lookup starts at the card; a lookup
        // by id on the activity would return only the first match.
        val titel = karten.map { a.findViewById<View>(it).findViewById<TextView>(R.id.tileTitle).text.toString() }
        assertEquals(listOf("Wetter", "Termine", "Licht", "Musik", "Heizung", "Mail", "Server"), titel)
        // Licht and Musik are local (Hue, media session): the first dashboard tick may fill them already.
        for (k in karten - R.id.cardLicht - R.id.cardMusik) assertEquals("keine Daten",
            a.findViewById<View>(k).findViewById<TextView>(R.id.tileMain).text.toString())
        // No timer is running at launch, so the timer card is GONE rather than just empty.
        assertEquals(View.GONE, a.findViewById<View>(R.id.timerCard).visibility)
    }

    @Test
    fun themeButtonSwitchesLookAndSurvivesRestart() {
        val phase = AmbientTheme.phase(Calendar.getInstance().get(Calendar.HOUR_OF_DAY))
        // Reads the top colour of the root's gradient background; the !! throws if the gradient
        // has no explicit colours.
        fun himmel(a: MainActivity) = (a.findViewById<View>(R.id.root).background as GradientDrawable).colors!![0]
        val app = RuntimeEnvironment.getApplication()
        // One lamp in one group gives the light chip row at least one child, whose text colour is
        // checked after the switch.
        val hue = HueBridgeStub("n").apply {
            lampen["1"] = HueBridgeStub.Lampe("Sofa"); gruppen["1"] = HueBridgeStub.Gruppe("Wohnzimmer", listOf("1"))
        }
        Store.set(app, "hue_ip", hue.starte())
        Store.set(app, "hue_user", "n")
        val a = try {
            Schirme.starte().also { a ->
                val chips = a.findViewById<LinearLayout>(R.id.lichtChips)
                // Polls up to 400 times with 25 ms sleeps, about 10 s, idling the main looper so
                // the posted chip update can run; if no chip appears, the loop ends quietly and
                // getChildAt(0) fails later.
                repeat(400) { if (chips.childCount == 0) { Thread.sleep(25); ShadowLooper.idleMainLooper() } }
            }
        } finally { hue.stoppe() }
        // Nothing has stored a theme yet, so the first launch uses the dark palette.
        assertEquals(AmbientTheme.dunkel(phase).himmelOben, himmel(a))
        a.findViewById<View>(R.id.themeButton).performClick()
        val hell = AmbientTheme.hell(phase)
        assertEquals(hell.himmelOben, himmel(a))
        // every text of the start screen takes the light palette, the room chips too
        fun farbe(id: Int) = a.findViewById<TextView>(id).currentTextColor
        // The hint and model button take the main text colour, while the appointments label takes
        // the dim colour.
        assertEquals(listOf(hell.text, hell.text, hell.dim), listOf(farbe(R.id.micHint), farbe(R.id.modelButton), farbe(R.id.termineLabel)))
        assertEquals(hell.text, (a.findViewById<LinearLayout>(R.id.lichtChips).getChildAt(0) as TextView).currentTextColor)
        assertEquals("light", Store.get(RuntimeEnvironment.getApplication(), Store.THEME))
        // A second activity reads the stored "light" value at launch; both activities stay open
        // until the @After closes them.
        val neu = Schirme.starte()
        assertEquals(AmbientTheme.hell(phase).himmelOben, himmel(neu))
        neu.findViewById<View>(R.id.themeButton).performClick()
        assertEquals(AmbientTheme.dunkel(phase).himmelOben, himmel(neu))
    }
}
