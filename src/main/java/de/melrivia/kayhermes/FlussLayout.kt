package de.melrivia.kayhermes

import android.content.Context
import android.view.View
import android.view.ViewGroup

/**
 * Legt die Kinder von links nach rechts; passt das nächste nicht mehr in die
 * Breite, beginnt eine neue Reihe. Der Abstand gilt waagerecht und senkrecht.
 */
class FlussLayout(context: Context) : ViewGroup(context) {

    private var abstand = 0

    fun setAbstand(px: Int) {
        abstand = px
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val modus = MeasureSpec.getMode(widthMeasureSpec)
        val breite = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        val frei = modus == MeasureSpec.UNSPECIFIED
        val kindBreite = if (frei) MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            else MeasureSpec.makeMeasureSpec(breite.coerceAtLeast(0), MeasureSpec.AT_MOST)
        val kindHoehe = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        var x = 0
        var reihenHoehe = 0
        var hoehe = 0
        var breiteste = 0
        for (i in 0 until childCount) {
            val kind = getChildAt(i)
            if (kind.visibility == View.GONE) continue
            kind.measure(kindBreite, kindHoehe)
            val w = kind.measuredWidth
            // Neue Reihe, wenn das Kind nicht mehr hinter das letzte passt.
            if (x > 0 && !frei && x + abstand + w > breite) {
                hoehe += reihenHoehe + abstand
                x = 0
                reihenHoehe = 0
            }
            x += (if (x > 0) abstand else 0) + w
            reihenHoehe = maxOf(reihenHoehe, kind.measuredHeight)
            breiteste = maxOf(breiteste, x)
        }
        hoehe += reihenHoehe
        val w = if (frei) breiteste + paddingLeft + paddingRight else MeasureSpec.getSize(widthMeasureSpec)
        setMeasuredDimension(w, resolveSize(hoehe + paddingTop + paddingBottom, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val breite = r - l - paddingLeft - paddingRight
        var x = 0
        var y = paddingTop
        var reihenHoehe = 0
        for (i in 0 until childCount) {
            val kind = getChildAt(i)
            if (kind.visibility == View.GONE) continue
            val w = kind.measuredWidth
            if (x > 0 && x + abstand + w > breite) {
                y += reihenHoehe + abstand
                x = 0
                reihenHoehe = 0
            }
            if (x > 0) x += abstand
            kind.layout(paddingLeft + x, y, paddingLeft + x + w, y + kind.measuredHeight)
            x += w
            reihenHoehe = maxOf(reihenHoehe, kind.measuredHeight)
        }
    }
}
