/*
 * Callback with no arguments that asks the activity to show its settings.
 */
package de.melrivia.kayhermes

internal class EinstellungenAktion(private val activity: MiraActivity) : () -> Unit {

    override fun invoke() {

        activity.zeigeEinstellungen()

    }

}
