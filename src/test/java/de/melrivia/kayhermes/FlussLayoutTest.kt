/*
 * A single test of FlussLayout's flow. Three kit.zeile() rows, each holding an 80×20 view, are
 * measured with an AT_MOST width of 200 and a gap of 10, and their positions are checked.
 * MATCH_PARENT rows must be laid out only as wide as their content and wrap to a new row when the
 * next one does not fit.
 */
package de.melrivia.kayhermes

import android.app.Activity
import android.view.View
import android.view.View.MeasureSpec
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FlussLayoutTest {

    /** Die Dienst-Chips des Server-Blatts: kit.zeile() ist MATCH_PARENT, soll im Fluss aber nur
     *  so breit wie ihr Inhalt sein und umbrechen, wenn die Reihe voll ist. */
    @Test
    fun chipsFlowLeftToRightAndWrapWhenTheRowIsFull() {
        val act = Robolectric.buildActivity(Activity::class.java).setup().get()
        val kit = SheetKit(act, AmbientTheme.dunkel(AmbientTheme.phase(12)))
        // The expected positions show the gap used on both axes: the second chip starts at 80 + 10
        // = 90, and the second row starts at 20 + 10 = 30.
        val flow = FlussLayout(act).apply { setAbstand(10) }
        val chips = List(3) {
            kit.zeile().apply { addView(View(act), LinearLayout.LayoutParams(80, 20)) }
        }
        chips.forEach { flow.addView(it) }
        flow.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        flow.layout(0, 0, flow.measuredWidth, flow.measuredHeight)
        // The first row takes 80 + 10 + 80 = 170. The third chip would end at 260 > 200, so it
        // wraps, and the height is 20 + 10 + 20 = 50. The reported width is the full AT_MOST limit
        // of 200, not 170.
        assertEquals(listOf(200, 50), listOf(flow.measuredWidth, flow.measuredHeight))
        assertEquals(listOf(listOf(0, 0, 80), listOf(90, 0, 170), listOf(0, 30, 80)),
            chips.map { listOf(it.left, it.top, it.right) })
    }
}
