/*
 * Draws a horizontal bar with rounded ends: a full-width track and, over it, a fill whose width
 * follows anteil. Setting anteil or calling farben redraws the bar.
 */
package de.melrivia.kayhermes

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/** Schlanker Fortschrittsbalken mit abgerundeten Enden. */
class BalkenView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : View(context, attrs) {

    private val spur = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x30FFFFFF } // weiß transparent
    private val fuell = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF5BD98A.toInt() } // grün
    private val rect = RectF()

    /**
     * This is the filled fraction. Values outside 0..1 are clamped, and only a real change calls
     * invalidate().
     */
    var anteil = 0f
        set(v) { val n = v.coerceIn(0f, 1f); if (field != n) { field = n; invalidate() } }

    fun farben(fuellung: Int, spur: Int) { fuell.color = fuellung; this.spur.color = spur; invalidate() }

    override fun onDraw(c: Canvas) {
        // A corner radius of half the height makes both ends semicircles.
        val h = height.toFloat(); val w = width.toFloat(); val r = h / 2f
        rect.set(0f, 0f, w, h)
        c.drawRoundRect(rect, r, r, spur)
        if (anteil <= 0f) return
        // The fill is at least h wide so that a tiny share still draws as a full circle: w 200, h
        // 8 and anteil 0.02 give 8 rather than 4.
        rect.set(0f, 0f, (w * anteil).coerceAtLeast(h), h)
        c.drawRoundRect(rect, r, r, fuell)
    }
}
