/*
 * Shows error alerts whose title and button label come from string resources. The Int overload
 * looks up its text and passes it on to the String version.
 */
package com.lorvolia.siriusmileage.util

import android.content.Context
import android.content.DialogInterface
import android.support.v7.app.AlertDialog

import com.lorvolia.siriusmileage.R

class DialogBuilder(val context: Context) {
    /**
     * The callback defaults to a no-op and runs only when Cancel is pressed.
     */
    fun error(msg: String, callback: () -> Unit = {}) {
        val builder = AlertDialog.Builder(context)
        // With setCancelable(false), back presses and outside taps cannot close the dialog and
        // skip the callback.
        builder.setTitle(getString(R.string.error)).setMessage(msg)
            .setIcon(context.resources.getDrawable(R.drawable.app_icon, null))
            .setCancelable(false)
            .setNegativeButton(getString(R.string.cancel),
                DialogInterface.OnClickListener { dialog, id ->
                    dialog.cancel()
                    callback()
                })
        builder.create().show()
    }

    fun error(stringID: Int, callback: () -> Unit = {}) = error(getString(stringID), callback)

    private fun getString(id: Int): String = context.resources.getString(id)
}
