/*
 * Builds the gradient and rounded-corner drawables for the glass look, from an AmbientPalette or
 * from a single color, with dp converting sizes to pixels. Colors get their transparency through
 * mitAlpha, which replaces the top byte, so a color's own alpha is discarded.
 */
package de.melrivia.kayhermes

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable

object GlassCards {

    fun dp(ctx: Context, v: Float): Int =
        (v * ctx.resources.displayMetrics.density + 0.5f).toInt()

    fun himmel(p: AmbientPalette) = GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM,
        intArrayOf(p.himmelOben, p.himmelUnten)
    )

    fun karte(p: AmbientPalette, eckenPx: Int): Drawable {
        val body = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(p.karteOben, p.karteUnten)
        ).apply {
            cornerRadius = eckenPx.toFloat()
            setStroke(dpEins(eckenPx), p.karteKante)
        }
        // Drawn over the body, fading from the edge color to transparent white as a top sheen.
        val glanz = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(p.karteKante, 0x00FFFFFF)
        ).apply {
            cornerRadius = eckenPx.toFloat()
        }
        return LayerDrawable(arrayOf(body, glanz))
    }

    fun chip(p: AmbientPalette, eckenPx: Int, alpha: Int = 46) = GradientDrawable().apply {
        setColor(mitAlpha(p.chip, alpha))
        cornerRadius = eckenPx.toFloat()
    }

    fun chipAn(farbe: Int, eckenPx: Int, rahmenPx: Int): Drawable {
        val fuell = GradientDrawable().apply {
            setColor(mitAlpha(farbe, 70))
            cornerRadius = eckenPx.toFloat()
            setStroke(rahmenPx, mitAlpha(farbe, 180))
        }
        val glow = GradientDrawable().apply {
            setColor(mitAlpha(farbe, 42))
            cornerRadius = (eckenPx + rahmenPx * 2).toFloat()
        }
        // The fill is inset by rahmenPx on every side, so the glow behind it shows as a halo
        // rahmenPx wide around a larger corner radius.
        return LayerDrawable(arrayOf(glow, fuell)).apply {
            setLayerInset(1, rahmenPx, rahmenPx, rahmenPx, rahmenPx)
        }
    }

    fun chipAus(farbe: Int, eckenPx: Int) = GradientDrawable().apply {
        setColor(mitAlpha(farbe, 30))
        cornerRadius = eckenPx.toFloat()
    }

    fun coverRampe(eckenPx: Int) = GradientDrawable().apply {
        // White at alpha 0x33, about 20 percent.
        setColor(0x33FFFFFF.toInt())
        cornerRadius = eckenPx.toFloat()
    }

    // Rahmenstärke: bei großen Ecken 2 px, sonst 1 px
    private fun dpEins(eckenPx: Int): Int = if (eckenPx >= 40) 2 else 1

    /**
     * Example: mitAlpha(0xFF112233, 70) gives 0x46112233.
     */
    fun mitAlpha(farbe: Int, alpha: Int): Int = (alpha shl 24) or (farbe and 0xFFFFFF)
}
