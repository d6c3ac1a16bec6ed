package de.melrivia.kayhermes

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

/**
 * Forwards each click, with all seven captured views and the clicked view, to
 * MainActivity.handleButtonClick. The activity is passed twice, as activity and as host.
 */
public class MainActivityExternalSyntheticLambda33 public constructor(private val firstButton: Button, private val secondButton: Button, private val activity: MainActivity, private val host: MainActivity, private val label: TextView, private val firstInput: EditText, private val secondInput: EditText) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Argument order must match the parameter order of handleButtonClick.
        MainActivity.handleButtonClick(firstButton, secondButton, activity, host, label, firstInput, secondInput, view)
    }
}
