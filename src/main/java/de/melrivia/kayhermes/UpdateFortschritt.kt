/*
 * Posts each progress value through the activity's main member and shows it as a percentage on the
 * button.
 */
package de.melrivia.kayhermes

import android.widget.Button

internal class UpdateFortschritt(private val activity: MiraActivity,

                                        private val knopf: Button) : (Int) -> Unit {

    override fun invoke(p: Int) {

        activity.main.post {

            knopf.text = "Lade \u2026 $p%"

        }

    }

}
