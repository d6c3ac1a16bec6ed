/*
 * Maps a Govee device to its name as display text.
 */
package de.melrivia.kayhermes

object MainActivityGoveeGeraetName : (GeraeteLogik.GoveeGeraet) -> CharSequence {
    override fun invoke(it: GeraeteLogik.GoveeGeraet): CharSequence = it.name
}
