/*
 * ScrollView that caps its measured height at 72 percent of the display height.
 */
package de.melrivia.kayhermes

import android.app.Activity
import android.widget.ScrollView

class ScrollBegrenzung(
    private val sheets: KachelSheets,
    activity: Activity
) : ScrollView(activity) {

    override fun onMeasure(breite: Int, hoehe: Int) {
        super.onMeasure(breite, hoehe)
        val max = (sheets.act.resources.displayMetrics.heightPixels * 0.72f).toInt()
        // Only shrinks: on a 2000 px tall screen, content taller than 1440 px is cut to 1440.
        if (measuredHeight > max) {
            setMeasuredDimension(measuredWidth, max)
        }
    }
}
