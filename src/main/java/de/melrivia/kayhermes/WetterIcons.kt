/*
 * Picks a weather drawable from free text using case-insensitive substring checks in a fixed
 * order, so earlier, more severe conditions win.
 */
package de.melrivia.kayhermes

/** Passendes Icon zum Wetter-Freitext. */
object WetterIcons {
    /**
     * Order decides mixed texts: "Regen mit Gewitter" gives the storm icon. Text that matches
     * nothing falls back to the cloud icon, the same icon as bedeckt.
     */
    fun icon(text: String): Int = when {
        text.contains("gewitter", true) -> R.drawable.ic_wx_storm
        text.contains("schnee", true) || text.contains("schneefall", true) ||
            text.contains("griesel", true) || text.contains("hagel", true) -> R.drawable.ic_wx_snow
        text.contains("regen", true) || text.contains("niesel", true) ||
            text.contains("schauer", true) -> R.drawable.ic_wx_rain
        text.contains("nebel", true) || text.contains("reif", true) -> R.drawable.ic_wx_fog
        text.contains("bedeckt", true) -> R.drawable.ic_wx_cloud
        text.contains("wolkig", true) || text.contains("überwiegend", true) -> R.drawable.ic_wx_partly
        text.contains("klar", true) -> R.drawable.ic_wx_sunny
        else -> R.drawable.ic_wx_cloud
    }
}
