package de.melrivia.kayhermes

import android.content.DialogInterface
import android.widget.CheckBox
import android.widget.EditText

/**
 * Confirm listener for a dialog with eight text inputs and eight check boxes.
 */
public class MainActivityExternalSyntheticLambda54 public constructor(private val activity: MainActivity, private val input1: EditText, private val input2: EditText, private val input3: EditText, private val input4: EditText, private val input5: EditText, private val input6: EditText, private val input7: EditText, private val input8: EditText, private val box1: CheckBox, private val box2: CheckBox, private val box3: CheckBox, private val box4: CheckBox, private val box5: CheckBox, private val box6: CheckBox, private val box7: CheckBox, private val box8: CheckBox) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Inputs and boxes go through in constructor order, so that order must match
        // handleDialogConfirm's parameters.
        MainActivity.handleDialogConfirm(activity, input1, input2, input3, input4, input5, input6, input7, input8, box1, box2, box3, box4, box5, box6, box7, box8, dialog, which);
    }
}
