/*
 * Maps a Hue target to its name as display text.
 */
package de.melrivia.kayhermes

object MainActivityHueZielName : (GeraeteLogik.HueZiel) -> CharSequence {
    override fun invoke(it: GeraeteLogik.HueZiel): CharSequence = it.name
}
