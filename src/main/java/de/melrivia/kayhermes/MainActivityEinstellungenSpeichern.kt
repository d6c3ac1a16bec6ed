/*
 * Holds references to the settings dialog's text fields and checkboxes so that a click on a dialog
 * button can hand all of them, together with the dialog and the button code, to
 * MainActivity.handleDialogConfirm.
 */
package de.melrivia.kayhermes

import android.content.DialogInterface
import android.widget.CheckBox
import android.widget.EditText

public class MainActivityEinstellungenSpeichern public constructor(private val activity: MainActivity, private val serverFeld: EditText, private val tokenFeld: EditText, private val keyFeld: EditText, private val nutzerFeld: EditText, private val spracheFeld: EditText, private val modusFeld: EditText, private val hueGruppeFeld: EditText, private val playlistFeld: EditText, private val autostartSchalter: CheckBox, private val anzeigeSchalter: CheckBox, private val liveSchalter: CheckBox, private val echoSchalter: CheckBox, private val avatarSchalter: CheckBox, private val weckwortSchalter: CheckBox, private val bargeInSchalter: CheckBox, private val sprichtSchalter: CheckBox) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // The fields are passed in constructor order, followed by the dialog and `which`. This
        // listener does not check `which` itself, so any button it is attached to reaches the same
        // handler.
        MainActivity.handleDialogConfirm(activity, serverFeld, tokenFeld, keyFeld, nutzerFeld, spracheFeld, modusFeld, hueGruppeFeld, playlistFeld, autostartSchalter, anzeigeSchalter, liveSchalter, echoSchalter, avatarSchalter, weckwortSchalter, bargeInSchalter, sprichtSchalter, dialog, which);
    }
}
