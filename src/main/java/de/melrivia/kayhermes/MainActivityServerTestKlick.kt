/*
 * Click listener that hands its two buttons, the activity passed twice, the label, the server and
 * token fields and the clicked view to MainActivity.handleButtonClick.
 */
package de.melrivia.kayhermes

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

public class MainActivityServerTestKlick public constructor(private val testenKnopf: Button, private val diagnoseKnopf: Button, private val activity: MainActivity, private val host: MainActivity, private val label: TextView, private val serverFeld: EditText, private val tokenFeld: EditText) : View.OnClickListener {
    override fun onClick(view: View?) {
        MainActivity.handleButtonClick(testenKnopf, diagnoseKnopf, activity, host, label, serverFeld, tokenFeld, view)
    }
}
